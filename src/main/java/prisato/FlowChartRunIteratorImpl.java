package prisato;

import flux.EngineException;
import flux.FlowChartRun;
import flux.FlowChartRunIterator;
import flux.logging.Logger;

import prisato.database.TransactionHandler;
import prisato.database.UseAndCloseConnectionExternal;
import prisato.store.DatabaseIterator;
import prisato.store.sql.NItemRetrievalStrategyByPk;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;

/**
 * Iterates over a list of flow chart history elements.
 */
public class FlowChartRunIteratorImpl extends DatabaseIterator implements FlowChartRunIterator {

	/**
	 * Uses a new TransactionHandler that logs to the client logger.
	 */
	public FlowChartRunIteratorImpl(Master master, NItemRetrievalStrategyByPk strat) throws SQLException {
		this(master, strat, new TransactionHandler(master, master
				.getClientLogger()));
	}

	public FlowChartRunIteratorImpl(Master master, NItemRetrievalStrategyByPk strat,
			TransactionHandler transHandler) throws SQLException {
		super(master, true);
		this.strat = strat;
		this.transactionHandler = transHandler;
		// Both commands are created before the first fetch. At this point lastPk is still -1, so
		// the first batch is requested after -1.
		next = new NextFlowChartRunHistory();
		nextN = new GetNextNPks();
		// A SQLException while loading the first batch is rethrown, so construction fails instead
		// of returning an iterator with no batch.
		try {
			nextN.execute(master, master.getClientLogger());
			ut.commit(true);
		} catch (SQLException e) {
			ut.rollback();
			throw (e);
		}
	}

	@Override
	protected String getInterfaceName() {
		return (flowChartRunIteratorClass != null ? flowChartRunIteratorClass
				: (flowChartRunIteratorClass = loadClass("flux.FlowChartRunIterator"))).getName();
	}

	/**
	 * @return String describing message.
	 */
	@Override
	protected String getMessageForValidNext() {
		return "Get next flow chart run";
	}

	/**
	 * Returns the next FlowChartRun from the list.
	 * 
	 * @return Next FlowChartRun in list.
	 */
	@Override
	public FlowChartRun next() throws EngineException, java.rmi.RemoteException {
		return (FlowChartRun) genericNext();
	}

	/**
	 * Retrieves the next flow chart run, skipping primary keys that have no run
	 * history.
	 * 
	 * @return next FC run record
	 */
	@Override
	protected Object getNext() throws SQLException, RemoteException, EngineException {
		// This stays null if keys run out, even after reloading a batch. The loop skips keys whose
		// run history is null.
		Object retVal = null;
		/*
		 * We may need to go to the database more than once in order to figure out if
		 * there is another element or not.
		 */
		while (hasNextPrivately() && ((retVal = getNextPrivately()) == null))
			;

		return retVal;
	}

	/**
	 * Determines if another primary key is available, loading the next batch from
	 * the database when the current one is used up.
	 * 
	 * @return true if another primary key is available
	 */
	protected boolean hasNextPrivately() throws EngineException {
		/*
		 * If there are no more items currently known to be available based on this
		 * scan, then go get more from the db.
		 */
		if (!it.hasNext())
			getNextNItemsFromDb();

		// Returns false only when a fresh batch from the database also has no keys, which ends the
		// iteration.
		return it.hasNext();
	}

	/**
	 * Loads the run history for the next primary key in the list.
	 * 
	 * @return next FC run record; null if no run history exists for the key.
	 */
	private final Object getNextPrivately() throws EngineException {
		// Consumes one key from it, so this must only follow a true hasNextPrivately.
		transactionHandler.executeAndThrowEngineException(next);
		FlowChartRunImpl runHistory = next.getRunHistory();
		if (runHistory != null)
			this.lastPk = runHistory.getLastPk();
		return runHistory;
	}

	private final void getNextNItemsFromDb() throws EngineException {
		transactionHandler.executeAndThrowEngineException(nextN);
	}

	private class NextFlowChartRunHistory extends UseAndCloseConnectionExternal {
		private FlowChartRunImpl runHistory;

		public FlowChartRunImpl getRunHistory() {
			return runHistory;
		}

		/* inherited */
		public void doDatabaseWork(Master master, Connection cmdCon, Logger logger) throws SQLException, EngineException {
			// The batch iterator must yield Long keys, or this cast fails.
			runHistory = master.getStore().getTableValidator().RUN_HISTORY_TABLE
					.getRunHistoryById(master, cmdCon, (Long) it.next());
		}
	}

	/*
	 * GetNextNPks loads the next batch of run history primary keys following
	 * lastPk.
	 */
	private class GetNextNPks extends UseAndCloseConnectionExternal {
		/* inherited */
		public void doDatabaseWork(Master master, Connection cmdCon, Logger logger) throws SQLException {
			// Replaces the current key iterator with the batch that follows lastPk. The previous
			// iterator is dropped.
			it = strat.getNextNItems(cmdCon, lastPk);
		}

	}

	protected void postNext() {
	}

	/**
	 * Nothing to close; no result set is held.
	 * 
	 * @throws java.sql.SQLException
	 */
	protected void closePrivately() throws SQLException {
	}

	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Primary keys of the flow chart runs still to be fetched.
	 */
	private Iterator it;

	private final NItemRetrievalStrategyByPk strat;

	/**
	 * Primary key of the last flow chart run returned.
	 */
	private long lastPk = -1;
	/**
	 * Every fetch after construction, whether of a key batch or a single run, goes through this
	 * handler.
	 */
	private TransactionHandler transactionHandler;

	private GetNextNPks nextN;
	private NextFlowChartRunHistory next;
	private static Class flowChartRunIteratorClass;

}
