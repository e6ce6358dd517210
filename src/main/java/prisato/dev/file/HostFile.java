package prisato.dev.file;

import flux.file.FileActionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file or directory on a host, the way java.io.File is one on the local file system.
 */
public interface HostFile {

    public boolean createNewFile() throws FileActionException;

    public boolean delete() throws FileActionException;

    public boolean exists() throws FileActionException;

    public String getAbsolutePath() throws FileActionException;

    public HostFile getCanonicalFile() throws FileActionException;

    /**
     * Unlike the other host calls this declares IOException, not FileActionException, so callers
     * using both forms need to catch both kinds.
     */
    public String getCanonicalPath() throws IOException;

    /**
     * getName, getParent, getPath and isAbsolute declare no checked exception, so they cannot
     * report a host failure that way.
     */
    public String getName();

    public String getParent();

    /**
     * Unlike getParent, this declares FileActionException, so getting the parent as a file can
     * fail where reading the parent path cannot.
     */
    public HostFile getParentFile() throws FileActionException;

    public String getPath();

    /**
     * @return the root directory of the host this file is on
     */
    public HostFile getRootFile() throws FileActionException;

    public boolean isAbsolute();

    public boolean isDirectory() throws FileActionException;

    public boolean isFile() throws FileActionException;

    public long lastModified() throws FileActionException;

    public long length() throws FileActionException;

    public HostFile[] listFiles() throws FileActionException;

    public boolean mkdir() throws FileActionException;

    public boolean mkdirs() throws FileActionException;

    /**
     * Renames this file to the target file on the same host.
     */
    public boolean rename(HostFile targetFile) throws FileActionException;

    public boolean setLastModified(long time) throws FileActionException;

    public InputStream getInputStream() throws FileActionException;

    public OutputStream getOutputStream() throws FileActionException;
}
