/*
 * Wraps a MessageIterator so that each of its calls runs under a stored subject. Each call logs in
 * with that subject, forwards to the delegate, then logs out in a finally block, even when the
 * delegate throws. MessageAdministratorSecured creates these wrappers around the iterators
 * returned by its review methods.
 */
package prisato.messaging;

import flux.EngineException;
import flux.messaging.Message;
import flux.messaging.MessageIterator;

import prisato.EngineImpl;
import prisato.security.WrappedSubject;

import java.rmi.RemoteException;

/**
 * A secured version of a 'MessageIterator' object.
 */

public class MessageIteratorSecured implements MessageIterator {

	private MessageIterator delegatee;
	private EngineImpl engine;
	private WrappedSubject wrappedSubject;

	public void remove() throws EngineException, RemoteException {
		// If the login throws, the delegate is not called and no logout follows.
		engine.remoteLogin(wrappedSubject);
		try {
			delegatee.remove();
		} finally {
			engine.logout();
		}
	}

	public Message next() throws EngineException, RemoteException {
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

	/**
	 * Closing also runs under the stored subject, like every other call.
	 */
	public void close() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			delegatee.close();
		} finally {
			engine.logout();
		}
	}

	public MessageIteratorSecured(EngineImpl engine, WrappedSubject wrappedSubject, MessageIterator delegatee) {
		this.delegatee = delegatee;
		this.engine = engine;
		this.wrappedSubject = wrappedSubject;
	}

}
