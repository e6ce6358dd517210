package flux.audittrail;

import flux.EngineException;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A remote iterator over audit trail transactions. Its methods may throw
 * <code>java.rmi.RemoteException</code>.
 */
public interface AuditTrailIterator extends Remote {
    /**
     * Returns true if there is another element in the iteration.
     * 
     * @return true if there is another element in the iteration.
     * @throws EngineException
     * @throws RemoteException
     */
    boolean hasNext() throws EngineException, RemoteException;

    /**
     * Returns the next element in the iteration.
     * 
     * @return the next element in the iteration.
     * @throws EngineException
     * @throws RemoteException
     */
    AuditTrailTransaction next() throws EngineException, RemoteException;
}
