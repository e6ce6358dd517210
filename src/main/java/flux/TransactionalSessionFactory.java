package flux;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
    Makes {@link TransactionalSession} objects.
*/
public interface TransactionalSessionFactory extends Remote
{
    /**
        Makes a new session whose calls run in one transaction
        until it is committed or rolled back.
        @return a new {@link TransactionalSession}.
    */
    public TransactionalSession makeJ2seSession() throws EngineException, RemoteException;
}
