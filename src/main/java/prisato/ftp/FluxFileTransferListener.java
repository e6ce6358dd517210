package prisato.ftp;

import prisato.Master;
import prisato.file.CachedFileTransferMonitor;
import prisato.file.FluxFileTransferEvent;

import java.util.Date;

/**
 * Keeps one FileTransferInfoImpl per listener and updates it in place on every progress event. The
 * same object is put into the cache again each time.
 */
public class FluxFileTransferListener {
    private FileTransferInfoImpl transferInfo = new FileTransferInfoImpl();
    private Master master;
    private long readPk;
    private long currentTime = 0;
    private long previousTime = 0;

    /**
     * Getter for property readPk.
     *
     * @return Value of property readPk.
     */
    public long getReadPk() {
        return readPk;
    }

    /**
     * Setter for property readPk.
     *
     * @param readPk New value of property readPk.
     */
    public void setReadPk(long readPk) {
        this.readPk = readPk;
    }

    /**
     * Does nothing if the master has no monitor. The cache key is readPk.
     */
    private final void updateFileTransferMonitorCache() {
        CachedFileTransferMonitor cachedFileTransferMonitor = master.
                getFileTransferMonitor();
        if (cachedFileTransferMonitor != null){
            cachedFileTransferMonitor.putFileTransferInfoIntoCache(
                    new Long(readPk), transferInfo);
        }
    }

    /**
     * Updates the transfer info from the event and publishes it to the
     * file transfer monitor cache. The rate assumes 8 KB per progress event.
     */
    public void progress(FluxFileTransferEvent event) {
        if (event != null) {
            // The first event sets the start time, so its rate is 0 unless the clock has already
            // ticked.
            if (previousTime == 0){
                previousTime = new Date().getTime();
            }
            transferInfo.setAbsoluteFilename(event.getAbsoluteFilePath());
            // A null path in an event throws NullPointerException here.
            String filename = event.getAbsoluteFilePath();
            // Keeps the text after the last '/', for example "/a/b.txt" gives "b.txt". Backslash
            // paths are left whole.
            filename = filename.substring(filename.lastIndexOf("/") + 1,
                    filename.length());
            transferInfo.setFileName(filename);
            transferInfo.setSourceHost(event.getSrcHostName());
            transferInfo.setDestinationHost(event.getDestHostName());
            transferInfo.setTransferredBytes(event.getTotalBytesTransfered());
            transferInfo.setTotalBytes(event.getFileSize());
            transferInfo.setMode("N/A");
            currentTime = new Date().getTime();
            long divisor = currentTime - previousTime;
            if (divisor > 0) {
                // Assumes 8192 bytes per event, whatever bytesRead was. With 4 ms between events,
                // 8192*1000/4 gives 2048000. The rate therefore reflects the event interval, not the bytes
                // actually read.
                transferInfo.setBytesPerSecond(8192L * 1000 / divisor);
            } else {
                transferInfo.setBytesPerSecond(0);
            }
            // The clock is read again rather than reusing currentTime, so the time spent setting
            // fields is left out of the next interval.
            previousTime = new Date().getTime();
            updateFileTransferMonitorCache();
        }
    }

    public FluxFileTransferListener(Master master) {
        this.master = master;
    }

    public FluxFileTransferListener(Master master, long readPk){
        this.master = master;
        this.readPk = readPk;
    }
}
