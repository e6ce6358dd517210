/*
 * A serializable record of one transfer's state: file names, hosts, mode, byte counts and rate.
 * Every string starts as "" and every number as 0. Getters therefore return those defaults until a
 * setter runs, and null only if a setter was given null.
 */
package prisato.ftp;

import flux.file.FileTransferInfo;

import java.io.Serializable;

public class FileTransferInfoImpl implements FileTransferInfo, Serializable {
    private String absoluteFilename = "";
    private String fileName = "";
    private long bytesPerSecond = 0;
    private long transferredBytes = 0;
    private long totalBytes = 0;
    private String mode = "";
    private String sourceHost = "";
    private String destinationHost = "";

    /**
     * Breaks the getter naming pattern: the rate is read through bytesPerSecond(), not a
     * get-prefixed method.
     */
    public long bytesPerSecond() {
        return bytesPerSecond;
    }

    public String getAbsoluteFilename() {
        return absoluteFilename;
    }

    public void setAbsoluteFilename(String absoluteFilename) {
        this.absoluteFilename = absoluteFilename;
    }

    /**
     * The short name is set separately from the absolute name, and nothing here derives one from
     * the other.
     */
    public void setFileName(String fileName){
        this.fileName = fileName;
    }

    public void setBytesPerSecond(long bytesPerSecond) {
        this.bytesPerSecond = bytesPerSecond;
    }

    public long getTransferredBytes() {
        return transferredBytes;
    }

    public void setTransferredBytes(long transferredBytes) {
        this.transferredBytes = transferredBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getSourceHost() {
        return sourceHost;
    }

    public void setSourceHost(String sourceHost) {
        this.sourceHost = sourceHost;
    }

    public String getDestinationHost() {
        return destinationHost;
    }

    /**
     * Returns the value stored by setFileName; note the getter spells it getFilename.
     */
    public String getFilename(){
        return fileName;
    }


    public void setDestinationHost(String destinationHost) {
        this.destinationHost = destinationHost;
    }
}
