/*
 * Models an SMB file host: it turns paths into smb URLs built from the domain, user, password and
 * hostname, and carries out file operations through UncFile objects made from those URLs or from
 * raw paths. setup must run before methods that log through the log field, because it is the only
 * place that assigns it. makeUrl is the hub: both makeFileObject variants and the two private
 * listing helpers pass through it. The cleanup hooks follow the same next-host and move/copy rules
 * as the other hosts, but cleanup() is empty here.
 */
package prisato.variables.file;

import flux.FlowContext;
import flux.file.FileActionException;
import flux.file.FileInfo;
import flux.file.UncHost;
import flux.logging.Level;
import flux.logging.Logger;

import prisato.StringUtil;
import prisato.dev.file.FileCriteriaDev;
import prisato.dev.file.FileSystemDev;
import prisato.dev.file.HostDev;
import prisato.dev.file.HostFile;
import prisato.file.FileCriteriaHelper;
import prisato.file.FileScanner;
import prisato.file.UncFile;
import prisato.file.UncFileInfo;
import prisato.file.UncFileScanner;
import prisato.file.streaming.input.UncInputStream;
import prisato.logging.messages.action.FileMessages;
import prisato.util.FileCriteriaSortingUtility;
import prisato.util.RegularExpressionEvaluator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;

public class Unc_Host extends AbstractNetworkHost implements HostDev, UncHost, Serializable
{
    private final static String SMB_PREFIX = "smb";

    static
    {
        // makeUrl parses smb URLs with java.net.URL, which needs jcifs's handler for smb.
        jcifs.Config.registerSmbURLHandler();
    }
    public static final int DEFAULT_PORT = 21;

    public String domain = "";
    public String list_parser = null;
    /**
     * Null until setup assigns it from the flow context.
     */
    protected Logger log;
    protected boolean debugMode = false;

    public void setDomain( String domain )
    {
        try
        {
            // Decoding before encoding makes the stored result the same whether the caller passes
            // raw or already-encoded text: MY DOM and MY+DOM both end up stored as MY+DOM.
            domain = URLDecoder.decode( domain, "UTF-8" );
            domain = URLEncoder.encode( domain, "UTF-8" );
        }
        catch( UnsupportedEncodingException e )
        {
            this.domain = domain;
            return;
        }
        this.domain = domain;
    }

    public String getDomain()
    {
        return domain;
    }

    public boolean equals( Object o )
    {
        if( this == o )
        {
            return true;
        }
        if( !( o instanceof Unc_Host ) )
        {
            return false;
        }
        if( !super.equals( o ) )
        {
            return false;
        }

        final Unc_Host unc_host = (Unc_Host) o;

        // Domains are compared exactly, in the form stored by setDomain.
        if( !domain.equals( unc_host.getDomain() ) )
        {
            return false;
        }

        return true;
    }

    public int hashCode()
    {
        // Depends only on the class name, so all instances of one class share a hash; this agrees
        // with equals but leaves hash-based collections to tell hosts apart through equals.
        return getClass().getName().hashCode();
    }

    public void cleanup() throws Exception
    {

    }

    public void cleanup( FileCriteriaDev criteria ) throws Exception
    {
        if( !(( AbstractFileCriteria ) criteria).isNextHostSame() )
        {
            cleanup();
        }
    }

    public void cleanupAfterOperation( boolean success )
            throws Exception
    {
    }

    public void cleanupSources( FileCriteriaDev sources, FileCriteriaDev targets, boolean isLastCriteria, boolean isMove )
            throws Exception
    {
        // Same rules as the other hosts: no cleanup when the next criterion uses this host;
        // otherwise a move cleans up except on the last criterion, and a copy always does.
        if( !(( AbstractFileCriteria ) sources).isNextHostSame() )
        {
            if( isMove )
            {
                if( !isLastCriteria )
                {
                    cleanup();
                }
            }
            else
            {
                cleanup();
            }
        }
    }

    public void cleanupTargets( FileCriteriaDev targets, FileCriteriaDev sources )
            throws Exception
    {
        // If compareHosts throws, sameHosts stays false and cleanup runs both in the catch block
        // and in the check below.
        boolean sameHosts = false;
        if( !(( AbstractFileCriteria ) targets).isNextHostSame() )
        {
            try
            {
                sameHosts = FileCriteriaSortingUtility.compareHosts( targets.getHost(), sources.getHost() );
            }
            catch( Exception e )
            {
                cleanup();
            }
            if( !sameHosts )
            {
                cleanup();
            }
        }

    }

    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    public void create( InputStream data, String remoteFile ) throws FileActionException
    {
        try
        {
            UncFile smbFile = new UncFile( remoteFile, log );
            OutputStream writer = smbFile.getOutputStream();

            if( writer != null )
            {
                if( data != null )
                {
                    // Copies in 8192-byte chunks until read returns -1 at the end of the input.
                    byte[] contents = new byte[ 0x2000 ];
                    synchronized( contents )
                    {
                        // read the file contents and write them to the output
                        int read;
                        while( ( read = data.read( contents ) ) >= 0 )
                        {
                            writer.write( contents, 0, read );
                        }
                    }
                }
            }
            // The output is closed first, and the caller's input stream is closed here too, so
            // callers must not reuse it afterwards.
            writer.close();
            if( data != null )
            {
                data.close();
            }
        }
        catch( IOException e )
        {
            // IOExceptions from opening, copying or closing are wrapped as FileActionException.
            throw new FileActionException( e, null, null );
        }
    }

    public boolean createAsDirectory( String dir ) throws FileActionException
    {
        UncFile d = new UncFile( dir, log );
        d.mkdirs();
        // Reports whether the directory exists afterwards, so an already existing directory also
        // yields true.
        return d.exists();
    }

    public boolean createAsFile( String file ) throws FileActionException
    {
        UncFile f = new UncFile( file, log );
        UncFile parent = (UncFile) f.getParentFile();
        if( parent != null )
        {
            // Parents are created first so createNewFile has a directory to create the file in.
            parent.mkdirs();
        }
        f.createNewFile();
        // True whenever the file exists afterwards, including when it already existed.
        return f.exists();
    }

    public String getHostProtocolString()
    {
        return ( new StringBuffer( "Unc : " ) ).append( hostname ).toString();
    }

    public String getDefaultBaseDirectory()
    {
        return "/";
    }

    public String getSeparator()
    {
        return "/";
    }

    public char getSeparatorChar()
    {
        return '/';
    }

    public FileInfo makeFileInfoObject( String absolutePath ) throws FileActionException
    {
        UncFile localFile;
        if( FileCriteriaHelper.isEndedWithSlash( absolutePath ) )
        {
            localFile = new UncFile( absolutePath, log );
        }
        else
        {
            localFile = new UncFile( absolutePath, log );
        }
        return makeUNCFileInfo( localFile, absolutePath );
    }

    private final FileInfo makeUNCFileInfo( UncFile localFile, String absolutePath ) throws FileActionException
    {
        UncFileInfo info = new UncFileInfo();
        info.setFilename( localFile.getName() );
        info.setLastModified( new Date( localFile.lastModified() ) );
        info.setParent( localFile.getParent() );
        // The read and write flags are always set true instead of being queried from the file.
        info.setRead( true );
        info.setWrite( true );
        info.setSize( localFile.length() );
        try
        {
            // The URL is parsed straight from the given path, so a plain path without a known
            // protocol leaves the URL null.
            info.setUrl( new URL( absolutePath ) );
        }
        catch( MalformedURLException e )
        {
            info.setUrl( null );
        }
        return info;
    }

    public FileInfo makeFileInfoObject( HostFile file ) throws FileActionException
    {
        // The argument must be an UncFile; its own path serves as the URL source.
        return makeUNCFileInfo( (UncFile) file, file.getPath() );
    }

    public String makeUrl( String fileName ) throws MalformedURLException
    {
        URL url;
        fileName = FileCriteriaHelper.replaceHostSlashes( fileName, '/' );
        // Names that start with the smb prefix after slash replacement are returned as they are,
        // without URL parsing.
        if( fileName.startsWith( SMB_PREFIX + "://" ) )
        {
            return fileName;
        }

        // Trims one leading slash so the host/path join below does not double it; a lone slash
        // becomes empty and addresses the host root.
        if( fileName.startsWith( "/" ) && ( fileName.length() > 1 ) )
        {
            fileName = fileName.substring( 1 );
        }
        else if( fileName.startsWith( "/" ) && ( fileName.length() == 1 ) )
        {
            fileName = "";
        }

        String fullUrl;
        if( StringUtil.isNullOrEmpty( domain ) )
        {
            if( StringUtil.isNullOrEmpty( username ) )
            {
                fullUrl = new StringBuffer().append( SMB_PREFIX + "://" ).append( "@" ).append( hostname ).append( "/" ).append( fileName ).toString();
            }
            else
            {
                fullUrl = new StringBuffer().append( SMB_PREFIX + "://" ).append( username ).append( ":" ).append( password ).append( "@" ).append( hostname ).append( "/" ).append( fileName ).toString();
            }
        }
        else
        {
            if( StringUtil.isNullOrEmpty( username ) )
            {
                fullUrl = new StringBuffer().append( SMB_PREFIX + "://" ).append( domain ).append( ";" ).append( "@" ).append( hostname ).append( "/" ).append( fileName ).toString();
            }
            else
            {
                fullUrl = new StringBuffer().append( SMB_PREFIX + "://" ).append( domain ).append( ";" ).append( username ).append( ":" ).append( password ).append( "@" ).append( hostname ).append( "/" ).append( fileName ).toString();
            }
        }
        // Parsing through URL makes a malformed result throw MalformedURLException before anything
        // is returned.
        url = new URL( fullUrl );
        return url.toString();
    }

    public HostFile makeFileObject( String path ) throws FileActionException
    {
        try
        {
            // Null or empty paths skip makeUrl and yield an UncFile on the empty string.
            if( StringUtil.isNullOrEmpty( path ) )
            {
                return new UncFile( "", log );
            }
            return new UncFile( makeUrl( path ), log );
        }
        catch( MalformedURLException e )
        {
            // Needs log to have been set by setup. After logging, an empty file is created at the
            // raw path and the URL build is retried once; a second failure throws with the first
            // exception's message and cause.
            log.warning( new StringBuffer().append( "Could not create UncFile from " )
                    .append( path ).append( ".\n" ).append( e.getMessage() ).toString() );

            create( new ByteArrayInputStream( new byte[ 0 ] ), path );

            try
            {
                return new UncFile( makeUrl( path ), log );
            }
            catch( MalformedURLException e1 )
            {
                throw new FileActionException( e.getMessage(), e, null, null );
            }
        }
    }

    public HostFile makeFileObject( HostFile parent, String name )
    {
        if( parent instanceof UncFile )
        {
            try
            {
                // The parent is used only to create missing directories; the file itself is
                // resolved from name alone, which passes through makeUrl here and again inside
                // makeFileObject.
                if( !parent.exists() )
                {
                    parent.mkdirs();
                }
                return makeFileObject( makeUrl( name ) );
            }
            catch( FileActionException e )
            {
                // Failures are logged at INFO and reported as null, as is any parent that is not
                // an UncFile.
                log.log( Level.INFO, e );
                return null;
            }
            catch( MalformedURLException e )
            {
                log.log( Level.INFO, e );
                return null;
            }
        }
        return null;
    }

    public InputStream makeInputStream( String file, FlowContext flowContext )
            throws FileActionException
    {
        flowContext.getLogger().info( FileMessages.makingInputStream( file ) );

        // Uses the flow context's logger rather than the log field, so it does not depend on
        // setup.
        UncFile uncFile = new UncFile( file, flowContext.getLogger() );
        try
        {
            return new UncInputStream( uncFile.getInputStream(), uncFile.getCanonicalPath(), uncFile.length(), flowContext );
        }
        catch( IOException e )
        {
            // If resolving the canonical path throws, the stream is labelled with the absolute
            // path instead.
            return new UncInputStream( uncFile.getInputStream(), uncFile.getAbsolutePath(), uncFile.length(), flowContext );
        }
    }

    public String makeLocalTemp( String file )
    {
        return file;
    }

    public OutputStream makeOutputStream( String file ) throws FileActionException
    {
        return new UncFile( file, log ).getOutputStream();
    }

    public void setup( FlowContext flowContext ) throws Exception
    {
        // Assigns the log field that create, makeFileObject and the other UncFile constructions
        // rely on, and reads the file-transfer debug flag from the engine configuration.
        log = flowContext.getLogger();
        debugMode = flowContext.getEngine().getConfiguration().getFileTransferDebug();
        flowContext.getEngine().getRuntimeConfiguration();
    }

    public FileScanner makeFileScanner( FileCriteriaDev fileCriteria, FileSystemDev host, Logger log )
            throws FileActionException
    {
        // host must be an Unc_Host or the cast throws ClassCastException.
        return new UncFileScanner( fileCriteria, (Unc_Host) host, log );
    }

    /**
     * Looks exactly one level below startDir: entries directly in startDir are never added, only
     * the matching children of its subdirectories.
     */
    private final void listSubDirs( String startDir, List files, RegularExpressionEvaluator analyst )
            throws FileActionException, MalformedURLException
    {
        UncFile file = ( UncFile ) makeFileObject( makeUrl( startDir ) );
        UncFile[] dirListing = (UncFile[]) file.listFiles();

        for( int i = 0; i < dirListing.length; i++ )
        {
            UncFile uncFile = dirListing[ i ];

            if( uncFile.isDirectory() )
            {
                UncFile[] subFiles = ( UncFile[] ) uncFile.listFiles();
                for( int j = 0; j < subFiles.length; j++ )
                {
                    if( analyst.matches( subFiles[ j ].getName() ) )
                    {
                        files.add( subFiles[ j ] );
                    }
                }
            }
        }
    }

    /**
     * Depth-first walk that adds every matching entry, file or directory, and descends into every
     * directory whether or not its name matched; each level goes through makeUrl again with the
     * child's absolute path.
     */
    private final void listFilesRecursively( String path, List files,
                                             RegularExpressionEvaluator analyst )
            throws FileActionException, MalformedURLException
    {
        UncFile file = ( UncFile ) makeFileObject( makeUrl( path ) );

        UncFile[] dirListing = (UncFile[]) file.listFiles();

        for( int i = 0; i < dirListing.length; i++ )
        {
            UncFile uncFile = dirListing[ i ];

            if( analyst.matches( uncFile.getName() ) )
            {
                files.add( uncFile );
            }

            if( uncFile.isDirectory() )
            {
                listFilesRecursively( uncFile.getAbsolutePath(), files, analyst );
            }
        }
    }

    protected String getUrlProtocolPrefix()
    {
        return SMB_PREFIX;
    }

    public Unc_Host()
    {
        port = DEFAULT_PORT;
    }

    public Unc_Host( String hostname, int port, String username, String password )
    {
        // Calls this() first, then setPort replaces the default port with the argument.
        this();
        setName( hostname );
        setUsername( username );
        setPassword( password );
        setPort( port );
    }

    public Unc_Host( String domain, String hostname, String username, String password )
    {
        this( hostname, DEFAULT_PORT, username, password );
        // setDomain runs after the delegated constructor, so the domain is stored in its
        // decoded-then-encoded form.
        setDomain( domain );
    }
}
