package flux;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
    This interface represents a subset of
    the Java Security API modified to support
    connecting to the engine with a username
    and password.
*/

public interface RemoteSecurity extends Securable, Remote
{
    /**
        Determines whether the session with the given
        identity is logged in.
        @param identity The identity reference.
        @return <CODE>true</CODE> if logged in
        otherwise false.
    */
    public boolean isLoggedIn(String identity)
        throws RemoteException;

    /**
        Logs into the engine.
        @param user The login user name.
        @param password The login password.
        @return the logged in engine.
    */
    public Engine login(String user, String password)
        throws EngineException, RemoteException;

    /**
        Logs out of the engine.
        @param identity the login session identity.
    */
    public void logout(String identity) throws EngineException, RemoteException;
}
