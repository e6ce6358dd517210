/*
 * Acts as a generic network host that carries a name, credentials, port and transfer listener but
 * performs no file operations: every factory and query method returns null, false or zero, or does
 * nothing. Its only real behavior is the cleanup decision logic. cleanup(criteria), cleanupSources
 * and cleanupTargets use the criteria and the move or copy mode to decide whether to call
 * cleanup(), which is itself empty here. Equality and hashing defer to the parent class after a
 * type check.
 */
package prisato.variables.file;

import flux.FlowContext;
import flux.file.FileActionException;
import flux.file.FileInfo;
import flux.file.NetworkHost;

import prisato.dev.file.FileCriteriaDev;
import prisato.dev.file.HostFile;
import prisato.ftp.FluxFileTransferListener;
import prisato.util.FileCriteriaSortingUtility;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;

public class Network_Host extends AbstractNetworkHost implements NetworkHost
{
    /**
     * Port zero is assigned by the no-argument constructor and passed on by the three-argument
     * constructor.
     */
    public static final int DEFAULT_PORT = 0;
    /**
     * Only stored and returned by the accessors in this class; nothing here notifies it.
     */
    protected FluxFileTransferListener listener;

    protected String getUrlProtocolPrefix()
    {
        return null;
    }

    public boolean equals( Object o )
    {
        if( this == o )
        {
            return true;
        }
        // Anything that is not a Network_Host is unequal, even if the parent's fields would match.
        if( !(o instanceof Network_Host) )
        {
            return false;
        }
        return super.equals( o );

    }

    public int hashCode()
    {
        return super.hashCode();
    }

    public void cleanup( FileCriteriaDev criteria ) throws Exception
    {
        // The criteria must be an AbstractFileCriteria or the cast throws ClassCastException;
        // cleanup is skipped while the next criterion reports the same host.
        if( !(( AbstractFileCriteria ) criteria).isNextHostSame() )
        {
            cleanup();
        }
    }

    public void cleanupAfterOperation( boolean success )
            throws Exception
    {
    }

    public void create( InputStream fileContent, String fileName )
            throws FileActionException
    {
    }


    public String getDefaultBaseDirectory()
    {
        return null;
    }

    public String getSeparator()
    {
        return null;
    }

    public char getSeparatorChar()
    {
        return 0;
    }

    public FileInfo makeFileInfoObject( String absolutePath )
            throws FileActionException
    {
        return null;
    }

    public FileInfo makeFileInfoObject( HostFile file )
            throws FileActionException
    {
        return null;
    }

    public HostFile makeFileObject( String path )
    {
        return null;
    }

    public HostFile makeFileObject( HostFile parent, String name )
            throws FileActionException
    {
        return null;
    }

    public InputStream makeInputStream( String file, FlowContext flowContext )
            throws FileActionException
    {
        return null;
    }

    public OutputStream makeOutputStream( String file )
            throws FileActionException
    {
        return null;
    }

    public String makeUrl( String fileName )
            throws MalformedURLException
    {
        return null;
    }

    public void setup( FlowContext flowContext )
            throws Exception
    {
    }

    public void cleanupSources( FileCriteriaDev sources, FileCriteriaDev targets, boolean isLastCriteria, boolean isMove )
            throws Exception
    {
        if( !(( AbstractFileCriteria ) sources).isNextHostSame() )
        {
            // A move skips cleanup on the last criterion and cleans up otherwise, while a copy
            // always cleans up; for example, isMove true with isLastCriteria true leaves the host
            // untouched.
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
        // Stays false if compareHosts throws, so a failed comparison calls cleanup in the catch
        // block and then again in the check below.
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

    /**
     * Empty here, so every cleanup path above has no effect unless a subclass overrides this
     * method.
     */
    public void cleanup() throws Exception
    {

    }

    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    public boolean createAsDirectory( String dir )
            throws FileActionException
    {
        return false;
    }

    public boolean createAsFile( String file )
            throws FileActionException
    {
        return false;
    }

    public String getHostProtocolString()
    {
        return "Network Host";
    }

    public FluxFileTransferListener getListener()
    {
        return listener;
    }

    public void setListener( FluxFileTransferListener listener )
    {
        this.listener = listener;
    }

    public Network_Host()
    {
        port = DEFAULT_PORT;
    }

    public Network_Host( String hostname, String username, String password )
    {
        // Delegates with DEFAULT_PORT, so the result matches the four-argument constructor called
        // with port 0.
        this( hostname, DEFAULT_PORT, username, password );
    }

    public Network_Host( String hostname, int port, String username, String password )
    {
        // Sets fields through the setters rather than calling the no-argument constructor, so the
        // port comes only from the argument.
        setName( hostname );
        setUsername( username );
        setPassword( password );
        setPort( port );
    }
}
