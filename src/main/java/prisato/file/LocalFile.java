package prisato.file;

import flux.file.FileActionException;

import prisato.dev.file.HostFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file or directory on the local host: a java.io.File that is a HostFile.
 */
public class LocalFile extends File implements HostFile {

    public LocalFile(String path) {
        super(path);
    }

    public LocalFile(File file) {
        // Only the path is taken, so a relative file stays relative.
        super(file.getPath());
    }

    public LocalFile(LocalFile parent, String name) {
        super(parent, name);
    }

    /**
     * java.io.File lets this throw only an IOException and HostFile only a FileActionException,
     * so a path that can't be made canonical gives the absolute file.
     */
    public LocalFile getCanonicalFile() {
        try {
            return new LocalFile(super.getCanonicalFile());
        } catch (IOException e) {
            // The absolute file keeps any "." and ".." parts, so "a/../b" becomes the working
            // directory followed by "a/../b".
            return new LocalFile(getAbsoluteFile());
        }
    }

    public LocalFile getParentFile() {
        final String parent = getParent();
        // A bare name such as "x", or a root, has no parent and gives null.
        return parent == null ? null : new LocalFile(parent);
    }

    /**
     * @return the root of the file system this file is on, such as "/" or "C:\"
     */
    public HostFile getRootFile() {
        // The path is made absolute first, so a relative "a/b" climbs to the real root rather than
        // stopping at "a".
        File root = getAbsoluteFile();
        while (root.getParentFile() != null) {
            root = root.getParentFile();
        }
        return new LocalFile(root);
    }

    public LocalFile[] listFiles() {
        final File[] files = super.listFiles();
        // java.io.File gives null when this is not a directory or the listing fails. That null is
        // passed on, while an empty directory gives an empty array.
        if (files == null) {
            return null;
        }
        final LocalFile[] result = new LocalFile[files.length];
        for (int i = 0; i < files.length; i++) {
            result[i] = new LocalFile(files[i]);
        }
        return result;
    }

    /**
     * java.io.File lets this throw only an IOException and HostFile only a FileActionException,
     * so a file that can't be created gives false.
     */
    public boolean createNewFile() {
        try {
            return super.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    public boolean rename(HostFile targetFile) {
        // Only the target's path is used, read as a local path. A failed rename returns false and
        // throws nothing.
        return renameTo(new File(targetFile.getPath()));
    }

    public InputStream getInputStream() throws FileActionException {
        try {
            // A missing file, a directory or an unreadable file makes FileInputStream throw. The
            // error is wrapped with the other two arguments null.
            return new BufferedInputStream(new FileInputStream(this));
        } catch (IOException e) {
            throw new FileActionException(e, null, null);
        }
    }

    public OutputStream getOutputStream() throws FileActionException {
        try {
            // FileOutputStream creates the file or truncates an existing one. A missing parent
            // directory makes it throw.
            return new BufferedOutputStream(new FileOutputStream(this));
        } catch (IOException e) {
            throw new FileActionException(e, null, null);
        }
    }
}
