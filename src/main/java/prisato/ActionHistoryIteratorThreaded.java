package prisato;

import flux.ActionHistory;
import flux.ActionHistoryIterator;
import flux.EngineException;
import flux.NonStreamable;

import prisato.rmi.AbstractRemoteThreaded;
import prisato.rmi.MessageThread;
import prisato.rmi.RmiUnexporter;

import java.rmi.RemoteException;
import java.util.Date;

/**
 * Exposes an action-history iterator remotely and sends every call on the real iterator through a
 * message thread. Each operation is wrapped in a small Handler whose doit method does the work, is
 * passed to thread.handleRequest, and the result is returned. The constructors obtain the
 * underlying iterator the same way, with one of three query handlers that call the admin object:
 * all history for an action, an action's history within a date range, or a flow chart's history
 * within a date range. close closes the iterator through the thread, interrupts the thread if
 * startedThread is set, and then builds an RmiUnexporter for this object.
 */
public class ActionHistoryIteratorThreaded extends AbstractRemoteThreaded implements ActionHistoryIterator {

	private ActionHistoryIterator iterator;

	/**
	 * Class objects are looked up on first use and cached; they go to handleRequest alongside the
	 * handler, and close passes null because its handler returns nothing.
	 */
	private static Class actionHistoryIteratorClass;
	private static Class actionHistoryClass;

	public void close() throws EngineException, RemoteException {
		// The close request is sent before any interrupt, and the interrupt happens only when the
		// superclass flag startedThread is set.
		thread.handleRequest(new Close(iterator), null);
		if (startedThread) {
			thread.interrupt();
		}
		new RmiUnexporter(this);
	}

	public boolean hasNext() throws EngineException, RemoteException {
		// handleRequestForBoolean is given the Boolean that HasNext.doit returns.
		return thread.handleRequestForBoolean(new HasNext(iterator));
	}

	public ActionHistory next() throws EngineException, RemoteException {
		return (ActionHistory) thread.handleRequest(new Next(iterator),
				(actionHistoryClass != null ? actionHistoryClass : (actionHistoryClass = classForName("flux.ActionHistory"))));
	}

	/**
	 * ClassNotFoundException is turned into the unchecked NoClassDefFoundError, so the lazy Class
	 * lookups need no throws clause.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	public ActionHistoryIteratorThreaded(int rmiPort, MessageThread thread, NonStreamable admin, String namespace,
			String actionName) throws EngineException, RemoteException {
		super(rmiPort, thread);

		// The query runs through the message thread, and its result, cast to
		// ActionHistoryIterator, becomes the iterator that every later call uses.
		iterator = (ActionHistoryIterator) this.thread.handleRequest(new GetActionHistory(admin, namespace, actionName),
				(actionHistoryIteratorClass != null ? actionHistoryIteratorClass
						: (actionHistoryIteratorClass = classForName("flux.ActionHistoryIterator"))));
	}

	public ActionHistoryIteratorThreaded(int rmiPort, MessageThread thread, NonStreamable admin, String namespace,
			String actionName, Date lowerBound, Date upperBound) throws EngineException, RemoteException {
		super(rmiPort, thread);

		iterator = (ActionHistoryIterator) this.thread.handleRequest(
				new GetActionHistoryBetween(admin, namespace, actionName, lowerBound, upperBound),
				(actionHistoryIteratorClass != null ? actionHistoryIteratorClass
						: (actionHistoryIteratorClass = classForName("flux.ActionHistoryIterator"))));
	}

	/**
	 * Takes a flow chart name and no action name; GetFlowChartActionHistoryBetween passes it as
	 * the first argument of the three-argument getActionHistory.
	 */
	public ActionHistoryIteratorThreaded(int rmiPort, MessageThread thread, NonStreamable admin, String flowChartName,
			Date lowerBound, Date upperBound) throws EngineException, RemoteException {
		super(rmiPort, thread);

		iterator = (ActionHistoryIterator) this.thread.handleRequest(
				new GetFlowChartActionHistoryBetween(admin, flowChartName, lowerBound, upperBound),
				(actionHistoryIteratorClass != null ? actionHistoryIteratorClass
						: (actionHistoryIteratorClass = classForName("flux.ActionHistoryIterator"))));
	}

	/**
	 * Captures the query arguments so that the query itself runs only when doit is called.
	 */
	private static class GetActionHistory implements MessageThread.Handler {

		private NonStreamable admin;
		private final String namespace;
		private final String actionName;

		public Object doit() throws EngineException, RemoteException {
			return admin.getActionHistory(namespace, actionName);
		}

		public GetActionHistory(NonStreamable admin, String namespace, String actionName) {
			this.admin = admin;
			this.namespace = namespace;
			this.actionName = actionName;
		}
	}

	private static class GetActionHistoryBetween implements MessageThread.Handler {

		private NonStreamable admin;
		private final String namespace;
		private final String actionName;
		private final Date lowerBound;
		private final Date upperBound;

		public Object doit() throws EngineException, RemoteException {
			return admin.getActionHistory(namespace, actionName, lowerBound, upperBound);
		}

		public GetActionHistoryBetween(NonStreamable admin, String namespace, String actionName, Date lowerBound, Date upperBound) {
			this.admin = admin;
			this.namespace = namespace;
			this.actionName = actionName;
			this.lowerBound = lowerBound;
			this.upperBound = upperBound;
		}
	}

	private static class GetFlowChartActionHistoryBetween implements MessageThread.Handler {

		private NonStreamable admin;
		private final String namespace;
		private final Date lowerBound;
		private final Date upperBound;

		public Object doit() throws EngineException, RemoteException {
			return admin.getActionHistory(namespace, lowerBound, upperBound);
		}

		public GetFlowChartActionHistoryBetween(NonStreamable admin, String namespace, Date lowerBound, Date upperBound) {
			this.admin = admin;
			this.namespace = namespace;
			this.lowerBound = lowerBound;
			this.upperBound = upperBound;
		}
	}

	/**
	 * Next, HasNext and Close each keep the iterator given at construction and use that copy
	 * instead of the outer field.
	 */
	private class Next implements MessageThread.Handler {
		private ActionHistoryIterator iterator;

		public Object doit() throws EngineException, RemoteException {
			return iterator.next();
		}

		Next(ActionHistoryIterator iterator) {
			this.iterator = iterator;
		}
	}

	private class HasNext implements MessageThread.Handler {
		private ActionHistoryIterator iterator;

		public Object doit() throws EngineException, RemoteException {
			// The boolean is boxed because doit must return an Object.
			return new Boolean(iterator.hasNext());
		}

		HasNext(ActionHistoryIterator iterator) {
			this.iterator = iterator;
		}
	}

	private class Close implements MessageThread.Handler {
		private ActionHistoryIterator iterator;

		public Object doit() throws EngineException, RemoteException {
			iterator.close();
			return null;
		}

		Close(ActionHistoryIterator iterator) {
			this.iterator = iterator;
		}
	}
}
