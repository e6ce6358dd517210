/*
 * Stand-in for com.jscape.inet.sftp.Sftp of the JSCAPE Secure iNet Factory library, which can't
 * be had: only the members the project calls, handing the work to the SFTP channel of JSch
 * (com.github.mwiede:jsch). Server host keys are not checked.
 */
package com.jscape.inet.sftp;

import com.jscape.inet.ssh.util.SshParameters;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class Sftp {

    private static final int TIMEOUT = 30000;

    private final SshParameters parameters;
    private Session session;
    private ChannelSftp sftp;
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
            final JSch jsch = new JSch();
            if (parameters.getPrivateKeyFile() != null) {
                jsch.addIdentity(parameters.getPrivateKeyFile().getPath(), parameters.getPassPhrase());
            }
            session = jsch.getSession(parameters.getUsername(), parameters.getHostname(), parameters.getPort());
            if (parameters.getPassword() != null) {
                session.setPassword(parameters.getPassword());
            }
            session.setConfig("StrictHostKeyChecking", "no");
            session.connect(TIMEOUT);
            sftp = (ChannelSftp) session.openChannel("sftp");
            sftp.connect(TIMEOUT);
            debug("connected to " + parameters.getHostname() + ":" + parameters.getPort() + ", directory " + sftp.pwd());
        } catch (Exception e) {
            disconnect();
            throw new SftpException("could not connect to " + parameters.getHostname() + ":" + parameters.getPort() + ": " + e.getMessage(), e);
        }
    }

    public boolean isConnected() {
        return sftp != null && sftp.isConnected();
    }

    public void disconnect() {
        if (sftp != null) {
            sftp.disconnect();
        }
        if (session != null) {
            session.disconnect();
        }
        sftp = null;
        session = null;
    }

    /**
     * Transfers are always binary over SFTP.
     */
    public void setBinary() {
    }

    public String getDir() {
        try {
            return sftp == null ? null : sftp.pwd();
        } catch (com.jcraft.jsch.SftpException e) {
            return null;
        }
    }

    public void setDir(String path) throws SftpException {
        try {
            connected().cd(path);
        } catch (com.jcraft.jsch.SftpException e) {
            throw new SftpException(e.getMessage(), e);
        }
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
            return connected().realpath(path);
        } catch (com.jcraft.jsch.SftpException e) {
            throw new SftpException(e.getMessage(), e);
        }
    }

    public boolean isValidPath(String path) throws SftpException {
        final ChannelSftp channel = connected();
        try {
            channel.stat(path);
            return true;
        } catch (com.jcraft.jsch.SftpException e) {
            return false;
        }
    }

    public boolean isDirectory(String path) throws SftpException {
        return stat(path).isDir();
    }

    public long getFilesize(String path) throws SftpException {
        return stat(path).getSize();
    }

    public void deleteFile(String path) throws SftpException {
        try {
            connected().rm(path);
        } catch (com.jcraft.jsch.SftpException e) {
            throw new SftpException(e.getMessage(), e);
        }
    }

    /**
     * Deletes the directory, with all it holds when recursive is true.
     */
    public void deleteDir(String path, boolean recursive) throws SftpException {
        try {
            if (recursive) {
                final Vector entries = connected().ls(path);
                for (Iterator it = entries.iterator(); it.hasNext();) {
                    final ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) it.next();
                    final String name = entry.getFilename();
                    if (name.equals(".") || name.equals("..")) {
                        continue;
                    }
                    if (entry.getAttrs().isDir()) {
                        deleteDir(path + "/" + name, true);
                    } else {
                        sftp.rm(path + "/" + name);
                    }
                }
            }
            connected().rmdir(path);
        } catch (com.jcraft.jsch.SftpException e) {
            throw new SftpException(e.getMessage(), e);
        }
    }

    /**
     * Creates the directory and every missing directory above it.
     */
    public void makeDirRecursive(String path) throws SftpException {
        final String[] parts = path.split("/");
        String current = path.startsWith("/") ? "" : ".";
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
        } catch (com.jcraft.jsch.SftpException e) {
            throw new SftpException(e.getMessage(), e);
        }
    }

    public void renameFile(String from, String to) throws SftpException {
        try {
            connected().rename(from, to);
        } catch (com.jcraft.jsch.SftpException e) {
            throw new SftpException(e.getMessage(), e);
        }
    }

    public void upload(InputStream in, String path) throws SftpException {
        try {
            connected().put(in, path);
        } catch (com.jcraft.jsch.SftpException e) {
            throw new SftpException(e.getMessage(), e);
        }
    }

    /**
     * @return the file's content from the offset on
     */
    public InputStream getInputStream(String path, long offset) throws SftpException {
        try {
            return connected().get(path, null, offset);
        } catch (com.jcraft.jsch.SftpException e) {
            throw new SftpException(e.getMessage(), e);
        }
    }

    /**
     * @return a stream that writes the file from the offset on, or appends to it
     */
    public OutputStream getOutputStream(String path, long offset, boolean append) throws SftpException {
        try {
            if (append) {
                return connected().put(path, ChannelSftp.APPEND);
            }
            return connected().put(path, null, ChannelSftp.OVERWRITE, offset);
        } catch (com.jcraft.jsch.SftpException e) {
            throw new SftpException(e.getMessage(), e);
        }
    }

    public Enumeration getDirListing() throws SftpException {
        return getDirListing(".");
    }

    /**
     * @return the SftpFile entries of the directory the path names, or of the file itself
     */
    public Enumeration getDirListing(String path) throws SftpException {
        final String target = getRealPath(path);
        final List files = new ArrayList();
        final SftpATTRS attributes = stat(target);
        if (!attributes.isDir()) {
            files.add(makeFile(target, target.substring(target.lastIndexOf('/') + 1), attributes));
            return Collections.enumeration(files);
        }
        try {
            for (Iterator it = connected().ls(target).iterator(); it.hasNext();) {
                final ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) it.next();
                final String name = entry.getFilename();
                if (name.equals(".") || name.equals("..")) {
                    continue;
                }
                files.add(makeFile(target.endsWith("/") ? target + name : target + "/" + name, name, entry.getAttrs()));
            }
        } catch (com.jcraft.jsch.SftpException e) {
            throw new SftpException(e.getMessage(), e);
        }
        return Collections.enumeration(files);
    }

    private static SftpFile makeFile(String path, String name, SftpATTRS attributes) {
        final String permissions = attributes.getPermissionsString();
        return new SftpFile(path, name, attributes.isDir(), attributes.getSize(), attributes.getMTime(),
                permissions.length() > 9 ? permissions.substring(permissions.length() - 9) : permissions);
    }

    private final SftpATTRS stat(String path) throws SftpException {
        try {
            return connected().stat(path);
        } catch (com.jcraft.jsch.SftpException e) {
            throw new SftpException(e.getMessage(), e);
        }
    }

    private final ChannelSftp connected() throws SftpException {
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
