package com.dratetro.workgroup.diagnostics.remotelogging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Setup for remote logging.  Use this class to install the remote logging capabilities
 * and register the service and to get configuration related with the remote
 * logging.
 */

public class RemoteLoggingSetup {

    /**
     * Exception thrown in case of failure to install remote logging handling.
     */
    @SuppressWarnings("serial")
    public static class InstallException extends Exception {
        /**
         * Creates an instance.
         *
         * @param strMessage the message
         * @param cause the underlying cause of the error
         */
        public InstallException(final String strMessage, final Throwable cause) {
            super(strMessage, cause);
        }
    }

    /** The shared instance. */
    private static final RemoteLoggingSetup INSTANCE = new RemoteLoggingSetup();

    /** The handler that is installed. */
    private RemoteLoggingHandler m_handler;

    /** The logging level to apply to the handler, or {@code null} to keep the configured one. */
    private Level m_level = null;

    /**
     * Creates an instance.
     */
    private RemoteLoggingSetup() {
        // No-op
    }

    /**
     * @return the RemoteLoggingSetup instance
     */
    public static RemoteLoggingSetup getInstance() {
        return INSTANCE;
    }

    /**
     * Installs remote logging.  Can be called safely repeatedly without side-effects.
     *
     * @throws InstallException if a configuration or registration error occurs
     */
    public synchronized void install() throws InstallException {
        if (m_handler == null) {
            // Create the new handler; forward any initialization failure
            try {
                // On failure m_handler stays null, so install can be retried.
                m_handler = new RemoteLoggingHandler();
            } catch (RemoteLoggingHandler.InitializationException e) {
                throw new InstallException("Remote logging install failed", e);
            }

            if (m_level != null) {
                // A level given to setLevel before installation overrides the ".level" property
                // read by the handler constructor.
                m_handler.setLevel(m_level);
            }

            // Add root handler
            Logger.getLogger("").addHandler(m_handler);
        }
    }

    /**
     * Sets the logging level.
     *
     * @param level logging level
     * @return this
     */
    public synchronized RemoteLoggingSetup setLevel(final Level level) {
        // The level is stored even when nothing is installed yet, so install applies it later.
        this.m_level = level;

        if (m_handler != null) {
            m_handler.setLevel(m_level);
        }

        return this;
    }

    /**
     * Gets the logging level.
     *
     * @return the level of the installed handler, or {@code null} if not installed
     */
    public synchronized Level getLevel() {
        if (m_handler != null) {
            return m_handler.getLevel();
        }

        // Returns null before installation even if setLevel was called, since only the installed
        // handler's level is reported.
        return null;
    }

}
