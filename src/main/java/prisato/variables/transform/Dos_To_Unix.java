package prisato.variables.transform;

import flux.FlowContext;
import flux.logging.Level;
import flux.transform.DosToUnixTransform;

import prisato.logging.AbstractLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Dos to Unix transform copies from the src to the target files, eliminating
 * from the target file all instances of the DOS line separator, carriage return
 * linefeed, or CR-LF, writes instead just the unix linefeed, or LF character.
 */
public class Dos_To_Unix extends TransformImpl implements DosToUnixTransform {

    public String toString() {
        return "Dos to Unix Transform";
    }

    /**
     * Copies src to target byte by byte, dropping each CR that comes right before an LF; every
     * other byte, a lone CR included, is written unchanged.
     */
    public void copy(FlowContext context, final String src,
        final String target) throws Exception {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(new FileInputStream(src));
            out = new BufferedOutputStream(new FileOutputStream(target));
            int previous;
            int current = in.read();
            // An empty source returns early, so the target is created but left with zero bytes.
            if (current == -1) {
                return;
            }
            // Each byte is written one step late so a CR can be held back until the next byte
            // shows whether it starts a CR-LF pair.
            previous = current;
            // Example: bytes "a\r\nb" produce "a\nb", while "a\rb" is copied as is.
            while ((current = in.read()) != -1) {
                if ((current == '\n') && (previous == '\r')) {
                    // Skip the \r that precedes this \n.
                } else {
                    out.write(previous);
                }
                previous = current;
            }
            // Flushes the held-back last byte; a CR at end of file is kept because no LF follows
            // it.
            out.write(previous);
        } finally {
            // Output is closed before input; a close failure is only logged as a warning, so copy
            // does not throw for it.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ioe) {
                    ((AbstractLogger) context.getLogger()).log(Level.WARNING, ioe,
                        context.getFlowChart().getName(), null);
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioe) {
                    ((AbstractLogger) context.getLogger()).log(Level.WARNING, ioe,
                        context.getFlowChart().getName(), null);
                }
            }
        }
    }
}
