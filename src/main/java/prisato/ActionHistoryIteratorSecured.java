package prisato;

import flux.ActionHistory;
import flux.ActionHistoryIterator;
import flux.EngineException;

import prisato.security.WrappedSubject;

import java.rmi.RemoteException;

/**
 * Wraps another action-history iterator so that each call runs inside a remote login for the
 * stored subject. The logout sits in a finally block, so the login is closed even when the wrapped
 * iterator throws.
 */
public class ActionHistoryIteratorSecured implements ActionHistoryIterator {

	/**
	 * The wrapped iterator does the real work; this class only adds the login scope around it.
	 */
	private ActionHistoryIterator delegatee;
	private EngineImpl engine;
	private WrappedSubject wrappedSubject;

	public ActionHistory next() throws EngineException, RemoteException {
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

	public void close() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			delegatee.close();
		} finally {
			engine.logout();
		}
	}

	public ActionHistoryIteratorSecured(EngineImpl engine, WrappedSubject wrappedSubject,
			ActionHistoryIterator delegatee) {
		this.delegatee = delegatee;
		this.engine = engine;
		this.wrappedSubject = wrappedSubject;
	}
}
