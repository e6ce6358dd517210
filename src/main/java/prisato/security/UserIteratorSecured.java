/*
 * Wraps a UserIterator so that each call runs under a stored WrappedSubject. It logs that subject
 * into the engine, delegates the call, then logs out.
 */
package prisato.security;

import flux.EngineException;
import flux.security.User;
import flux.security.UserIterator;

import prisato.EngineImpl;

import java.rmi.RemoteException;

public class UserIteratorSecured implements UserIterator {
	
	private UserIterator delegatee;
	private EngineImpl engine;
	private WrappedSubject wrappedSubject;
	
	/**
	 * Logging out in finally clears the engine's per-thread identity even when the delegate
	 * throws, so the next remoteLogin on this thread does not fail as already logged in.
	 */
	public User next() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try  {
			return delegatee.next();
		}
		finally {
			engine.logout();
		}
	}
	
	public boolean hasNext() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.hasNext();
		}
		finally {
			engine.logout();
		}
	}
	
	public UserIteratorSecured(EngineImpl anEngine, 
				WrappedSubject aWrappedSubject, 
				UserIterator aDelegatee) {
		delegatee = aDelegatee;
		engine = anEngine;
		wrappedSubject = aWrappedSubject;
	}

}
