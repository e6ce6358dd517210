/*
 * Extends the FTP host with SFTP specifics: an sftp URL prefix, port 22, an SftpClient adapter
 * that carries the private key, and conversion of FtpFile listings into SftpFileInfo records. The
 * private key settings live in one FluxPrivateKey object. The accessors read and write it,
 * equality and hashing include it, and clone copies it so each clone has its own key object.
 */
package prisato.variables.file;

import flux.file.FileActionException;
import flux.file.FileInfo;
import flux.file.SecureFtpHost;
import flux.logging.Logger;

import prisato.dev.file.HostFile;
import prisato.file.FluxPrivateKey;
import prisato.file.FtpClientAdapter;
import prisato.file.FtpFile;
import prisato.file.SftpFileInfo;
import prisato.ftp.SftpClient;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

public class Sftp_Host extends Ftp_Host implements SecureFtpHost
{
    private final static String SFTP_PREFIX = "sftp";

    public static final int DEFAULT_PORT = 22;

    /**
     * Initialized non-null; hashCode dereferences it without a null check.
     */
    public FluxPrivateKey privateKey = new FluxPrivateKey();

    protected String getUrlProtocolPrefix()
    {
        return SFTP_PREFIX;
    }

    public FileInfo makeFileInfoObject( String absolutePath )
    {
        FtpFile ftpFile;
        try
        {
            // A FileActionException from the lookup is caught and reported as a null result rather
            // than rethrown.
            ftpFile = getFtpClient().getSingleFtpFile( absolutePath, this, issue_cd_cmd );
        }
        catch( FileActionException e )
        {
            return null;
        }
        return makeSftpFileInfo( ftpFile );
    }

    private final FileInfo makeSftpFileInfo( FtpFile ftpFile )
    {
        if( ftpFile != null )
        {
            SftpFileInfo info = new SftpFileInfo();
            info.setFilename( ftpFile.getName() );
            info.setLastModified( new Date( ftpFile.getLastModified() ) );
            info.setParent( ftpFile.getParent() );
            info.setRead( ftpFile.isRead() );
            info.setWrite( ftpFile.isWrite() );
            info.setSize( ftpFile.length() );
            try
            {
                // The URL comes from makeUrl on the file's path; if it cannot be parsed, the info
                // keeps a null URL instead of failing.
                info.setUrl( new URL( makeUrl( ftpFile.getPath() ) ) );
            }
            catch( MalformedURLException e )
            {
                info.setUrl( null );
            }
            return info;
        }
        return null;
    }

    public FileInfo makeFileInfoObject( HostFile file ) throws FileActionException
    {
        // The argument must be an FtpFile or the cast throws ClassCastException.
        return makeSftpFileInfo( (FtpFile) file );
    }


    protected FtpClientAdapter makeFtpAdapter( Logger loger ) throws FileActionException
    {
        try
        {
            // Uses the inherited log field rather than the loger parameter; any construction
            // failure is rethrown as a FileActionException carrying only its message.
            SftpClient ftpClient = new SftpClient( debugMode, log, privateKey, issue_cd_cmd );
            ftpClient.setLogger( log );
            return ftpClient;
        }
        catch( Exception e )
        {
            throw new FileActionException( e.getMessage(), null, null );
        }
    }

    public int hashCode()
    {
        // The key's hash is weighted by 13 and added to the parent hash, so hosts differing only
        // in their key usually hash differently.
        int hashcode = privateKey.hashCode() * 13;

        hashcode += super.hashCode();

        return hashcode;
    }

    public boolean equals( Object o )
    {
        if( o instanceof Sftp_Host )
        {
            // A key present on one side and absent on the other makes the hosts unequal; when both
            // keys exist they must be equal before the parent fields are compared.
            if( ( privateKey != null && ( (Sftp_Host) o ).privateKey == null ) || ( privateKey == null
                    && ( (Sftp_Host) o ).privateKey != null ) )
            {
                return false;
            }
            if( privateKey != null && ( (Sftp_Host) o ).privateKey != null && !privateKey.equals( ( (Sftp_Host) o ).privateKey ) )
            {
                return false;
            }
            return super.equals( o );
        }
        else
        {
            return false;
        }

    }

    public String getHostProtocolString()
    {
        return ( new StringBuffer( "Sftp : " ) ).append( hostname ).toString();
    }

    public String getPrivateKey()
    {
        return privateKey.getPrivateKey();
    }

    public String getPrivateKeyFilename()
    {
        if( privateKey.getPrivateKeyFile() != null )
        {
            return privateKey.getPrivateKeyFile().getAbsolutePath();
        }
        return null;
    }

    public void setPrivateKey( String privateKey )
    {
        this.privateKey.setPrivateKeyString( privateKey );
    }

    public void setPrivateKeyFilename( String privateKey )
    {
        // Stores the name as a File, and getPrivateKeyFilename later returns its absolute path, so
        // a relative name comes back resolved against the working directory.
        this.privateKey.setPrivateKeyFile( new File( privateKey ) );
    }

    public void setPrivateKeyPassPhrase( String passPhrase )
    {
        privateKey.setPassPhrase( passPhrase );
    }

    public String getPrivateKeyPassPhrase()
    {
        return privateKey.getPassPhrase();
    }

    public Object clone() throws CloneNotSupportedException
    {
        Sftp_Host o = (Sftp_Host) super.clone();
        if( privateKey != null )
        {
            // Copying the key string, file and pass phrase into a new key keeps later setter calls
            // on the clone from changing the original's key.
            FluxPrivateKey key = new FluxPrivateKey();
            key.setPrivateKeyString( privateKey.getPrivateKey() );
            key.setPrivateKeyFile( privateKey.getPrivateKeyFile() );
            key.setPassPhrase( privateKey.getPassPhrase() );
            o.privateKey = key;
        }
        return o;
    }

    public Sftp_Host()
    {
        port = DEFAULT_PORT;
    }
}
