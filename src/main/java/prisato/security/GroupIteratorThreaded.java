/*
 * Runs a GroupIterator's calls on a MessageThread instead of the caller's thread. Each constructor
 * sends a handler to that thread, which asks the SecurityAdministrator for groups and returns the
 * iterator to keep. next and hasNext wrap that same iterator in small handler objects and pass
 * them to the thread, so every access to the iterator goes through the message thread. The Class
 * objects given to handleRequest are looked up by name on first use and cached in static fields.
 */
package prisato.security;

import flux.EngineException;
import flux.security.Group;
import flux.security.GroupIterator;
import flux.security.SecurityAdministrator;

import prisato.rmi.AbstractRemoteThreaded;
import prisato.rmi.MessageThread;

import java.rmi.RemoteException;

public class GroupIteratorThreaded extends AbstractRemoteThreaded implements GroupIterator
{

    private GroupIterator iterator;

    public Group next() throws EngineException, RemoteException
    {
        // The Group class object is passed with the handler and is looked up only on the first
        // call. A failed lookup surfaces as NoClassDefFoundError from classForName.
        return (Group) thread.handleRequest(new Next(iterator), groupClass != null ? groupClass : (groupClass = classForName("flux.security.Group")));
    }

    private class Next implements MessageThread.Handler
    {
        private GroupIterator iterator;

        public Object doit() throws EngineException, RemoteException
        {
            return iterator.next();
        }

        Next(GroupIterator iterator)
        {
            this.iterator = iterator;
        }
    }

    public boolean hasNext() throws EngineException, RemoteException
    {
        // HasNext.doit must return an Object, so it boxes the result in a Boolean, and
        // handleRequestForBoolean returns it as a primitive boolean.
        return thread.handleRequestForBoolean(new HasNext(iterator));
    }

    private class HasNext implements MessageThread.Handler
    {
        private GroupIterator iterator;

        /**
         * Runs on the message thread, not the caller's thread.
         */
        public Object doit() throws EngineException, RemoteException
        {
            return new Boolean(iterator.hasNext());
        }

        HasNext(GroupIterator iterator)
        {
            this.iterator = iterator;
        }
    }

    public GroupIteratorThreaded(int port, MessageThread messageThread, SecurityAdministrator secAdmin,
                                 String pattern)
            throws EngineException, RemoteException
    {
        super(port, messageThread);
        // The iterator is created on the message thread, limited to the groups the pattern matches.
        this.iterator = (GroupIterator) thread.handleRequest(new InitByPattern(secAdmin, pattern), groupIteratorClass != null ? groupIteratorClass : (groupIteratorClass = classForName("flux.security.GroupIterator")));

    }


    public GroupIteratorThreaded(int port, MessageThread messageThread, SecurityAdministrator secAdmin)
            throws EngineException, RemoteException
    {
        super(port, messageThread);
        // Same as above, but the iterator is not limited by a pattern.
        this.iterator = (GroupIterator) thread.handleRequest(new InitAll(secAdmin), groupIteratorClass != null ? groupIteratorClass : (groupIteratorClass = classForName("flux.security.GroupIterator")));

    }

    private static class InitByPattern implements MessageThread.Handler
    {
        private SecurityAdministrator secAdmin;

        private final String pattern;

        public Object doit() throws EngineException, RemoteException
        {
            return secAdmin.getGroups(pattern);
        }

        public InitByPattern(SecurityAdministrator secAdmin, String pattern)
        {
            this.secAdmin = secAdmin;
            this.pattern = pattern;
        }
    }

    private static class InitAll implements MessageThread.Handler
    {
        private SecurityAdministrator secAdmin;

        public Object doit() throws EngineException, RemoteException
        {
            return secAdmin.getGroups();
        }

        public InitAll(SecurityAdministrator secAdmin)
        {
            this.secAdmin = secAdmin;
        }
    }

    /**
     * Turns ClassNotFoundException into the unchecked NoClassDefFoundError, so the lazy lookups in
     * next and in the constructors need no checked exception handling.
     */
    static Class classForName(String cn)
    {
        try
        {
            return Class.forName(cn);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Both fields stay null until the first call that needs them; after that, the cached Class is
     * reused.
     */
    private static Class groupIteratorClass;
    private static Class groupClass;

}
