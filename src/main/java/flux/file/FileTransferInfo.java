package flux.file;

/** 
 * This interface contains status on an active FTP transfer.
 */
public interface FileTransferInfo {

    /**
     * Byte counts are long, so transfers over two gigabytes stay representable.
     */
    public long bytesPerSecond();

    public String getAbsoluteFilename();

    public String getDestinationHost();

    public String getFilename();

    public String getSourceHost();

    public long getTotalBytes();

    public long getTransferredBytes();
}
