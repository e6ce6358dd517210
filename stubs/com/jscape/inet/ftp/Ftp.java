/*
 * Stand-in for com.jscape.inet.ftp.Ftp of the JSCAPE Secure iNet Factory library, which can't be
 * had: only the members the project calls, handing the work to the FTP client of Apache Commons
 * Net. Ftps (com.jscape.inet.ftps) is the same client over TLS.
 */
package com.jscape.inet.ftp;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;

public class Ftp {

    protected FTPClient client;
    private String hostname;
    private int port = 21;
    private String username;
    private String password;
    private int timeout;
    private boolean passive;
    private boolean debug;
    private PrintStream debugStream;
    private FtpFileParser ftpFileParser;

    public Ftp() {
    }

    /**
     * @return a new commons-net client for one connection
     */
    protected FTPClient makeClient() {
        return new FTPClient();
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setPassive(boolean passive) {
        this.passive = passive;
        if (client != null) {
            applyMode();
        }
    }

    public boolean getDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setDebugStream(PrintStream debugStream) {
        this.debugStream = debugStream;
    }

    public void setFtpFileParser(FtpFileParser ftpFileParser) {
        this.ftpFileParser = ftpFileParser;
    }

    /**
     * Connects to the server, and logs in when login is true.
     */
    public void connect(boolean login) throws FtpException {
        client = makeClient();
        if (timeout > 0) {
            client.setConnectTimeout(timeout);
            client.setDefaultTimeout(timeout);
        }
        if (debug && debugStream != null) {
            client.addProtocolCommandListener(new PrintCommandListener(new PrintWriter(debugStream, true)));
        }
        try {
            client.connect(hostname, port);
        } catch (IOException e) {
            client = null;
            throw new FtpException("could not connect to " + hostname + ":" + port + ": " + e.getMessage(), e);
        }
        if (login) {
            login();
        }
    }

    public void login() throws FtpException {
        if (client == null) {
            connect(false);
        }
        try {
            if (!client.login(username, password)) {
                throw new FtpException("login as " + username + " refused: " + client.getReplyString());
            }
            afterLogin();
            applyMode();
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    /**
     * What the connection needs once logged in; nothing for plain FTP.
     */
    protected void afterLogin() throws IOException {
    }

    private final void applyMode() {
        if (passive) {
            client.enterLocalPassiveMode();
        } else {
            client.enterLocalActiveMode();
        }
    }

    public void setBinary() throws FtpException {
        try {
            check(connected().setFileType(FTP.BINARY_FILE_TYPE));
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    public boolean isConnected() {
        return client != null && client.isConnected();
    }

    public void disconnect() {
        if (client != null) {
            try {
                client.logout();
            } catch (IOException e) {
                // the connection is closed below anyway
            }
            try {
                client.disconnect();
            } catch (IOException e) {
                // nothing left to close
            }
            client = null;
        }
    }

    public void noop() throws FtpException {
        try {
            check(connected().sendNoOp());
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    public String getDir() throws FtpException {
        try {
            final String dir = connected().printWorkingDirectory();
            if (dir == null) {
                throw new FtpException(client.getReplyString());
            }
            return dir;
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    public void setDir(String dir) throws FtpException {
        try {
            check(connected().changeWorkingDirectory(dir));
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    public void setDirUp() throws FtpException {
        try {
            check(connected().changeToParentDirectory());
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    public void deleteFile(String file) throws FtpException {
        try {
            check(connected().deleteFile(file));
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    public void deleteDir(String dir) throws FtpException {
        try {
            check(connected().removeDirectory(dir));
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    /**
     * Creates the directory and every missing directory above it.
     */
    public void makeDirRecursive(String dir) throws FtpException {
        final String[] parts = dir.split("/");
        final StringBuffer path = new StringBuffer(dir.startsWith("/") ? "/" : "");
        try {
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].length() == 0) {
                    continue;
                }
                path.append(parts[i]);
                connected().makeDirectory(path.toString());
                path.append('/');
            }
            final String current = client.printWorkingDirectory();
            check(client.changeWorkingDirectory(dir));
            client.changeWorkingDirectory(current);
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    public void renameFile(String from, String to) throws FtpException {
        try {
            check(connected().rename(from, to));
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    public void upload(InputStream in, String remoteFile) throws FtpException {
        try {
            check(connected().storeFile(remoteFile, in));
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    public long getFilesize(String file) throws FtpException {
        try {
            final FTPFile[] files = connected().listFiles(file);
            if (files == null || files.length != 1 || files[0] == null || files[0].isDirectory()) {
                throw new FtpException("no file " + file);
            }
            return files[0].getSize();
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    public Date getFileTimestamp(String file) throws FtpException {
        try {
            final FTPFile info = connected().mdtmFile(file);
            if (info == null || info.getTimestamp() == null) {
                throw new FtpException("no timestamp for " + file + ": " + client.getReplyString());
            }
            return info.getTimestamp().getTime();
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    /**
     * @return the file's content from the offset on; closing the stream ends the transfer
     */
    public InputStream getInputStream(String file, long offset) throws FtpException {
        try {
            connected().setRestartOffset(offset);
            final InputStream in = client.retrieveFileStream(file);
            if (in == null) {
                throw new FtpException(client.getReplyString());
            }
            return new FilterInputStream(in) {
                public void close() throws IOException {
                    super.close();
                    client.completePendingCommand();
                }
            };
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    /**
     * @return a stream that writes the file from the offset on, or appends to it; closing the
     *         stream ends the transfer
     */
    public OutputStream getOutputStream(String file, long offset, boolean append) throws FtpException {
        try {
            connected().setRestartOffset(offset);
            final OutputStream out = append ? client.appendFileStream(file) : client.storeFileStream(file);
            if (out == null) {
                throw new FtpException(client.getReplyString());
            }
            return new FilterOutputStream(out) {
                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                }

                public void close() throws IOException {
                    super.close();
                    client.completePendingCommand();
                }
            };
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    public Enumeration getDirListing() throws FtpException {
        return getDirListing(null);
    }

    /**
     * @return the FtpFile entries of the directory (or of the one file) the path names
     */
    public Enumeration getDirListing(String path) throws FtpException {
        return Collections.enumeration(list(path));
    }

    /**
     * @return the FtpFile entries of the current directory whose names match the expression
     */
    public Enumeration getDirListingRegex(String regex) throws FtpException {
        final Pattern pattern = Pattern.compile(regex);
        final List result = new ArrayList();
        final List all = list(null);
        for (int i = 0; i < all.size(); i++) {
            final FtpFile file = (FtpFile) all.get(i);
            if (pattern.matcher(file.getFilename()).matches()) {
                result.add(file);
            }
        }
        return Collections.enumeration(result);
    }

    private final List list(String path) throws FtpException {
        final List result = new ArrayList();
        try {
            final FTPClient ftp = connected();
            if (ftpFileParser != null) {
                // the user's parser reads the raw listing
                final FTPClientConfig config = new FTPClientConfig();
                config.setUnparseableEntries(true);
                ftp.configure(config);
                final FTPFile[] files = path == null ? ftp.listFiles() : ftp.listFiles(path);
                final StringBuffer raw = new StringBuffer();
                for (int i = 0; i < files.length; i++) {
                    if (files[i] != null && files[i].getRawListing() != null) {
                        raw.append(files[i].getRawListing()).append('\n');
                    }
                }
                final Enumeration parsed = ftpFileParser.parse(new ByteArrayInputStream(raw.toString().getBytes()), null);
                while (parsed.hasMoreElements()) {
                    result.add(parsed.nextElement());
                }
                return result;
            }
            final FTPFile[] files = path == null ? ftp.listFiles() : ftp.listFiles(path);
            final int currentYear = Calendar.getInstance().get(Calendar.YEAR);
            for (int i = 0; i < files.length; i++) {
                final FTPFile f = files[i];
                if (f == null || f.getName() == null || f.getName().equals(".") || f.getName().equals("..")) {
                    continue;
                }
                String name = f.getName();
                // a listing of one file may name it by its path
                if (name.indexOf('/') != -1) {
                    name = name.substring(name.lastIndexOf('/') + 1);
                }
                final FtpFile file = new FtpFile(name);
                file.setDirectory(f.isDirectory());
                file.setFilesize(String.valueOf(f.getSize()));
                file.setPermission(permission(f));
                if (f.getTimestamp() != null) {
                    final Calendar stamp = f.getTimestamp();
                    final Date date = stamp.getTime();
                    if (stamp.get(Calendar.YEAR) == currentYear) {
                        file.setDate(new SimpleDateFormat("MMM dd").format(date));
                    } else {
                        file.setDate(new SimpleDateFormat("MMM dd yyyy").format(date));
                    }
                    file.setTime(new SimpleDateFormat("HH:mm").format(date));
                }
                result.add(file);
            }
            return result;
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    private static String permission(FTPFile f) {
        final StringBuffer text = new StringBuffer();
        final int[] access = {FTPFile.USER_ACCESS, FTPFile.GROUP_ACCESS, FTPFile.WORLD_ACCESS};
        for (int i = 0; i < access.length; i++) {
            text.append(f.hasPermission(access[i], FTPFile.READ_PERMISSION) ? 'r' : '-');
            text.append(f.hasPermission(access[i], FTPFile.WRITE_PERMISSION) ? 'w' : '-');
            text.append(f.hasPermission(access[i], FTPFile.EXECUTE_PERMISSION) ? 'x' : '-');
        }
        return text.toString();
    }

    private final FTPClient connected() throws FtpException {
        if (client == null || !client.isConnected()) {
            throw new FtpException("not connected");
        }
        return client;
    }

    private final void check(boolean success) throws FtpException {
        if (!success) {
            throw new FtpException(client.getReplyString());
        }
    }
}
