/*
 * Runs each PublisherAdministrator call under one given security subject. Each method logs the
 * subject into the engine, forwards the call to the wrapped administrator, and logs out in a
 * finally block, so the delegate runs while the subject is logged in. Because logout sits in the
 * finally, it runs even when the delegate throws. Every method repeats this same three-step
 * pattern, so any new interface method needs the same wrapper.
 */
package prisato.messaging;

import flux.EngineException;
import flux.messaging.Publisher;
import flux.messaging.PublisherAdministrator;
import flux.messaging.PublisherIterator;

import prisato.EngineImpl;
import prisato.security.WrappedSubject;

import java.rmi.RemoteException;
import java.util.SortedSet;

public class PublisherAdministratorSecured implements PublisherAdministrator{
	
	public void put(Publisher publisher) throws EngineException, RemoteException {
		// Login happens before the try, so if login itself throws, logout is not called.
		engine.remoteLogin(wrappedSubject);
		try {
			delegatee.put(publisher);
		}
		finally {
			// Logout runs even when the delegate throws; its exception still propagates after
			// that.
			engine.logout();
		}
	}

	public Publisher get(String publisherName) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.get(publisherName);
		}
		finally {
			engine.logout();
		}
	}

	public int size() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.size();
		}
		finally {
			engine.logout();
		}
	}

	public Publisher remove(String publisherName) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.remove(publisherName);
		}
		finally {
			engine.logout();
		}
	}

	public int clear() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.clear();
		}
		finally {
			engine.logout();
		}
	}

	public void resume(String publisherName) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			delegatee.resume(publisherName);
		}
		finally {
			engine.logout();
		}
	}

	public void rename(String oldPublisherName, String newPublisherName)
			throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			delegatee.rename(oldPublisherName, newPublisherName);
		}
		finally {
			engine.logout();
		}
	}

	public PublisherIterator getAsPublisherIterator() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.getAsPublisherIterator();
		}
		finally {
			engine.logout();
		}
	}

	public SortedSet getAsSortedSet() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {	
			return delegatee.getAsSortedSet();
		}
		finally {
			engine.logout();
		}
	}

	public boolean isPaused(String publisherName) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {	
			return delegatee.isPaused(publisherName);
		}
		finally {
			engine.logout();
		}
	}

	public Publisher makePublisher() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.makePublisher();
		}
		finally {
			engine.logout();
		}
	}

	public void pause(String publisherName) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			delegatee.pause(publisherName);
		}
		finally {
			engine.logout();
		}
	}

	/**
	 * The engine does the login and logout, the subject is what gets logged in, and the delegatee
	 * does the actual work.
	 */
	public PublisherAdministratorSecured(
			EngineImpl engine, 
			WrappedSubject wrappedSubject, 
			PublisherAdministrator delegatee) {
        this.delegatee = delegatee;
        this.engine = engine;
        this.wrappedSubject = wrappedSubject;
	}

	/**
	 * Set once in the constructor and never reassigned.
	 */
	private PublisherAdministrator delegatee;
    private EngineImpl engine;
    private WrappedSubject wrappedSubject;
	
}
