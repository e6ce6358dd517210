/*
 * A remote iterator over BusinessProcessElement results from the administrator's finders; hasNext
 * and next walk the results, and close ends the iteration.
 */
package flux.bpm;

import flux.EngineException;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface BusinessProcessIterator extends Remote {
    void close() throws EngineException, RemoteException;
    boolean hasNext() throws EngineException, RemoteException;
    BusinessProcessElement next() throws EngineException, RemoteException;
}
