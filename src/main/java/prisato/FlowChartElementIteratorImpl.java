/*
 * Walks a database result set of flow chart element keys, turning each row into a FlowChartElement
 * by passing the key in column 1 to a GetFCElementByPk command. The inherited genericNext reaches
 * getNext, which wraps the key in a NextHandler and hands it to this iterator's
 * DifferentThreadStrategy, a MessageThread, through handleRequest. Closing the iterator closes the
 * superclass resources and then interrupts that thread.
 */
package prisato;

import flux.EngineException;
import flux.FlowChartElement;
import flux.FlowChartElementIterator;

import prisato.enginecommands.GetFCElementByPk;
import prisato.logging.messages.ClientMessages;
import prisato.rmi.MessageThread;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.security.auth.Subject;

/** Iterates over a list of FlowChartElements
 */
public class FlowChartElementIteratorImpl extends ResultSetIterator implements FlowChartElementIterator {

	/**
	 * Created along with the iterator, and its constructor starts its thread, so every iterator
	 * starts one thread, which closePrivately interrupts.
	 */
	private final GetNextStrategy strategy = new DifferentThreadStrategy();
	
	public interface GetNextStrategy {
		public Object getNext(Master master, long lastPk) throws EngineException;
		public void close();
	}
	
	public FlowChartElementIteratorImpl(Master master, Connection con, ResultSet rs) throws SQLException {
		super(master, con, rs);
	}

	public FlowChartElement next() throws EngineException, RemoteException {
		return (FlowChartElement)genericNext();
	}

	protected void closePrivately() throws SQLException {
		super.closePrivately();
		strategy.close();
	}

	protected Object getNext() throws SQLException, RemoteException, EngineException {
		return strategy.getNext(master, rs.getLong(1));
	}
	
	public static class DifferentThreadStrategy extends MessageThread implements GetNextStrategy {
		public void close() {
			interrupt();
		}
		
		public Object getNext(Master master, long lastPk) throws EngineException {
			try {
				NextHandler handler = new NextHandler(master, lastPk, true);
				// The FlowChartElement class is loaded once and cached in a static field.
				return this.handleRequest(
					handler,
					flowChartElementClass != null ? flowChartElementClass : (flowChartElementClass = loadClass("flux.FlowChartElement")));
			} catch (RemoteException e) {
				// Remote failures are rewrapped because getNext may only throw EngineException.
				throw new EngineException(e);
			}
		}

		public DifferentThreadStrategy() {
			this.start();
		}
	}
	
	private static class NextHandler implements MessageThread.Handler {
		private Master master;
		private long pk;
		private Subject subjectToRunAs;
		public Object doit() throws EngineException {
			boolean needToLogout = false;
			// No subject means none was captured, so the command runs under the thread's current
			// login and no logout follows.
			if (subjectToRunAs != null) {
				master.getEngine().login(subjectToRunAs);
				needToLogout = true;
			}
			try {
				GetFCElementByPk get = new GetFCElementByPk(master, pk);
				get.runWithSecurityChecks();
				return get.getCommandResult();
			}
			finally {
				if (needToLogout) {
					master.getEngine().logout();
				}
			}
		}
		public NextHandler(Master master, long pk, boolean differentThread) {
			this.master = master;
			this.pk = pk;
			// The subject is captured on the constructing thread, and only when security is
			// enabled and the handler is for another thread; if getSubject fails it stays null.
			if (master.getConfiguration().getSecurityEnabled() && differentThread) {
				try {
					this.subjectToRunAs = master.getEngine().getSubject();
				} catch (EngineException e) {
					// run without a subject
				}
			}
		}
	}	
	protected String getInterfaceName() {
		return (flowChartElementIteratorClass != null ? flowChartElementIteratorClass : (flowChartElementIteratorClass = loadClass("flux.FlowChartElementIterator"))).getName();
	}
	
	protected String getMessageForValidNext() {
		return ClientMessages.fcElementGetNext();
	}

	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// Turns a missing class into an unchecked error.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}	
	private static Class flowChartElementIteratorClass;
	private static Class flowChartElementClass;
}
