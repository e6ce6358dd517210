/*
 * An abstract output stream that forwards every write, flush and close unchanged to the stream it
 * wraps. It does no counting or progress reporting.
 */
package prisato.file.streaming.output;

import java.io.IOException;
import java.io.OutputStream;

public abstract class FluxOutputStream extends OutputStream {
    /**
     * Private, so subclasses reach the wrapped stream only through these overrides and super
     * calls.
     */
    private OutputStream jOutput;

    public void write(int b) throws IOException {
        jOutput.write(b);
    }

    public void close() throws IOException {
        jOutput.close();
    }

    public void flush() throws IOException {
        jOutput.flush();
    }

    public void write(byte[] bytes) throws IOException {
        jOutput.write(bytes);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        jOutput.write(b, off, len);
    }

    protected FluxOutputStream(OutputStream jOutput) {
        this.jOutput = jOutput;
    }
}
