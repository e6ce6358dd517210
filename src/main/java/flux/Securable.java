package flux;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
    This interface is implemented by anything
    that represents a secure engine connection.
*/

public interface Securable extends Remote
{
    /**
        Returns true if this is secured, otherwise false.
    */
    public boolean isSecured() throws RemoteException;
}
