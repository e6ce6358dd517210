/*
 * Stand-in for com.jscape.inet.sftp.SftpFile of the JSCAPE Secure iNet Factory library, which
 * can't be had: only what the project calls. One entry of an SFTP directory listing.
 */
package com.jscape.inet.sftp;

public class SftpFile {

    private final String path;
    private final String filename;
    private final boolean directory;
    private final long filesize;
    private final long modificationTime;
    private final String permission;

    public SftpFile(String path, String filename, boolean directory, long filesize, long modificationTime, String permission) {
        this.path = path;
        this.filename = filename;
        this.directory = directory;
        this.filesize = filesize;
        this.modificationTime = modificationTime;
        this.permission = permission;
    }

    /**
     * @return the full path of the entry
     */
    public String getPath() {
        return path;
    }

    public String getFilename() {
        return filename;
    }

    public boolean isDirectory() {
        return directory;
    }

    public long getFilesize() {
        return filesize;
    }

    /**
     * @return the last-modified time in seconds since 1970
     * @throws SftpException when the server sent none
     */
    public long getModificationTime() throws SftpException {
        if (modificationTime <= 0) {
            throw new SftpException("no modification time for " + path);
        }
        return modificationTime;
    }

    /**
     * @return the permissions as a listing shows them, such as "rw-r--r--"
     */
    public String getPermission() {
        return permission;
    }
}
