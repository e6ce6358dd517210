/*
 * A thread that forwards text written to its PrintStream to the Flux logger at fine level. The FTP
 * library writes into a byte buffer through that stream. The loop waits on the buffer's monitor,
 * takes a snapshot and logs only the bytes past the last logged position. The buffer is never
 * cleared, so that position always grows. interrupt or destroy sets finished, ending the loop,
 * after which the buffer is closed.
 */
package prisato.ftp;

import flux.logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public class FtpDebugLogger extends Thread {
    Logger fluxLogger;
    /**
     * Starts at 8192 bytes and grows as needed, holding all debug output for the thread's
     * lifetime.
     */
    private ByteArrayOutputStream out = new ByteArrayOutputStream(8192);
    private PrintStream ftpDebugStream;
    private boolean finished = false;

    public void run() {
        byte[] commands;
        int index = 0;
        while (!finished) {
            commands = waitForData();
            // Example: a first snapshot of 30 bytes logs bytes 0 to 29 and sets index to 30. A
            // later 50-byte snapshot logs only bytes 30 to 49. Bytes become text in the platform
            // default charset.
            if (commands != null && commands.length != 0) {
                if (index < commands.length) {
                    fluxLogger.fine(new String(commands, index,
                            commands.length - index));
                }
                index = commands.length;
            }
        }
        try {
            fluxLogger.fine("Closing debug logger output stream...`");
            out.close();
            fluxLogger.fine("Debug logger output stream successfully " +
                    "closed.");
        } catch (IOException e) {
            fluxLogger.warning("Unable to close output stream on " +
                    getName() + ".");
            fluxLogger.warning(e.getMessage());
        }
    }

    private final byte[] waitForData() {
        try {
            synchronized (out) {
                // Blocks until something notifies on the buffer or the thread is interrupted.
                // Writes through the PrintStream alone do not wake it.
                out.wait();
            }
        } catch (InterruptedException e) {
            // Woken by interrupt; return whatever has been buffered
        }
        return out.toByteArray();
    }

    /**
     * Getter for property ftpDebugStream.
     * @return Value of property ftpDebugStream.
     */
    public PrintStream getFtpDebugStream() {
        return ftpDebugStream;
    }

    public void interrupt() {
        // The flag is set before waking the thread, so the loop sees finished after logging its
        // final snapshot and exits.
        finished = true;
        super.interrupt();
    }

    /**
     * Marks the logger finished; Thread.destroy, which never stopped a thread, is gone from the
     * JDK, so there is nothing further to call.
     */
    public void destroy() {
        finished = true;
    }

    public boolean isFinished(){
        return finished;
    }

    public FtpDebugLogger(Logger fluxLogger) {
        // The PrintStream writes straight into the buffer the run loop reads. connectAndLogin
        // later replaces the thread name set here.
        ftpDebugStream = new PrintStream(out);
        this.fluxLogger = fluxLogger;
        setName("FtpDebugLogger");
    }
}
