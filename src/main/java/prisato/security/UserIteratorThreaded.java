/*
 * Forwards a UserIterator's calls to a MessageThread, so the SecurityAdministrator and the
 * iterator it returns are only touched on that thread. Each operation is packaged as a
 * MessageThread.Handler whose doit runs there, and its result comes back through handleRequest. A
 * constructor first fetches the underlying iterator, either for all users or for a name pattern.
 * next and hasNext then forward to that iterator.
 */
package prisato.security;

import flux.EngineException;
import flux.security.SecurityAdministrator;
import flux.security.User;
import flux.security.UserIterator;

import prisato.rmi.AbstractRemoteThreaded;
import prisato.rmi.MessageThread;

import java.rmi.RemoteException;

public class UserIteratorThreaded extends AbstractRemoteThreaded implements UserIterator {
	
	private UserIterator iterator;
	/**
	 * Class objects are looked up once by name and cached in these fields for handleRequest to
	 * check result types against. Concurrent first calls may both look up the class, and each
	 * stores the same Class.
	 */
	private static Class userIteratorClass;
	private static Class userClass;
	
	
	
	/**
	 * Returns the next user in the iteration.
	 * 
	 * @return the next User
	 * @throws flux.EngineException if an error occurs
	 */
	public User next() throws EngineException, RemoteException {
		// The User class passed here is the type handleRequest is asked to return.
		return (User)thread.handleRequest(new Next(iterator), 
						  userClass != null ? userClass : (userClass = classForName("flux.security.User")));
	}
	
	/**
	 * Determines whether or not the next object is in the iteration.
	 * 
	 * @return <code>true</code> if the next object is in the iteration
	 *         or <code>false</code> if it is not
	 * @throws flux.EngineException if an error occurs
	 */
	public boolean hasNext() throws EngineException, RemoteException {
		return thread.handleRequestForBoolean(new HasNext(iterator));
	}
	
	/**
	 * A ClassNotFoundException becomes a NoClassDefFoundError, so a missing interface surfaces as
	 * an unchecked error instead of a declared exception.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	public UserIteratorThreaded(int rmiPort, 
								MessageThread thread, 
								SecurityAdministrator admin)
										throws EngineException, RemoteException {
		super(rmiPort, thread);
		// Runs admin.getUsers() on the message thread and keeps the resulting iterator for all
		// later next and hasNext calls.
		iterator = (UserIterator)this.thread.handleRequest(new InitAll(admin), (userIteratorClass != null ? userIteratorClass : (userIteratorClass = classForName("flux.security.UserIterator"))));
	}
	
	public UserIteratorThreaded(int rmiPort, 
								MessageThread thread, 
								SecurityAdministrator admin,
								String pattern)
									throws EngineException, RemoteException {
		super(rmiPort, thread);
		iterator = (UserIterator)this.thread.handleRequest(new InitByPattern(admin, pattern), (userIteratorClass != null ? userIteratorClass : (userIteratorClass = classForName("flux.security.UserIterator"))));
	}

	private static class InitAll implements MessageThread.Handler {
		
		private SecurityAdministrator admin;
		
		
		public Object doit() throws EngineException, RemoteException {
				return admin.getUsers();
		}
		
		public InitAll(SecurityAdministrator admin) {
			this.admin = admin;
		}
	}

	private static class InitByPattern implements MessageThread.Handler {
		
		private SecurityAdministrator admin;
		private final String pattern;
		
		public Object doit() throws EngineException, RemoteException {
				return admin.getUsers(pattern);
		}

		public InitByPattern(SecurityAdministrator admin, String pattern) {
			this.admin = admin;
			this.pattern = pattern;
		}
	}
	
	private class Next implements MessageThread.Handler {
		
		private UserIterator iterator;
		
		public Object doit() throws EngineException, RemoteException {
				return iterator.next();
		}

		Next(UserIterator iterator) {
			this.iterator = iterator;
		}
	}	
	
	private class HasNext implements MessageThread.Handler {
		
		private UserIterator iterator;
		
		public Object doit() throws EngineException, RemoteException {
				// doit must return an Object, so the boolean is boxed here and
				// handleRequestForBoolean hands back the primitive.
				return new Boolean(iterator.hasNext());
		}

		

		HasNext(UserIterator iterator) {
			this.iterator = iterator;
		}
	}	
}
