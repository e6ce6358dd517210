/*
 * Walks a database result set of flow chart keys, turning each row into a FlowChart by passing the
 * key in column 1 to a GetByPk command. The caller picks how each fetch runs through the
 * GetNextStrategy given to the constructor. SameThreadStrategy runs a NextHandler directly, while
 * DifferentThreadStrategy starts a MessageThread and hands the handler to its handleRequest.
 * Closing the iterator closes the superclass resources and then closes the strategy.
 */
package prisato;

import flux.EngineException;
import flux.FlowChart;
import flux.FlowChartIterator;

import prisato.enginecommands.GetByPk;
import prisato.logging.messages.ClientMessages;
import prisato.rmi.MessageThread;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.security.auth.Subject;

/**
 * Iterates over a list of flow charts.
 */
public class FlowChartResultImpl extends ResultSetIterator implements FlowChartIterator {
	private final GetNextStrategy strategy;

	public interface GetNextStrategy {
		public Object getNext(Master master, long lastPk) throws EngineException;
		
		public void close();
	}

	public static class SameThreadStrategy implements GetNextStrategy {

		/**
		 * Nothing to release, since this strategy starts no thread.
		 */
		public void close() {

		}
		public Object getNext(Master master, long lastPk) throws EngineException {
			// Built with differentThread false, so no subject is captured and the command runs
			// under the caller's current login.
			return new NextHandler(master, lastPk, false).doit();
		}
	}

	public static class DifferentThreadStrategy extends MessageThread implements GetNextStrategy {

		public void close() {
			// Interrupts the thread started in the constructor.
			this.interrupt();
		}

		public Object getNext(Master master, long lastPk) throws EngineException {
			try {
				NextHandler handler = new NextHandler(master, lastPk, true);
				// The FlowChart class is loaded once and cached in a static field.
				return this.handleRequest(handler, flowChartClass != null
						? flowChartClass
						: (flowChartClass = loadClass("flux.FlowChart")));
			} catch (RemoteException e) {
				throw new EngineException(e);
			}
		}

		public DifferentThreadStrategy() {
			this.start();
		}
	}

	public FlowChartResultImpl(Master master, Connection con, ResultSet rs, GetNextStrategy strat) throws SQLException {
		super(master, con, rs);
		this.strategy = strat;
	}

	public FlowChart next() throws EngineException, RemoteException {
		return (FlowChart) genericNext();
	}

	protected void closePrivately() throws SQLException {
		super.closePrivately();
		strategy.close();
	}

	protected Object getNext() throws RemoteException, EngineException, SQLException {
		return strategy.getNext(master, rs.getLong(1));
	}

	private static class NextHandler implements MessageThread.Handler {
		public NextHandler(Master m, long pk, boolean differentThread) {
			this.master = m;
			this.pk = pk;
			// The subject is captured on the constructing thread when security is enabled and the
			// handler will run elsewhere. If getSubject fails it stays null, and doit runs without
			// logging in.
			if (master.getConfiguration().getSecurityEnabled() && differentThread) {
				try {
					this.subjectToRunAs = master.getEngine().getSubject();
				} catch (EngineException e) {
					// run without a subject
				}
			}

		}

		public Object doit() throws EngineException {
			boolean needToLogoff = false;
			if (subjectToRunAs != null) {
				master.getEngine().login(subjectToRunAs);
				needToLogoff = true;
			}
			try {
				GetByPk get = new GetByPk(master, pk);
				get.runWithSecurityChecks();
				return get.getCommandResult();
			} finally {
				// Logout is paired only with a login done in this call, so a handler without a
				// subject never logs the current session out.
				if (needToLogoff) {
					master.getEngine().logout();
				}
			}

		}

		private Subject subjectToRunAs;
		private Master master;
		private long pk;
	}

	protected String getMessageForValidNext() {
		return ClientMessages.fcrGetNext();
	}

	protected String getInterfaceName() {
		return (flowChartIteratorClass != null
				? flowChartIteratorClass
				: (flowChartIteratorClass = loadClass("flux.FlowChartIterator"))).getName();
	}

	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	private static Class flowChartIteratorClass;
	private static Class flowChartClass;

}
