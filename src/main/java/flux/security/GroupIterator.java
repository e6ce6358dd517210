package flux.security;

import flux.EngineException;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * GroupIterator<br><br>
 *
 * @see         SecurityAdministrator
 * @see         Group
 */

public interface GroupIterator extends Remote {

       /**
        * Each call may cross RMI, so it can fail with RemoteException as well as EngineException.
        */
       boolean hasNext() throws EngineException, RemoteException;
       Group next() throws EngineException, RemoteException;

}

// end of interface
