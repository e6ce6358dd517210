/*
 * Pages action-history records out of the database in batches. GetNextNPks asks the retrieval
 * strategy for the keys that follow lastPk, and NextActionHistory loads the record for one key;
 * both run through the transaction handler. hasNextPrivately fetches a new batch when the current
 * one is used up, and getNextPrivately moves lastPk to the record just read, so the next batch
 * starts after it. The constructor loads the first batch, so the key iterator exists before the
 * first call to next.
 */
package prisato;

import flux.ActionHistory;
import flux.ActionHistoryIterator;
import flux.EngineException;
import flux.logging.Logger;

import prisato.database.TransactionHandler;
import prisato.database.UseAndCloseConnectionExternal;
import prisato.store.DatabaseIterator;
import prisato.store.sql.NItemRetrievalStrategyByPk;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;

public class ActionHistoryIteratorImpl extends DatabaseIterator implements ActionHistoryIterator {

	private Iterator it;

	private final NItemRetrievalStrategyByPk strat;

	/**
	 * -1 serves as the cursor for the first batch, before any record has been read.
	 */
	private long lastPk = -1;

	private TransactionHandler transactionHandler;

	private GetNextNPks nextN;
	private NextActionHistory next;

	private static Class actionHistoryIteratorClass;

	protected String getInterfaceName() {
		return (actionHistoryIteratorClass != null ? actionHistoryIteratorClass
				: (actionHistoryIteratorClass = classForName("flux.ActionHistoryIterator"))).getName();
	}

	protected String getMessageForValidNext() {
		return "Get next action run history";
	}

	public ActionHistory next() throws EngineException, RemoteException {
		return (ActionHistory) genericNext();
	}

	protected Object getNext() throws SQLException, RemoteException, EngineException {
		Object retVal = null;
		// Keys whose lookup finds no record are skipped until a record is found or the keys run
		// out; in that last case null is returned.
		while (hasNextPrivately()) {
			if ((retVal = getNextPrivately()) != null) {
				break;
			}
		}
		return retVal;
	}

	protected boolean hasNextPrivately() throws EngineException {
		// An exhausted batch triggers a new query from lastPk, and the result is false only when
		// that query also returns no keys.
		if (!it.hasNext()) {
			getNextNItemsFromDb();
		}
		return it.hasNext();
	}

	private final Object getNextPrivately() throws EngineException {
		transactionHandler.executeAndThrowEngineException(next);
		ActionHistoryImpl actionHistory = next.getActionHistory();
		if (actionHistory != null) {
			lastPk = actionHistory.getLastActionHistoryPk();
		}
		return actionHistory;
	}

	private final void getNextNItemsFromDb() throws EngineException {
		transactionHandler.executeAndThrowEngineException(nextN);
	}

	protected void postNext() {
	}

	protected void closePrivately() throws SQLException {
	}

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	public ActionHistoryIteratorImpl(Master master, NItemRetrievalStrategyByPk strat) throws SQLException {
		this(master, strat, new TransactionHandler(master, master.getClientLogger()));
	}

	public ActionHistoryIteratorImpl(Master master, NItemRetrievalStrategyByPk strat,
			TransactionHandler transactionHandler) throws SQLException {
		super(master, true);
		this.strat = strat;
		this.transactionHandler = transactionHandler;

		// initialization
		next = new NextActionHistory();
		nextN = new GetNextNPks();

		try {
			// The first batch is fetched directly rather than through transactionHandler; it
			// commits on success and rolls back before rethrowing an SQLException.
			nextN.execute(master, master.getClientLogger());
			ut.commit(true);
		} catch (SQLException e) {
			ut.rollback();
			throw e;
		}
	}

	private class NextActionHistory extends UseAndCloseConnectionExternal {
		private ActionHistoryImpl actionHistory;

		public ActionHistoryImpl getActionHistory() {
			return actionHistory;
		}

		public void doDatabaseWork(Master master, Connection con, Logger log) throws SQLException, EngineException {
			actionHistory = master.getStore().getTableValidator().RUN_HISTORY_TABLE.getActionHistoryById(master, con,
					(Long) ActionHistoryIteratorImpl.this.it.next());
		}
	}

	private class GetNextNPks extends UseAndCloseConnectionExternal {
		public void doDatabaseWork(Master master, Connection con, Logger log) throws SQLException {
			// Replaces the outer batch iterator with the keys that follow lastPk.
			ActionHistoryIteratorImpl.this.it = ActionHistoryIteratorImpl.this.strat.getNextNItems(con,
					ActionHistoryIteratorImpl.this.lastPk);
		}
	}
}
