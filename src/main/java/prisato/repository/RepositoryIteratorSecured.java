/*
 * Wraps another repository iterator so that each call runs under one stored subject. The next,
 * hasNext and close methods each log the engine in with that subject, forward the call to the
 * wrapped iterator, and log out in a finally block even when the call throws. The engine, subject
 * and wrapped iterator are fixed at construction.
 */
package prisato.repository;

import flux.EngineException;
import flux.repository.RepositoryElement;
import flux.repository.RepositoryIterator;

import prisato.EngineImpl;
import prisato.security.WrappedSubject;

import java.rmi.RemoteException;

public class RepositoryIteratorSecured
	implements RepositoryIterator {
	
	private RepositoryIterator delegatee;
	private EngineImpl engine;
	private WrappedSubject wrappedSubject;
	
	public RepositoryIteratorSecured(
		EngineImpl engine, 
		WrappedSubject wrappedSubject,
		RepositoryIterator delegatee) {

		this.delegatee = delegatee;
		this.engine = engine;
		this.wrappedSubject = wrappedSubject;
	}
	
	public RepositoryElement next() throws EngineException,RemoteException {
		// Login comes before the try, so a failed login skips logout; once login succeeds, logout
		// runs on every exit path, including when next throws.
		engine.remoteLogin(wrappedSubject);
		try { 
			return delegatee.next();
		} finally {
			engine.logout();
		}
	}

	public boolean hasNext() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try { 
			return delegatee.hasNext();
		} finally {
			engine.logout();
		}
	}

	
	public void close() throws EngineException,RemoteException {
		engine.remoteLogin(wrappedSubject);
		try { 
			delegatee.close();
		} finally {
			engine.logout();
		}
	}
}
