package com.dratetro.workgroup.diagnostics.remotelogging;

import com.dratetro.workgroup.diagnostics.logging.AvidLogManager;
import com.dratetro.workgroup.remoting.IServiceRegistrant;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import net.jini.config.ConfigurationException;

/**
 * A log handler that relays log entries to the remote logging service.
 */
public class RemoteLoggingHandler extends Handler {
    /**
     * Exception thrown in case of failure to initialize the remote logging.
     */
    @SuppressWarnings("serial")
    static class InitializationException extends RuntimeException {
        /**
         * Creates an instance.
         *
         * @param strMessage the message
         * @param cause the underlying cause of the error
         */
        public InitializationException(final String strMessage, final Throwable cause) {
            super(strMessage, cause);
        }
    }

    /** Default encoding. */
    public static final String DEFAULT_ENCODING = "UTF-16";

    /**
     * Creates an instance.
     */
    public RemoteLoggingHandler() {
        String strClassName = RemoteLoggingHandler.class.getName();

        // Read our configuration properties.
        setLevel(AvidLogManager.getLevelProperty(strClassName + ".level", Level.ALL));
        setFilter(AvidLogManager.getFilterProperty(strClassName + ".filter", null));
        try {
            // An unknown encoding name makes setEncoding throw. The fallback of null selects the
            // platform default encoding, so the handler is never left unconstructed over a bad
            // encoding property.
            setEncoding(AvidLogManager.getStringProperty(strClassName + ".encoding", DEFAULT_ENCODING));
        } catch (Exception e) {
            // Fall back to the default platform encoding
            try {
                setEncoding(null);
            } catch (Exception ignore) {
                // Ignore
            }
        }

        // Register this handler with the remote logging service
        try {
            // The first handler creates and registers the shared service. The checked
            // configuration and registration failures are wrapped in the unchecked
            // InitializationException, which RemoteLoggingSetup.install turns into an
            // InstallException.
            RemoteLoggingServiceImpl.addHandler(this);
        } catch (ConfigurationException e) {
            throw new InitializationException("Remote logging service could not be initialized", e);
        } catch (IServiceRegistrant.RegistrationException e) {
            throw new InitializationException("Remote logging service could not be initialized", e);
        }
    }

    /*
     * @see Handler#close()
     */
    @Override
    public void close() {
        // Only detaches this handler. Listener writers stay open because other handlers may still
        // publish.
        RemoteLoggingServiceImpl.removeHandler(this);
    }

    /*
     * @see Handler#flush()
     */
    @Override
    public void flush() {
        // No-op
    }

    /*
     * @see Handler#publish(LogRecord)
     */
    @Override
    public void publish(final LogRecord record) {
        // isLoggable applies this handler's level and filter. Formatting is done once by the
        // service, not per handler.
        if (isLoggable(record)) {
            RemoteLoggingServiceImpl.publish(record);
        }
    }

    /*
     * @see Handler#setFormatter(Formatter)
     */
    @Override
    public void setFormatter(final Formatter newFormatter) {
        // No-op: the service formats records with its own formatter
    }
}
