/*
 * Variant of the FTP host that talks FTP over SSL. It builds an FtpsClient instead of the plain
 * client, writes "ftps" URLs and returns FtpsFileInfo records. Connection, cleanup and stream
 * handling are inherited from Ftp_Host, and the default port is 990.
 */
package prisato.variables.file;

import flux.file.FileActionException;
import flux.file.FileInfo;
import flux.file.FtpSslHost;
import flux.logging.Logger;

import prisato.dev.file.HostFile;
import prisato.file.FtpClientAdapter;
import prisato.file.FtpFile;
import prisato.file.FtpsFileInfo;
import prisato.ftp.AbstractFtpAdapter;
import prisato.ftp.FtpsClient;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

public class Ftps_Host extends Ftp_Host implements FtpSslHost
{

    private static final String FTPS_PREFIX = "ftps";

    /**
     * Hides the parent's constant; only this class's constructor applies it.
     */
    public static final int DEFAULT_PORT = 990;



    protected String getUrlProtocolPrefix()
    {
        return FTPS_PREFIX;
    }

    /**
     * Passes no list-parser class, so list_parser has no effect on FTPS clients, and unlike the
     * parent it declares no checked failure. Both the constructor and setLogger receive the host's
     * own logger, not the argument.
     */
    protected FtpClientAdapter makeFtpAdapter(Logger log)
    {
        AbstractFtpAdapter abstractFtpsClientAdapter = new FtpsClient(isPassiveMode(), debugMode, this.log, issue_cd_cmd);
        abstractFtpsClientAdapter.setLogger(this.log);
        return abstractFtpsClientAdapter;
    }


    /**
     * Goes through getFtpClient, so a missing client is created and the transfer mode reapplied
     * before the single-file lookup; a lookup failure gives null.
     */
    public FileInfo makeFileInfoObject(String absolutePath)
    {
        FtpFile ftpFile;

        try
        {
            ftpFile = getFtpClient().getSingleFtpFile(absolutePath, this, issue_cd_cmd);
        }
        catch (FileActionException e)
        {
            return null;
        }

        return makeFtpsFileInfo(ftpFile);
    }

    public FileInfo makeFileInfoObject(HostFile file) throws FileActionException
    {
        return makeFtpsFileInfo((FtpFile) file);
    }


    /**
     * Same copying as the parent's helper but into an FtpsFileInfo, with the URL built by makeUrl
     * using the "ftps" prefix; null input gives null.
     */
    private final FileInfo makeFtpsFileInfo(FtpFile ftpFile)
    {
        if (ftpFile != null)
        {
            FtpsFileInfo info = new FtpsFileInfo();
            info.setFilename(ftpFile.getName());
            info.setLastModified(new Date(ftpFile.getLastModified()));
            info.setParent(ftpFile.getParent());
            info.setRead(ftpFile.isRead());
            info.setWrite(ftpFile.isWrite());
            info.setSize(ftpFile.length());

            try
            {
                info.setUrl(new URL(makeUrl(ftpFile.getPath())));
            }
            catch (MalformedURLException e)
            {
                info.setUrl(null);
            }
            return info;
        }
        return null;
    }


    /**
     * Requires the other object to be an Ftps_Host before applying the parent's comparison of base
     * state and FTP options.
     */
    public boolean equals(Object o)
    {
        if ( o instanceof Ftps_Host)
        {
            return super.equals(o);
        }
        return false;

    }

    public int hashCode()
    {
        return super.hashCode();
    }


    public String getHostProtocolString()
    {
        return new StringBuffer("Ftps : ").append(hostname).toString();
    }



    /**
     * The parent constructor sets port 21, which is then replaced with 990.
     */
    public Ftps_Host()
    {
        super();
        this.port = DEFAULT_PORT;
    }
}
