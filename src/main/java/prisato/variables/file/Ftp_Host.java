/*
 * Represents an FTP server as a file-system host. It builds paths, file objects, file-info
 * records, URLs and streams for remote files, and hands each network operation to a lazily created
 * FtpClientAdapter held in a transient field. setup must run before transfers: it captures the
 * flow's logger and debug flag, then connects and logs in. If a client is already connected, it
 * probes the session with a NOOP and logs in again when that fails. The cleanup methods disconnect
 * only when the criteria report that the next host differs, so consecutive criteria on the same
 * server reuse one connection.
 */
package prisato.variables.file;

import flux.EngineException;
import flux.FlowContext;
import flux.file.FileActionException;
import flux.file.FileInfo;
import flux.file.FtpHost;
import flux.logging.Level;
import flux.logging.Logger;
import flux.runtimeconfiguration.RuntimeConfigurationNode;

import prisato.ActionError;
import prisato.ClassForName;
import prisato.ErrorMessages;
import prisato.dev.file.FileCriteriaDev;
import prisato.dev.file.FileSystemDev;
import prisato.dev.file.HostFile;
import prisato.file.FileCriteriaHelper;
import prisato.file.FileScanner;
import prisato.file.FtpClientAdapter;
import prisato.file.FtpFile;
import prisato.file.FtpFileInfo;
import prisato.file.FtpFileScanner;
import prisato.ftp.AbstractFtpAdapter;
import prisato.ftp.FtpClient;
import prisato.logging.messages.action.FileMessages;
import prisato.util.FileCriteriaSortingUtility;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;

public class Ftp_Host extends AbstractNetworkHost implements FtpHost
{
    /**
     * Scheme written at the start of URLs built by makeUrl; subclasses replace it through
     * getUrlProtocolPrefix.
     */
    private static final String FTP_PREFIX = "ftp";

    /**
     * Port applied by the no-argument constructor and by the three-argument constructor.
     */
    public static final int DEFAULT_PORT = 21;

    /**
     * Separator for remote paths, used as the tokenizer delimiter in createAsDirectory and as the
     * source of getSeparatorChar.
     */
    private static final String SEPERATOR = "/";

    /**
     * Returned by getDefaultBaseDirectory while no base directory has been set, so that getter
     * never returns null.
     */
    private static final String DEFAULT_DIR = "";

    /**
     * Read on every getFtpClient call, so a change after the client exists reaches it on the next
     * getFtpClient call.
     */
    public boolean passive_mode = true;

    /**
     * Fully qualified name of the listing parser class; null or empty means no parser class is
     * handed to the client.
     */
    public String list_parser = null;

    /**
     * Passed to the client when it is created and again to each store, retrieve and single-file
     * lookup call.
     */
    public boolean issue_cd_cmd = false;

    /**
     * Transient, so it is not serialized; after deserialization getFtpClient rebuilds it on first
     * use.
     */
    private transient FtpClientAdapter ftpClient;
    private String defaultBaseDirectory;

    /**
     * Set from the flow context in setup; makeFileObject logs only when it is non-null.
     */
    protected Logger log;

    /**
     * Taken from the engine's file-transfer debug setting in setup and passed to the client when
     * it is created.
     */
    protected boolean debugMode = false;

    /**
     * Cached FtpFileListParser interface class, loaded on the first call to setFileListParser and
     * shared by all instances.
     */
    private static Class fileListParserClass;

    public String getDefaultBaseDirectory()
    {
        if (defaultBaseDirectory == null)
        {
            return DEFAULT_DIR;
        }

        return defaultBaseDirectory;
    }

    public void setDefaultBaseDirectory(String defaultBaseDirectory)
    {
        this.defaultBaseDirectory = defaultBaseDirectory;
    }

    /**
     * Replaces the client outright, so later getFtpClient calls apply the mode switch to this
     * adapter instead of creating one.
     */
    public void setFtpClient(FtpClientAdapter ftpClient)
    {
        this.ftpClient = ftpClient;
    }

    /**
     * Beyond the base-class state, only the three FTP options are compared; the client, base
     * directory, logger and debug flag do not take part.
     */
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof Ftp_Host))
        {
            return false;
        }
        if (!super.equals(o))
        {
            return false;
        }

        final Ftp_Host ftp_host = (Ftp_Host) o;

        if (issue_cd_cmd != ftp_host.issue_cd_cmd)
        {
            return false;
        }
        if (passive_mode != ftp_host.passive_mode)
        {
            return false;
        }
        if (list_parser != null ? !list_parser.equals(ftp_host.list_parser) : ftp_host.list_parser != null)
        {
            return false;
        }

        return true;
    }

    /**
     * Mixes the same three options that equals compares into the base hash with multiplier 29, so
     * equal hosts keep equal hashes.
     */
    public int hashCode()
    {
        int result = super.hashCode();
        result = 29 * result + (passive_mode ? 1 : 0);
        result = 29 * result + (list_parser != null ? list_parser.hashCode() : 0);
        result = 29 * result + (issue_cd_cmd ? 1 : 0);
        return result;
    }

    /**
     * Disconnects only when the criteria say the following criteria use a different host; the cast
     * requires an AbstractFileCriteria.
     */
    public void cleanup(FileCriteriaDev criteria) throws Exception
    {
        if (!((AbstractFileCriteria) criteria).isNextHostSame())
        {
            cleanup();
        }
    }

    public void cleanupAfterOperation(boolean success) throws Exception
    {
        return;
    }

    /**
     * Disconnects after the sources are processed unless the next criteria share this host; for a
     * move, the last criteria keep the connection open.
     */
    public void cleanupSources(FileCriteriaDev sources, FileCriteriaDev targets, boolean isLastCriteria, boolean isMove) throws Exception
    {
        if (!((AbstractFileCriteria) sources).isNextHostSame())
        {
            if (isMove)
            {
                if (isLastCriteria)
                {
                    // the last FileCriteria of a move is not cleaned up here
                }
                else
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

    /**
     * Keeps the connection when the next target criteria share this host, or when targets and
     * sources name the same host and the source side still uses it; if the host comparison throws,
     * it disconnects.
     */
    public void cleanupTargets(FileCriteriaDev targets, FileCriteriaDev sources) throws Exception
    {
        boolean sameHosts = false;
        if (!((AbstractFileCriteria) targets).isNextHostSame())
        {
            try
            {
                sameHosts = FileCriteriaSortingUtility.compareHosts(targets.getHost(), sources.getHost());
            }
            catch (Exception e)
            {
                cleanup();
            }
            if (!sameHosts)
            {
                cleanup();
            }
        }
    }

    /**
     * Disconnects only a connected client and rethrows a disconnect failure as an FTP
     * disconnection error carrying this host's success and failure file lists; getFtpClient
     * creates a client first if none exists.
     */
    public void cleanup() throws Exception
    {
        if (getFtpClient().isConnected())
        {
            try
            {
                getFtpClient().disconnect();
            }
            catch (FileActionException e)
            {
                throw new FileActionException(ActionError.makeFTPDisconnectionError(hostname), successfulFilesList, unsuccessfulFilesList);
            }
        }
    }

    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    /**
     * Writes through the field rather than getFtpClient, so passive or active mode is not
     * reapplied before the upload.
     */
    public void create(InputStream data, String remoteFile) throws FileActionException
    {
        ftpClient.storeFile(remoteFile, data, issue_cd_cmd);
    }

    /**
     * Creates each level in turn, so "/a/b" issues makeDirectory for "/a/" and then "/a/b/"; the
     * result is true only if every level succeeded, and a path with no tokens returns true.
     */
    public boolean createAsDirectory(String dir)
    {
        final StringTokenizer st = new StringTokenizer(dir, getSeparator());
        final int count = st.countTokens();
        boolean result = true;

        final StringBuffer sb = new StringBuffer();

        // The tokenizer drops the leading separator, so it is added back here to keep an absolute
        // path absolute.
        if (dir.startsWith(getSeparator()))
        {
            sb.append(getSeparator());
        }

        for (int i = 0; i < count; i++)
        {
            sb.append(st.nextToken());
            sb.append(getSeparator());

            // The &= keeps the loop going after a failure, so deeper levels are still attempted.
            result &= createSingleDirectory(sb.toString());
        }

        return result;
    }

    /**
     * Also returns false when no client can be obtained, because getFtpClient is called inside the
     * try.
     */
    public boolean createSingleDirectory(String dir)
    {
        boolean result = false;
        try
        {
            result = getFtpClient().makeDirectory(dir);
        }
        catch (FileActionException e)
        {
            // the failure is reported through the false result
        }
        return result;
    }

    public String getSeparator()
    {
        return SEPERATOR;
    }

    /**
     * Makes only the immediate parent directory before creating the file; any failure there
     * propagates as a FileActionException.
     */
    public boolean createAsFile(String file) throws FileActionException
    {
        final HostFile theFile = makeFileObject(file);
        final String parentDir = theFile.getParent();
        if (parentDir != null && !parentDir.equalsIgnoreCase(""))
        {
            getFtpClient().makeDirectory(parentDir);
        }
        return theFile.createNewFile();
    }

    public String getHostProtocolString()
    {
        return "Ftp : ".concat(hostname);
    }

    protected String getUrlProtocolPrefix()
    {
        return FTP_PREFIX;
    }

    /**
     * Asks the server about the path first and falls back to a bare FtpFile when it returns
     * nothing; a trailing "/" marks the result as a directory either way. Client errors are logged
     * at INFO and give null.
     */
    public HostFile makeFileObject(String path)
    {
        if (path == null)
        {
            return null;
        }

        try
        {
            FtpFile file;
            if ((file = materializeWithPath(path)) == null)
            {
                file = new FtpFile(path);
            }
            file.setHost(this);
            file.setIsDir(path.endsWith("/"));
            return file;
        }
        catch (FileActionException e)
        {
            if (log != null)
            {
                log.log(Level.INFO, e);
            }
        }
        return null;
    }

    /**
     * Resolves the configured name on every call; an unknown class name becomes an
     * EngineException.
     */
    public Class getFileListParser() throws EngineException
    {
        if (list_parser == null || list_parser.equals(""))
        {
            return null;
        }

        Class retval = null;

        try
        {
            retval = ClassForName.forName(list_parser);
        }
        catch (ClassNotFoundException e)
        {
            throw new EngineException(ErrorMessages.makeClassNotFoundError(list_parser), e);
        }

        return retval;
    }

    public FtpClientAdapter getFtpClient() throws FileActionException
    {
       return getFtpClient(log);
    }

    /**
     * Creates the adapter on first use with the given logger; on later calls the logger argument
     * is ignored and only the passive or active mode from passive_mode is reapplied.
     */
    public FtpClientAdapter getFtpClient(Logger log) throws FileActionException
    {
        if (ftpClient == null)
        {
            ftpClient = makeFtpAdapter(log);
        }
        else
        {
            if(isPassiveMode())
            {
                ftpClient.setPassiveMode();
            }
            else
            {
                ftpClient.setActiveMode();
            }
        }

        return ftpClient;
    }

    public boolean isPassiveMode()
    {
        return passive_mode;
    }

    /**
     * Builds the plain FTP client from the current options and the resolved parser class, wrapping
     * any failure, including an unresolvable parser name, in a FileActionException with empty file
     * lists. The constructor gets the host's own logger, while setLogger applies the argument.
     */
    protected FtpClientAdapter makeFtpAdapter(Logger log) throws FileActionException
    {
        Class parser = null;
        AbstractFtpAdapter abstractFtpClientAdapter = null;
        try
        {
            parser = getFileListParser();
        }
        catch (EngineException e)
        {
            throw new FileActionException(e, new HashMap(0), new HashMap(0));
        }
        try
        {
            abstractFtpClientAdapter = new FtpClient(isPassiveMode(), debugMode, this.log, issue_cd_cmd, parser);
        }
        catch (Exception e)
        {
            throw new FileActionException(e, new HashMap(0), new HashMap(0));
        }

        abstractFtpClientAdapter.setLogger(log);

        return abstractFtpClientAdapter;
    }

    public char getSeparatorChar()
    {
        return SEPERATOR.charAt(0);
    }

    public boolean isIssueCdCommandsMode()
    {
        return issue_cd_cmd;
    }

    /**
     * Looks up one file on the server; a lookup failure gives null rather than an exception.
     */
    public FileInfo makeFileInfoObject(String path)
    {
        FtpFile ftpFile;
        try
        {
            ftpFile = ftpClient.getSingleFtpFile(path, this, issue_cd_cmd);
        }
        catch (FileActionException e)
        {
            return null;
        }

        return makeFtpFileInfo(ftpFile);
    }

    /**
     * Copies name, timestamp, parent, permissions and size into a new FtpFileInfo; a URL that
     * cannot be built is stored as null instead of failing the call, and null input gives null.
     */
    private final FileInfo makeFtpFileInfo(FtpFile ftpFile)
    {
        if (ftpFile != null)
        {
            FtpFileInfo info = new FtpFileInfo();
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
     * The cast requires an FtpFile.
     */
    public FileInfo makeFileInfoObject(HostFile file) throws FileActionException
    {
        return makeFtpFileInfo((FtpFile) file);
    }


    public String makeUrl(String fileName) throws MalformedURLException
    {
        String url;
        if (fileName.startsWith("/") && fileName.length() > 1)
        {
            fileName = FileCriteriaHelper.removeBeginningSlash(fileName);
        }

        // A username of the form "user@proxyhost" changes the hostname and username used in this
        // URL only, e.g. "bob@gw" gives username "bob" and hostname "gw"; the host's own fields
        // are left as they are.
        String urlHostname = hostname;
        String urlUsername = username;
        if (username.indexOf("@") != -1)
        {
            urlHostname = username.substring(username.indexOf("@") + 1);
            urlUsername = username.substring(0, username.indexOf("@"));
            log.warning(ErrorMessages.makeModifiedFtpUrlForProxy());
        }

        // Without a password, the user-info part is just the username.
        if (this.password != null)
        {
            url =
                    new StringBuffer().append(getUrlProtocolPrefix()).append("://").append(urlUsername).append(":").append(password).append("@").append(urlHostname).append(":").append(port).append("/").append(fileName).toString();
        }
        else
        {
            url =
                    new StringBuffer().append(getUrlProtocolPrefix()).append("://").append(urlUsername).append("@").append(urlHostname).append(":").append(port).append("/").append(fileName).toString();
        }

        final URL newUrl = new URL(url);
        return newUrl.toString();
    }

    /**
     * Returns null when either argument is null, instead of throwing.
     */
    public HostFile makeFileObject(HostFile parent, String name) throws FileActionException
    {
        if (parent != null && name != null)
        {
            FtpFile ftpFile = new FtpFile(parent, name, log);
            ftpFile.setHost(this);
            return ftpFile;
        }
        return null;
    }

    /**
     * The rethrown error keeps only the original message and attaches this host's success and
     * failure file lists.
     */
    public InputStream makeInputStream(String file, FlowContext flowContext) throws FileActionException
    {
        log.info(FileMessages.makingInputStream(file));
        try
        {
            return getFtpClient().retrieveInputStream(file, issue_cd_cmd, flowContext);
        }
        catch (FileActionException e)
        {
            throw new FileActionException(e.getMessage(), successfulFilesList, unsuccessfulFilesList);
        }
    }

    public OutputStream makeOutputStream(String file) throws FileActionException
    {
        return getFtpClient().retrieveOutputStream(file, issue_cd_cmd);
    }

    /**
     * The lookup may return null, which makeFileObject treats as an unknown path and answers with
     * a bare FtpFile.
     */
    public FtpFile materializeWithPath(String path) throws FileActionException
    {

        try
        {
            return getFtpClient().materializeWithPath(this, path);
        }
        catch (FileActionException e)
        {
            throw new FileActionException(e.getMessage(), successfulFilesList, unsuccessfulFilesList);
        }
    }

    /**
     * Accepts only a class that has a public no-argument constructor and is assignable to
     * flux.file.FtpFileListParser, then stores its name in list_parser. Both kinds of rejection
     * raise the same no-default-constructor error, and the interface class is loaded once and
     * cached in the static field.
     */
    public void setFileListParser(Class fileListParser) throws EngineException
    {
        boolean defaultConstructor = false;
        Constructor[] con = fileListParser.getConstructors();
        for (int i = 0; i < con.length; i++)
        {
            Constructor c = con[i];
            Class[] param = c.getParameterTypes();
            if (param.length == 0)
            {
                defaultConstructor = true;
                break;
            }
        }

        if (!defaultConstructor || !(fileListParserClass != null ? fileListParserClass : (fileListParserClass = loadClass("flux.file.FtpFileListParser"))).isAssignableFrom(fileListParser))
        {
            throw new EngineException(ActionError.makeNoDefaultConstructorError(fileListParser.getName()));
        }
        list_parser = fileListParser.getName();
    }

    public void setIssueCdCommandsMode(boolean enabled)
    {
        issue_cd_cmd = enabled;
    }

    public void setPassiveMode(boolean passive)
    {
        this.passive_mode = passive;
    }

    /**
     * getFtpClient(log) runs first so that a newly created adapter receives the flow's logger; the
     * later getFtpClient() calls use the log field that was just set.
     */
    public void setup(FlowContext flowContext) throws Exception
    {
        this.log = flowContext.getLogger();
        debugMode = flowContext.getEngine().getConfiguration().getFileTransferDebug();
        RuntimeConfigurationNode node = flowContext.getEngine().getRuntimeConfiguration();
        if(getFtpClient(log).isConnected() == false)
        {
            getFtpClient().connectAndLogin(
                    this.hostname,
                    this.port,
                    this.username,
                    this.password,
                    node,
                    log);
        }
        else
        {
            try
            {
            // A failed NOOP is treated as a dead session and answered with a fresh connect and
            // login.
            getFtpClient().sendNoOp();
            }
            catch (FileActionException e)
            {
                getFtpClient().connectAndLogin(
                        this.hostname,
                        this.port,
                        this.username,
                        this.password,
                        node,
                        log);
            }
        }
    }


    /**
     * The host argument is cast to Ftp_Host, so only FTP hosts are accepted here.
     */
    public FileScanner makeFileScanner(FileCriteriaDev fileCriteria, FileSystemDev host, Logger log) throws FileActionException
    {
        return new FtpFileScanner(fileCriteria, (Ftp_Host) host, log);
    }

    /**
     * Turns a missing class into NoClassDefFoundError, which is unchecked, so callers need no
     * catch.
     */
    static Class loadClass(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Sets port 21; the other fields keep their declared defaults, with passive mode on.
     */
    public Ftp_Host()
    {
        super();
        this.port = DEFAULT_PORT;
    }

    public Ftp_Host(String hostname, String username, String password)
    {
        this(hostname, DEFAULT_PORT, username, password);
    }

    /**
     * Uses the setters rather than direct field assignment; passive mode and the cd-command flag
     * keep their field defaults.
     */
    public Ftp_Host(String hostname, int port, String username, String password)
    {
        setName(hostname);
        setUsername(username);
        setPassword(password);
        setPort(port);
    }

}
