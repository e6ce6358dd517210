package flux;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
    This interface is used to access a list of
    {@link ActionHistory} entries returned by the engine.
    Close it when done.
*/
public interface ActionHistoryIterator extends Remote
{
    /**
        Closes this iterator and releases its resources.
    */
    public void close() throws EngineException, RemoteException;

    /**
        Returns whether there is another entry.
    */
    public boolean hasNext() throws EngineException, RemoteException;

    /**
        Returns the next entry.
    */
    public ActionHistory next() throws EngineException, RemoteException;
}
