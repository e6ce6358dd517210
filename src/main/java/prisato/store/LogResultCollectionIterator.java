/*
 * Walks stored log entries one at a time while loading only a batch of primary keys at a time,
 * using the log's own primary key as the cursor. The constructor fetches the first batch through
 * GetNextNPks. getNext then refills the batch via hasNextPrivately whenever it runs dry and loads
 * one entry per key through NextLogEntry. The inner tasks share the outer fields: GetNextNPks
 * replaces it, NextLogEntry consumes one key from it, and lastLogPk, taken from each returned
 * entry, tells the strategy where the next batch begins.
 */
package prisato.store;

import flux.EngineException;
import flux.logging.LogEntry;
import flux.logging.LogIterator;
import flux.logging.Logger;

import prisato.Master;
import prisato.database.TransactionHandler;
import prisato.database.UseAndCloseConnectionExternal;
import prisato.logging.LogEntryImpl;
import prisato.store.sql.NItemRetrievalStrategyByPk;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Retrieves log entries from database on a batch basis where it attempts to
 * minimize memory usage. Short lived pooled connections are used instead
 * of a single connection.
 * 
 */

public class LogResultCollectionIterator extends DatabaseIterator implements
		LogIterator {

	/**
	 * Current batch of log primary keys; NextLogEntry casts each element to Long.
	 */
	private java.util.Iterator it;
	private final NItemRetrievalStrategyByPk strat;
	/**
	 * Starts at -1, the cursor sent for the constructor's first batch. It then holds the pk of the
	 * latest returned entry, so a refill continues after it.
	 */
	private long lastLogPk = -1;
	private GetNextNPks nextN;
	private NextLogEntry next;
	private TransactionHandler transactionHandler;

	protected void closePrivately() throws SQLException {
	}

	public LogEntry next() throws EngineException, RemoteException {
		return (LogEntry) genericNext();
	}

	private static Class logIteratorClass;

	protected String getInterfaceName() {

		return (logIteratorClass != null ? logIteratorClass
				: (logIteratorClass = classForName("flux.logging.LogIterator")))
				.getName();

	}

	protected String getMessageForValidNext() {
		return "Get next log entry";
	}

	protected Object getNext() throws SQLException, RemoteException,
			EngineException {
		// A null entry is skipped and the next key is tried. Null comes back only when a refill
		// leaves the batch empty.
		Object retVal = null;
		// check if the next n items have been fetched
		while (hasNextPrivately()) {
			// fetched
			if ((retVal = getNextPrivately()) != null)
				return retVal;
		}
		return null;
	}

	private final Object getNextPrivately() throws EngineException {
		transactionHandler.executeAndThrowEngineException(next);
		LogEntryImpl logEntry = next.getLogEntry();
		if (logEntry != null) {
			this.lastLogPk = logEntry.getPk();
		}
		return logEntry;
	}

	protected boolean hasNextPrivately() throws EngineException {
		if (!it.hasNext())// if we need to fetch more
			getNextNItemsFromDb();
		return it.hasNext();
	}

	private final void getNextNItemsFromDb() throws EngineException {
		transactionHandler.executeAndThrowEngineException(nextN);
	}

	protected void postNext() {
	}

	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Constructs a new iterator which will iterate over the elements of a
	 * database resultset.
	 */
	public LogResultCollectionIterator(Master master,
			NItemRetrievalStrategyByPk strat) throws SQLException {
		super(master, true);
		this.strat = strat;
		this.transactionHandler = new TransactionHandler(master, master
				.getClientLogger());
		next = new NextLogEntry();
		nextN = new GetNextNPks();
		// fetch the first n items
		try {
			// Fetched directly rather than through transactionHandler, and after strat is assigned
			// because GetNextNPks reads it. On SQLException the inherited ut is rolled back and
			// the exception rethrown.
			nextN.execute(master, master.getClientLogger());
			ut.commit(true);
		} catch (SQLException e) {
			ut.rollback();
			throw e;
		}

	}

	private class GetNextNPks extends UseAndCloseConnectionExternal {

		public void doDatabaseWork(Master master, Connection con, Logger log)
				throws SQLException {
			it = strat.getNextNItems(con, lastLogPk);
		}
	}

	private class NextLogEntry extends UseAndCloseConnectionExternal {

		private LogEntryImpl logEntry;

		public LogEntryImpl getLogEntry() {
			return logEntry;
		}

		public void doDatabaseWork(Master master, Connection con, Logger log)
				throws SQLException, EngineException {
			// Consumes exactly one key per run, so it must follow a true hasNextPrivately, as
			// getNext ensures.
			logEntry = master.getStore().getTableValidator().LOGGING_TABLE
					.getByPk(con, (Long) it.next());

		}
	}

}
