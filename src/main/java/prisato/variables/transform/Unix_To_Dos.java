/*
 * Copies a file from src to target byte by byte and writes a carriage return before every
 * linefeed, so LF line breaks become CR-LF. Streams are opened inside the try, so both are closed
 * even if the copy fails part way.
 */
package prisato.variables.transform;

import flux.FlowContext;
import flux.logging.Level;
import flux.transform.UnixToDosTransform;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Converts from a unix line break, or LF, to a dos line break, or CR-LF,
 * when copying files from src to target.
 */
public class Unix_To_Dos extends TransformImpl implements UnixToDosTransform {

    public String toString() {
        return "Unix to Dos Transform";
    }

    public void copy(FlowContext context, final String src,
        final String target) throws Exception {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(new FileInputStream(src));
            out = new BufferedOutputStream(new FileOutputStream(target));
            int current;
            while ((current = in.read()) != -1) {
                // Example: input bytes 'a','\n','b' are written as 'a','\r','\n','b'; all other
                // bytes pass through unchanged.
                if (current == '\n') {
                    out.write('\r');
                }
                out.write(current);
            }
        } finally {
            // Output is closed before input. A close failure is logged as a warning rather than
            // thrown, so the second stream still gets closed and any exception from the copy is
            // not replaced.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ioe) {
                    context.getLogger().log(Level.WARNING, ioe);
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioe) {
                    context.getLogger().log(Level.WARNING, ioe);
                }
            }
        }
    }
}
