package flux;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.ResultSet;

/**
    This interface represents a wrapper around
    Oracle Large Object streams that are nonstandard
    across versions and per application server.
*/

public interface OracleLargeObjectAdapter
{
    /**
        Oracle.
    */
    public final static String ORACLE =
        "flux.OracleAdapter";

    /** Apache Tomcat. */
    public final static String TOMCAT =
        "flux.TomcatOracleAdapter";

    /**
        Apache Commons DBCP pooled connections against Oracle.
    */
    public final static String APACHE_DBCP =
        "flux.ApacheDbcpOracleAdapter";
        
    /** JBoss. */
    public final static String JBOSS =
        "flux.JBossOracleAdapter";
        
    /** Weblogic. */
    public final static String WEBLOGIC =
        "flux.WebLogicOracleAdapter";
        
    /** Websphere. */
    public final static String WEBSPHERE =
        "flux.WebSphereOracleAdapter";

    /**
        Gets an <CODE>InputStream</CODE> to a BLOB so it
        can be read from.
    */
    public InputStream getBlobReader
        (ResultSet result,
         java.lang.String blobName)
         throws Exception;

    /**
        Gets an <CODE>OutputStream</CODE> to a BLOB so it
        can be written to.
    */
    public OutputStream getBlobWriter
        (ResultSet result,
         java.lang.String blobName)
         throws Exception;

    /**
        Gets a <CODE>Reader</CODE> to a CLOB so it
        can be read from.
    */
    public Reader getClobReader
        (ResultSet result,
         java.lang.String clobName)
         throws Exception;

    /**
        Gets a <CODE>Writer</CODE> to a CLOB so it
        can be written to.
    */
    public Writer getClobWriter
        (ResultSet result,
         java.lang.String clobName)
         throws Exception;
}
