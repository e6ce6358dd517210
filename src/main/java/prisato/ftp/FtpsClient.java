package prisato.ftp;

import com.jscape.inet.ftp.FtpException;
import com.jscape.inet.ftps.Ftps;

import flux.file.FileActionException;
import flux.logging.Logger;
import flux.runtimeconfiguration.RuntimeConfigurationNode;

import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URLDecoder;

public class FtpsClient extends AbstractFtpAdapter {

    /**
     * The actual connection is performed in
     * {@link #connectAndLogin(String, int, String, String,
     * RuntimeConfigurationNode, Logger)}.
     *
     * @param hostname	Hostname to connect to
     * @param port	Port to use for the connection
     * @param node  RuntimeConfiguration node
     * @throws java.net.SocketException
     * @throws FileActionException
     */
    protected void connect(String hostname, int port,
                           RuntimeConfigurationNode node) throws SocketException, FileActionException {
    }

    /**
     * Creates a connection to the specified FTP server.
     *
     * @param hostname hostname/domain name of the FTP server
     * @param port port which the FTP server is running on
     * @param username username of the account connecting to the server
     * @param password password of the account connecting to the server
     * @param node runtime configuration node
     * @param log logger
     * @throws FileActionException
     */
    public void connectAndLogin(String hostname, int port, String username, String password, RuntimeConfigurationNode node, Logger log) throws FileActionException {
        // The debug stream has to be attached before connect so that the handshake output is
        // captured.
        if (((Ftps) client).getDebug()) {
            ((Ftps) client).setDebugStream(getDebuger().getFtpDebugStream());
            try {
                getDebuger().setName("FtpDebugLogger:" + URLDecoder.decode(username, "UTF-8") + "@" + URLDecoder.decode(hostname, "UTF-8"));
            } catch (UnsupportedEncodingException e1) {
                logWarning(e1.getMessage());            }
            if (!getDebuger().isAlive()) {
                getDebuger().start();
            }
        }
        try {
            ((Ftps) client).setHostname(URLDecoder.decode(hostname, "UTF-8"));
            ((Ftps) client).setUsername(URLDecoder.decode(username, "UTF-8"));
            ((Ftps) client).setPassword(URLDecoder.decode(password, "UTF-8"));
            ((Ftps) client).setPort(port);
        } catch (UnsupportedEncodingException e) {
            throw new FileActionException("Hostname/Username/Password" +
                    " could not be decoded for login to the FTPS client. " +
                    e.getMessage(), null, null);
        }

        try {
            ((Ftps) client).setTimeout(5000);
            ((Ftps) client).connect(true);
        } catch (FtpException e) {
            // On failure the connection is tried again with AUTH_SSL, then with IMPLICIT_SSL. Each
            // retry changes the connection type on the client, and that setting remains.
            System.gc();
            ((Ftps) client).setConnectionType(Ftps.AUTH_SSL);
            try {
                ((Ftps) client).connect(true);
            } catch (FtpException e1) {
                System.gc();
                ((Ftps) client).setConnectionType(Ftps.IMPLICIT_SSL);
                try {
                    ((Ftps) client).connect(true);
                } catch (FtpException e2) {
                    log("Could not login to server " + hostname + " with username " + username);
                    if (((Ftps) client).getDebug()) {
                        getDebuger().interrupt();
                    }
                    // The error thrown is the first attempt's message, not the last one's.
                    throw new FileActionException(e.getMessage(), null, null);
                }
            }
        }
    }

    /**
     * Logs into a FTP server, by using the given <code>username</code> and <code>password</code> combination.
     * @param username username to connect to the server with
     * @param password password to connect to the server with
     */
    protected boolean login(String username, String password) {
        try {
            ((Ftps) client).login();
            return true;
        } catch (FtpException e) {
            log("Could not log into " + ((Ftps) client).getHostname() + " with the username of " + username);
            return false;
        }
    }

    /**
     * Defaults to passive mode, no debug output and the default logger.
     */
    public FtpsClient(boolean issueCDCommands){
        this(true, false, null, issueCDCommands);
    }

    public FtpsClient(boolean passiveMode, boolean debugMode, Logger fluxLogger,
                      boolean issueCDCommands) {
        super(issueCDCommands);
        client = new Ftps();
        if (fluxLogger != null){
            log = fluxLogger;
        }
        ((Ftps) client).setPassive(passiveMode);
        ((Ftps) client).setDebug(debugMode);
    }
}
