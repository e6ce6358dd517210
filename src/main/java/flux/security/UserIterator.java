package flux.security;

import flux.EngineException;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * UserIterator<br><br>
 *
 * @see         SecurityAdministrator
 * @see         User
 */

public interface UserIterator extends Remote {

       /**
        * May throw RemoteException on any call, since the iterator is a Remote object.
        */
       boolean hasNext() throws EngineException, RemoteException;
       User    next() throws EngineException, RemoteException;

}

// end of interface
