/*
 * Wraps another input stream and passes every call through to it. Each read that returns data adds
 * to a running byte total and sends a fresh progress event to a FluxFileTransferListener built
 * from the flow context. Each event is a snapshot of the file path, file size, bytes returned by
 * that call, the running total and the two host names. skip, mark and reset go straight to the
 * wrapped stream and leave the total alone. So skipped bytes are never counted, and bytes read
 * again after a reset are counted a second time.
 */
package prisato.file.streaming.input;

import flux.FlowContext;

import prisato.FlowContextImpl;
import prisato.file.FluxFileTransferEvent;
import prisato.file.FluxFileTransferEventImpl;
import prisato.ftp.FluxFileTransferListener;

import java.io.IOException;
import java.io.InputStream;

public abstract class FluxInputStream extends InputStream {

    /**
     * The wrapped stream. Every method here delegates to it, and subclasses reach it directly.
     */
    protected InputStream jInput;
    protected String absoluteFilePath;
    /**
     * Stays 0 when the two-argument constructor is used, so events then report a size of 0.
     */
    protected long fileSize;
    protected FluxFileTransferListener listener;
    /**
     * Running sum of bytes returned by reads since construction, kept as a long. Example: a
     * 10-byte file read with a 4-byte array returns 4, 4, 2 and then -1, so the total goes 4, 8,
     * 10; the -1 sends no event.
     */
    protected long totalTransferedBytes;
    protected String srcHostName;
    protected String destHostName;

    public int read() throws IOException {
        int read = jInput.read();
        if (listener != null && read != -1) {
            // A single byte was read; the return value is the byte itself, not a count
            totalTransferedBytes = totalTransferedBytes + 1;
            listener.progress(buildTransferEvent(1));
        }
        return read;
    }

    public int available() throws IOException {
        return jInput.available();
    }

    public void close() throws IOException {
        jInput.close();
    }

    public synchronized void reset() throws IOException {
        jInput.reset();
    }

    public boolean markSupported() {
        return jInput.markSupported();
    }

    public synchronized void mark(int readlimit) {
        jInput.mark(readlimit);
    }

    public long skip(long n) throws IOException {
        return jInput.skip(n);
    }

    public int read(byte[] bytes) throws IOException {
        int read = jInput.read(bytes);
        if (listener != null && read != -1) {
            // A zero-length array makes the read return 0, which still sends an event with
            // bytesRead 0.
            totalTransferedBytes = totalTransferedBytes + read;
            listener.progress(buildTransferEvent(read));
        }
        return read;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int read = jInput.read(b, off, len);
        if (listener != null && read != -1) {
            totalTransferedBytes = totalTransferedBytes + read;
            listener.progress(buildTransferEvent(read));
        }
        return read;
    }

    /**
     * Builds a new event on each call, so the listener never sees later changes to these fields.
     * Host names are null unless the setters were called.
     */
    private final FluxFileTransferEvent buildTransferEvent(int bytesRead) {
        FluxFileTransferEventImpl event = new FluxFileTransferEventImpl();
        event.setAbsoluteFilePath(absoluteFilePath);
        event.setBytesRead(bytesRead);
        event.setFileSize(fileSize);
        event.setTotalBytesTransfered(totalTransferedBytes);
        event.setSrcHostName(srcHostName);
        event.setDestHostName(destHostName);
        return event;
    }

    /**
     * Getter for property srcHostName.
     *
     * @return Value of property srcHostName.
     */
    public String getSrcHostName() {
        return srcHostName;
    }

    /**
     * Setter for property srcHostName.
     *
     * @param srcHostName New value of property srcHostName.
     */
    public void setSrcHostName(String srcHostName) {
        this.srcHostName = srcHostName;
    }

    /**
     * Getter for property destHostName.
     *
     * @return Value of property destHostName.
     */
    public String getDestHostName() {
        return destHostName;
    }

    /**
     * Setter for property destHostName.
     *
     * @param destHostName New value of property destHostName.
     */
    public void setDestHostName(String destHostName) {
        this.destHostName = destHostName;
    }


    /**
     * The flow context must be a FlowContextImpl, or the cast throws ClassCastException. The
     * listener is keyed on the master and the ready key of the executor's assigned entry. The path
     * stays null with this constructor.
     */
    protected FluxInputStream(InputStream stream, FlowContext flowContext) {
        this.jInput = stream;
        listener = new FluxFileTransferListener(
                ((FlowContextImpl) flowContext).getMaster(),
                ((FlowContextImpl) flowContext).
                        getFlowChartExecutor().getAssigned().getReadyPk()
                );
    }

    /**
     * Runs the listener setup first and then records the path and size that every later event
     * carries.
     */
    protected FluxInputStream(InputStream jInput, String absoluteFilePath,
                              long fileSize, FlowContext flowContext) {
        this(jInput, flowContext);
        this.absoluteFilePath = absoluteFilePath;
        this.fileSize = fileSize;
    }
}
