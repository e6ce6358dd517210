/*
 * An FTP client adapter built on the library's Ftp class. The constructor sets passive mode, an
 * optional custom listing parser and, in debug mode, sends library debug output to the shared
 * debug logger thread. connectAndLogin first probes the connection with a directory query and only
 * connects and logs in when that probe fails, so a live session is reused. Login URL-decodes the
 * credentials and switches to binary mode. A failed login stops the debug thread, disconnects and
 * throws.
 */
package prisato.ftp;

import com.jscape.inet.ftp.Ftp;
import com.jscape.inet.ftp.FtpException;

import flux.file.FileActionException;
import flux.logging.Logger;
import flux.runtimeconfiguration.RuntimeConfigurationNode;

import prisato.ActionError;
import prisato.logging.messages.action.FileMessages;
import prisato.oss.oro.CustomFTPFileListParser;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class FtpClient extends AbstractFtpAdapter {

    protected void connect(String hostname, int port,
                           RuntimeConfigurationNode node)
            throws FileActionException {
        ((Ftp) client).setHostname(hostname);
        ((Ftp) client).setPort(port);
        try {
            ((Ftp) client).connect(false);
        } catch (FtpException e) {
            // Only the library exception's message survives in the FileActionException.
            throw new FileActionException(e.getMessage(), null, null);
        }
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
    public void connectAndLogin(String hostname, int port, String username,
                                String password, RuntimeConfigurationNode node,
                                Logger log) throws FileActionException {
        // A working session answers the directory query, and then the method returns without
        // reconnecting. Any FtpException, such as no connection yet, leads to a full connect and
        // login.
        try{
            ((Ftp) client).getDir();
        } catch (FtpException e) {
            log.info(FileMessages.connectMessage(hostname, port, username));
            if (((Ftp) client).getDebug()) {
                try {
                    // Renames the debug thread after the decoded user and host, so its log lines
                    // show which session they came from.
                    getDebuger().setName(
                            "FtpDebugLogger:" + URLDecoder.decode(username,
                                    "UTF-8") + "@" +
                                    URLDecoder.decode(hostname, "UTF-8"));
                } catch (UnsupportedEncodingException e1) {
                    logWarning(e1.getMessage());
                }
                // Keeps a running debug thread from being started a second time.
                if (!getDebuger().isAlive()) {
                    getDebuger().start();
                }
            }
            connect(hostname, port, node);
            boolean result;
            try {
                // URLDecoder also turns '+' into a space, so a password containing '+' must arrive
                // encoded as %2B. For example, "a+b" logs in as "a b".
                result = login(URLDecoder.decode(username, "UTF-8"),
                        URLDecoder.decode(password, "UTF-8"));
            } catch (UnsupportedEncodingException e1) {
                throw new FileActionException("Failed to decode" +
                        " username/password for login to FTP server. " +
                        e1.getMessage(), null, null);
            }
            // On a failed login the debug thread is told to finish and the socket is closed before
            // the error is thrown, so no half-open session is left.
            if (!result) {
                if (((Ftp) client).getDebug()) {
                    getDebuger().interrupt();
                }
                ((Ftp) client).disconnect();
                throw new FileActionException(
                        ActionError.makeFTPLoginError(hostname), null, null);
            }
        }
    }

    /**
     * Logs into a FTP server, by using the given <code>username</code> and
     * <code>password</code> combination.
     *
     * @param username username to connect to the server with
     * @param password password to connect to the server with
     */
    protected boolean login(String username, String password) {
        ((Ftp) client).setUsername(username);
        ((Ftp) client).setPassword(password);
        // Binary mode is set only after a successful login. A login failure is logged and reported
        // as false instead of being thrown.
        try {
            ((Ftp) client).login();
            ((Ftp) client).setBinary();
            return true;
        } catch (FtpException e) {
            logWarning("Could not log into " +
                    ((Ftp) client).getHostname() + " with the username of " +
                    username);
            return false;
        }
    }

    /**
     * Defaults: passive mode on, debug off, the inherited logger and the library's own listing
     * parser.
     */
    public FtpClient(boolean issueCDCommands) throws IllegalAccessException,
            InstantiationException {
        this(true, false, null, issueCDCommands, null);
    }

    public FtpClient(boolean passiveMode, boolean debugMode, Logger fluxLogger,
                     boolean issueCDCommands, Class fileParser)
            throws InstantiationException, IllegalAccessException {
        super(issueCDCommands);
        // A null logger keeps the log inherited from the base class.
        if (fluxLogger != null) {
            log = fluxLogger;
        }
        client = new Ftp();
        ((Ftp) client).setPassive(passiveMode);
        // A parser class, when given, is wrapped so the library uses it to read directory
        // listings.
        if (fileParser != null){
            CustomFTPFileListParser parser =
                    new CustomFTPFileListParser(fileParser);
            ((Ftp) client).setFtpFileParser(parser);
        }
        // This only wires the stream; the debug thread is started later, in connectAndLogin.
        if (debugMode) {
            ((Ftp) client).setDebug(debugMode);
            ((Ftp) client).setDebugStream(getDebuger().getFtpDebugStream());
        }
    }
}
