package com.dratetro.workgroup.diagnostics.remotelogging;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.logging.Level;

/**
 * Outlines the interface by which a client can change the runtime configuration of a service that
 * supports remote logging.
 */
public interface IRemoteLoggingConfiguration extends Remote {
    /**
     * Gets the logging level currently used to override the level for all the loggers that match a
     * specific set of wild-cards. See the {@code "AvidLogManager.override"} and
     * {@code "AvidLogManager.level"} properties.
     *
     * @return a {@code Level} instance, or {@code null} if no override has been set
     * @throws RemoteException if there is a remote communication failure
     */
    Level getOverrideLoggingLevel() throws RemoteException;

    /**
     * Sets the override logging level of the logs for which levels are currently configured using
     * the {@code "AvidLogManager.override"} and {@code "AvidLogManager.level"} properties.
     *
     * If set to {@code null}, the override level is cleared. If not {@code null}, this level
     * replaces the set level of each logger matching the wild-cards specified in
     * {@code "AvidLogManager.override"}.
     *
     * @param levelOverride the logging level to use, or {@code null} to clear the override
     * @throws RemoteException if there is a remote communication failure
     */
    void setOverrideLoggingLevel(Level levelOverride) throws RemoteException;
}
