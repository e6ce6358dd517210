/*
 * Exposes a repository iterator whose operations all run on a message thread it gets from
 * AbstractRemoteThreaded. The constructor sends an Init handler to that thread, which gets the
 * real iterator from the administrator for the namespace and element types. Later calls to next,
 * hasNext and close wrap the stored iterator in a Next, HasNext or Close handler and pass it to
 * the same thread. Close must be the last call: it may interrupt the thread and hands this object
 * to RmiUnexporter.
 */
package prisato.repository;

import flux.EngineException;
import flux.repository.RepositoryAdministrator;
import flux.repository.RepositoryElement;
import flux.repository.RepositoryIterator;

import prisato.rmi.AbstractRemoteThreaded;
import prisato.rmi.MessageThread;
import prisato.rmi.RmiUnexporter;

import java.rmi.RemoteException;
import java.util.Set;

public class RepositoryIteratorThreaded extends AbstractRemoteThreaded implements RepositoryIterator {
    
    private RepositoryIterator iterator;
    		
	public RepositoryIteratorThreaded(
		int rmiPort,
		MessageThread ts,
        RepositoryAdministrator admin,
        String namespace,
        Set elementTypes
    ) throws EngineException, RemoteException {
        super(rmiPort, ts);
		// The Class passed with the handler is looked up on first use and then cached in a static
		// field, so later constructions skip Class.forName.
		iterator = (RepositoryIterator)thread.handleRequest(
            					new Init(admin, namespace, elementTypes), 
            					repositoryIteratorClass != null ? repositoryIteratorClass :
            					(repositoryIteratorClass = classForName("flux.repository.RepositoryIterator")));
		
	}
    
    /**
     * This nested class is static, so it holds no reference to an outer object. It carries the
     * constructor arguments onto the message thread, where doit calls admin.get.
     */
    private static class Init implements MessageThread.Handler {
        
        private RepositoryAdministrator admin;
        private final String namespace;
        private Set elementTypes;
        
        public Object doit() 
            throws EngineException,
                   RemoteException 
        {
            return admin.get(namespace, elementTypes);
        }

        public Init(RepositoryAdministrator admin, String namespace, Set elementTypes) {
            super();
            this.admin = admin;
            this.namespace = namespace;
            this.elementTypes = elementTypes;
        }
        
    }
    
    /**
     * Next, HasNext and Close each take the iterator when they are created and call it only inside
     * doit, on the message thread.
     */
    private class Next implements MessageThread.Handler {
    
        private RepositoryIterator iterator;
        
        public Object doit() 
            throws EngineException, RemoteException 
        {
            return iterator.next();
        }
        Next(RepositoryIterator iterator) {
            this.iterator = iterator;
        }
    }
    
    private class HasNext implements MessageThread.Handler {
        private RepositoryIterator iterator;
        public Object doit() throws EngineException, RemoteException {
            // The result is boxed because doit returns Object; hasNext reads it back through
            // handleRequestForBoolean.
            return new Boolean(iterator.hasNext());
        }
        HasNext(RepositoryIterator iterator) {
            this.iterator = iterator;
        }
    }
    
    private class Close implements MessageThread.Handler {
        private RepositoryIterator iterator;
        public Object doit() throws EngineException, RemoteException {
            iterator.close();
            return null;
        }
        Close(RepositoryIterator iterator) {
            this.iterator = iterator;
        }
    }
    
    public flux.repository.RepositoryElement next() throws EngineException, java.rmi.RemoteException {
        return (flux.repository.RepositoryElement)thread.handleRequest(
                new Next(iterator),
                repositoryElementClass != null ? repositoryElementClass : 
                    (repositoryElementClass = classForName("flux.repository.RepositoryElement")));
    }
    
    public boolean hasNext() throws EngineException, java.rmi.RemoteException {
        return thread.handleRequestForBoolean(new HasNext(iterator));
    }
    
    public void close() throws EngineException, java.rmi.RemoteException {
        // The delegate is closed on the message thread first. The thread is interrupted only when
        // the inherited startedThread flag is set. RmiUnexporter is then built with this object.
        thread.handleRequest(new Close(iterator), null);
        if (startedThread) {
            thread.interrupt();
        }
        new RmiUnexporter(this);
    }
    
    /**
     * A missing class becomes NoClassDefFoundError, which is unchecked, so callers can use this
     * inline in field and argument expressions without a throws clause.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (java.lang.ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    private static Class repositoryIteratorClass;
    private static Class repositoryElementClass;
}
