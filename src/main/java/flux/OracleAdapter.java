package flux;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.ResultSet;

/**
    The Oracle large object adapter on the standard JDBC
    large object API. The engine inserts a row with
    <CODE>EMPTY_BLOB()</CODE> or <CODE>EMPTY_CLOB()</CODE>, selects
    the locator back in the same transaction (which holds the
    row's lock) and writes the value through the stream given here.
*/
public class OracleAdapter implements OracleLargeObjectAdapter
{
    public InputStream getBlobReader
        (ResultSet result,
         java.lang.String blobName)
         throws Exception
    {
        // If the column holds SQL NULL, getBlob returns null and this throws NullPointerException.
        // The row must hold EMPTY_BLOB() instead.
        return result.getBlob(blobName).getBinaryStream();
    }

    public OutputStream getBlobWriter
        (ResultSet result,
         java.lang.String blobName)
         throws Exception
    {
        // JDBC positions start at 1, so writing starts at the first byte. Writing a shorter value
        // does not truncate what was already there.
        return result.getBlob(blobName).setBinaryStream(1);
    }

    public Reader getClobReader
        (ResultSet result,
         java.lang.String clobName)
         throws Exception
    {
        return result.getClob(clobName).getCharacterStream();
    }

    public Writer getClobWriter
        (ResultSet result,
         java.lang.String clobName)
         throws Exception
    {
        // Character positions start at 1 as well, so writing starts at the first character.
        return result.getClob(clobName).setCharacterStream(1);
    }
}
