package flux.logging;

import flux.EngineException;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * This interface iterates over the log entries produced by the
 * iterator returning a struct of the optional details about an
 * entry
 *
 * @see flux.logging.LogEntry
 */
public interface LogIterator extends Remote {
    /**
     * Each call may cross the network, so both can throw RemoteException.
     */
    boolean hasNext()
            throws EngineException, RemoteException;

    LogEntry next()
            throws EngineException, RemoteException;

}
