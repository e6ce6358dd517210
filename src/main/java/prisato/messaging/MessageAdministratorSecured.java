/*
 * Wraps a MessageAdministrator so that each call runs under one stored subject. Every method logs
 * in to the engine with that subject, passes the call with its arguments unchanged to the
 * delegate, and logs out in a finally block. The two review methods wrap the returned iterator in
 * a MessageIteratorSecured with the same engine and subject. That wrapping is needed because this
 * call's logout has already run by the time the caller walks the iterator.
 */
package prisato.messaging;

import flux.EngineException;
import flux.messaging.Message;
import flux.messaging.MessageAdministrator;
import flux.messaging.MessageDefinition;
import flux.messaging.MessageIterator;
import flux.messaging.MessageState;

import prisato.EngineImpl;
import prisato.security.WrappedSubject;

import java.rmi.RemoteException;

/**
 * A secured version of a 'MessageAdministrator' object.
 */

public class MessageAdministratorSecured implements MessageAdministrator {

	/**
	 * Target of every forwarded call; set only by the constructor.
	 */
	private MessageAdministrator delegatee;
	/**
	 * Engine whose remoteLogin and logout bracket each call; it is also handed to each iterator
	 * wrapper returned by review.
	 */
	private EngineImpl engine;
	/**
	 * Subject used for every login made by this wrapper and by the iterators it returns.
	 */
	private WrappedSubject wrappedSubject;

	public long size(String queue) throws EngineException, RemoteException {
		// The login sits outside the try, so if it throws, logout is not called and the delegate
		// is never reached.
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.size(queue);
		} finally {
			// Runs whether the delegate returns or throws, so a failed call does not leave the
			// subject logged in.
			engine.logout();
		}
	}

	public long size(String queue, MessageState state, String messageSelector)
			throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.size(queue, state, messageSelector);
		} finally {
			engine.logout();
		}
	}

	public long remove(String queue, String selector)
			throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.remove(queue, selector);
		} finally {
			engine.logout();
		}
	}

	public boolean remove(Message msg)
			throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.remove(msg);
		} finally {
			engine.logout();
		}
	}

	public long clear() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.clear();
		} finally {
			engine.logout();
		}
	}

	public long clear(String queue) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.clear(queue);
		} finally {
			engine.logout();
		}
	}

	public void publish(MessageDefinition defn, String queue)
			throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			delegatee.publish(defn, queue);
		} finally {
			engine.logout();
		}
	}

	public MessageIterator review(String queue, MessageState state,
			String selector) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return new MessageIteratorSecured(engine, wrappedSubject,
					delegatee.review(queue, state, selector));
		} finally {
			engine.logout();
		}
	}

	public MessageIterator review(String queue)
			throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return new MessageIteratorSecured(engine, wrappedSubject,
					delegatee.review(queue));
		} finally {
			engine.logout();
		}
	}

	/**
	 * All three arguments are stored as given, with no null checks.
	 */
	public MessageAdministratorSecured(EngineImpl engine, WrappedSubject wrappedSubject,
			MessageAdministrator delegatee) {
		this.delegatee = delegatee;
		this.engine = engine;
		this.wrappedSubject = wrappedSubject;
	}

}
