package prisato.logging;

import prisato.logging.off.OffLogger;

/**
 * <code>ThreadLogger</code> keeps track of a threads use of a
 * <code>Logger</code>.
 */
public class ThreadLogger {
    private static ThreadLocal local = new ThreadLocal();

    public static void setLogger(Loggers logger) {
        local.set(logger);
    }

    public static Loggers getLogger() {
        // A thread that never set a logger gets one that discards output, so callers never see
        // null.
        if (local.get() == null) {
            setLogger(new Loggers(new OffLogger()));
        }
        return (Loggers) local.get();
    }
}
