/*
 * Stand-in for com.jscape.inet.ftp.FtpFile of the JSCAPE Secure iNet Factory library, which can't
 * be had: only what the project calls. One entry of a directory listing, with the date and time as
 * the listing shows them ("MMM dd" and "HH:mm", or "MMM dd yyyy" and "HH:mm" for other years).
 */
package com.jscape.inet.ftp;

public class FtpFile {

    private String filename;
    private boolean directory;
    private String filesize = "0";
    private String date = "";
    private String time = "";
    private String permission = "";

    public FtpFile(String filename) {
        this.filename = filename;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public boolean isDirectory() {
        return directory;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    public long getFilesize() {
        try {
            return Long.parseLong(filesize);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setFilesize(String filesize) {
        this.filesize = filesize;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * @return the permissions as a listing shows them, such as "rw-r--r--"
     */
    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }
}
