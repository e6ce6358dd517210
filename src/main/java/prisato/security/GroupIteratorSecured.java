/*
 * Wraps another GroupIterator so each call runs under the given subject. next and hasNext log the
 * subject in on the engine, forward the call to the wrapped iterator, and log out in a finally
 * block, so logout also happens when the wrapped call throws.
 */
package prisato.security;

import flux.EngineException;
import flux.security.Group;
import flux.security.GroupIterator;

import prisato.EngineImpl;

import java.rmi.RemoteException;

public class GroupIteratorSecured implements GroupIterator
{
    private GroupIterator delegatee;
    private EngineImpl engine;
    private WrappedSubject wrappedSubject;

    /**
     * Gets the next Group
     *
     * @return Group.
     * @throws EngineException
     * @throws RemoteException
     */
    public Group next()
            throws EngineException, RemoteException
    {
        // Login happens before the try, so a failed login skips the logout.
        engine.remoteLogin(wrappedSubject);
        try
        {
            return delegatee.next();
        }
        finally
        {
            engine.logout();
        }
    }

    public boolean hasNext()
            throws EngineException, RemoteException
    {
        engine.remoteLogin(wrappedSubject);
        try
        {
            return delegatee.hasNext();
        }
        finally
        {
            engine.logout();
        }
    }


    public GroupIteratorSecured(EngineImpl eng, WrappedSubject subject, GroupIterator deleg)
    {
        delegatee = deleg;
        engine = eng;
        wrappedSubject = subject;
    }


}
