/*
 * Stand-in for com.jscape.inet.sftp.Sftp of the JSCAPE Secure iNet Factory library, which can't
 * be had: only the members the project calls, handing the work to the SFTP client of Apache MINA
 * SSHD. Server host keys are not checked. The current directory is kept here, as SFTP has none.
 */
package com.jscape.inet.sftp;

import com.jscape.inet.ssh.util.SshParameters;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.config.keys.FilePasswordProvider;
import org.apache.sshd.common.util.io.resource.PathResource;
import org.apache.sshd.common.util.security.SecurityUtils;
import org.apache.sshd.sftp.client.SftpClient;
import org.apache.sshd.sftp.client.SftpClientFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Sftp {

    private static final long TIMEOUT = TimeUnit.SECONDS.toMillis(30);

    private final SshParameters parameters;
    private SshClient ssh;
    private ClientSession session;
    private SftpClient sftp;
    private String dir;
    private boolean debug;
    private PrintStream debugStream;

    public Sftp(SshParameters parameters) {
        this.parameters = parameters;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setDebugStream(PrintStream debugStream) {
        this.debugStream = debugStream;
    }

    public void connect() throws SftpException {
        try {
            ssh = SshClient.setUpDefaultClient();
            ssh.setServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE);
            ssh.start();
            session = ssh.connect(parameters.getUsername(), parameters.getHostname(), parameters.getPort())
                    .verify(TIMEOUT).getSession();
            if (parameters.getPrivateKeyFile() != null) {
                final String passPhrase = parameters.getPassPhrase();
                final Iterable keys = SecurityUtils.loadKeyPairIdentities(session,
                        new PathResource(parameters.getPrivateKeyFile().toPath()),
                        java.nio.file.Files.newInputStream(parameters.getPrivateKeyFile().toPath()),
                        passPhrase == null ? FilePasswordProvider.EMPTY : FilePasswordProvider.of(passPhrase));
                for (Iterator it = keys.iterator(); it.hasNext();) {
                    session.addPublicKeyIdentity((KeyPair) it.next());
                }
            } else {
                session.addPasswordIdentity(parameters.getPassword());
            }
            session.auth().verify(TIMEOUT);
            sftp = SftpClientFactory.instance().createSftpClient(session);
            dir = sftp.canonicalPath(".");
            debug("connected to " + parameters.getHostname() + ":" + parameters.getPort() + ", directory " + dir);
        } catch (Exception e) {
            disconnect();
            throw new SftpException("could not connect to " + parameters.getHostname() + ":" + parameters.getPort() + ": " + e.getMessage(), e);
        }
    }

    public boolean isConnected() {
        return sftp != null && sftp.isOpen();
    }

    public void disconnect() {
        try {
            if (sftp != null) {
                sftp.close();
            }
            if (session != null) {
                session.close();
            }
            if (ssh != null) {
                ssh.stop();
            }
        } catch (IOException e) {
            // closing anyway
        }
        sftp = null;
        session = null;
        ssh = null;
    }

    /**
     * Transfers are always binary over SFTP.
     */
    public void setBinary() {
    }

    public String getDir() {
        return dir;
    }

    public void setDir(String path) throws SftpException {
        final String target = getRealPath(path);
        if (!isDirectory(target)) {
            throw new SftpException("no directory " + path);
        }
        dir = target;
    }

    public void setDirUp() throws SftpException {
        setDir("..");
    }

    /**
     * @return the canonical absolute path of the path, relative ones taken from the current
     *         directory
     */
    public String getRealPath(String path) throws SftpException {
        try {
            return connected().canonicalPath(resolve(path));
        } catch (IOException e) {
            throw new SftpException(e.getMessage(), e);
        }
    }

    public boolean isValidPath(String path) throws SftpException {
        final SftpClient client = connected();
        try {
            client.stat(resolve(path));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean isDirectory(String path) throws SftpException {
        try {
            return connected().stat(resolve(path)).isDirectory();
        } catch (IOException e) {
            throw new SftpException(e.getMessage(), e);
        }
    }

    public long getFilesize(String path) throws SftpException {
        try {
            return connected().stat(resolve(path)).getSize();
        } catch (IOException e) {
            throw new SftpException(e.getMessage(), e);
        }
    }

    public void deleteFile(String path) throws SftpException {
        try {
            connected().remove(resolve(path));
        } catch (IOException e) {
            throw new SftpException(e.getMessage(), e);
        }
    }

    /**
     * Deletes the directory, with all it holds when recursive is true.
     */
    public void deleteDir(String path, boolean recursive) throws SftpException {
        final String target = resolve(path);
        try {
            if (recursive) {
                for (Iterator it = connected().readDir(target).iterator(); it.hasNext();) {
                    final SftpClient.DirEntry entry = (SftpClient.DirEntry) it.next();
                    final String name = entry.getFilename();
                    if (name.equals(".") || name.equals("..")) {
                        continue;
                    }
                    if (entry.getAttributes().isDirectory()) {
                        deleteDir(target + "/" + name, true);
                    } else {
                        sftp.remove(target + "/" + name);
                    }
                }
            }
            connected().rmdir(target);
        } catch (IOException e) {
            throw new SftpException(e.getMessage(), e);
        }
    }

    /**
     * Creates the directory and every missing directory above it.
     */
    public void makeDirRecursive(String path) throws SftpException {
        final String target = resolve(path);
        final String[] parts = target.split("/");
        String current = target.startsWith("/") ? "" : ".";
        try {
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].length() == 0) {
                    continue;
                }
                current = current + "/" + parts[i];
                if (!isValidPath(current)) {
                    connected().mkdir(current);
                }
            }
        } catch (IOException e) {
            throw new SftpException(e.getMessage(), e);
        }
    }

    public void renameFile(String from, String to) throws SftpException {
        try {
            connected().rename(resolve(from), resolve(to));
        } catch (IOException e) {
            throw new SftpException(e.getMessage(), e);
        }
    }

    public void upload(InputStream in, String path) throws SftpException {
        try {
            final OutputStream out = connected().write(resolve(path));
            try {
                in.transferTo(out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new SftpException(e.getMessage(), e);
        }
    }

    /**
     * @return the file's content from the offset on
     */
    public InputStream getInputStream(String path, long offset) throws SftpException {
        try {
            final InputStream in = connected().read(resolve(path));
            in.skip(offset);
            return in;
        } catch (IOException e) {
            throw new SftpException(e.getMessage(), e);
        }
    }

    /**
     * @return a stream that writes the file from the offset on, or appends to it
     */
    public OutputStream getOutputStream(String path, long offset, boolean append) throws SftpException {
        try {
            if (append) {
                return connected().write(resolve(path), SftpClient.OpenMode.Write, SftpClient.OpenMode.Create, SftpClient.OpenMode.Append);
            }
            return connected().write(resolve(path));
        } catch (IOException e) {
            throw new SftpException(e.getMessage(), e);
        }
    }

    public Enumeration getDirListing() throws SftpException {
        return getDirListing(dir);
    }

    /**
     * @return the SftpFile entries of the directory the path names, or of the file itself
     */
    public Enumeration getDirListing(String path) throws SftpException {
        final String target = getRealPath(path);
        final List files = new ArrayList();
        try {
            final SftpClient.Attributes attributes = connected().stat(target);
            if (!attributes.isDirectory()) {
                final String name = target.substring(target.lastIndexOf('/') + 1);
                files.add(makeFile(target, name, attributes));
                return Collections.enumeration(files);
            }
            for (Iterator it = sftp.readDir(target).iterator(); it.hasNext();) {
                final SftpClient.DirEntry entry = (SftpClient.DirEntry) it.next();
                final String name = entry.getFilename();
                if (name.equals(".") || name.equals("..")) {
                    continue;
                }
                files.add(makeFile(target.endsWith("/") ? target + name : target + "/" + name, name, entry.getAttributes()));
            }
        } catch (IOException e) {
            throw new SftpException(e.getMessage(), e);
        }
        return Collections.enumeration(files);
    }

    private static SftpFile makeFile(String path, String name, SftpClient.Attributes attributes) {
        final long modified = attributes.getModifyTime() == null ? -1 : attributes.getModifyTime().toMillis() / 1000;
        return new SftpFile(path, name, attributes.isDirectory(), attributes.getSize(), modified,
                permission(attributes.getPermissions()));
    }

    private static String permission(int bits) {
        final String letters = "rwxrwxrwx";
        final StringBuffer text = new StringBuffer();
        for (int i = 0; i < 9; i++) {
            text.append((bits & (0400 >> i)) != 0 ? letters.charAt(i) : '-');
        }
        return text.toString();
    }

    private final String resolve(String path) {
        if (path == null || path.length() == 0) {
            return dir;
        }
        if (path.startsWith("/") || dir == null) {
            return path;
        }
        return dir.endsWith("/") ? dir + path : dir + "/" + path;
    }

    private final SftpClient connected() throws SftpException {
        if (sftp == null) {
            throw new SftpException("not connected");
        }
        return sftp;
    }

    private final void debug(String message) {
        if (debug && debugStream != null) {
            debugStream.println(message);
        }
    }
}
