/*
 * Walks the stored groups one at a time but reads only a batch of primary keys at a time. The
 * constructor loads the first batch through GetNextNPks. After that, getNext calls
 * hasNextPrivately, which refills the batch when it is used up, and getNextPrivately, which runs
 * NextGroup to turn the next key into a group with a name and expiration. Both inner tasks share
 * the outer fields: GetNextNPks replaces it, NextGroup consumes one key from it, and lastGroupName
 * is the cursor each new batch starts after.
 */
package prisato.store;

import flux.EngineException;
import flux.logging.Logger;
import flux.security.Group;
import flux.security.GroupIterator;

import prisato.Master;
import prisato.database.TransactionHandler;
import prisato.database.UseAndCloseConnectionExternal;
import prisato.logging.messages.ClientMessages;
import prisato.security.GroupImpl;
import prisato.store.sql.NItemRetrievalStrategy;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Retrieves groups from database on a batch basis .
 * 
 */
public class GroupCollectionIterator extends DatabaseIterator implements
		GroupIterator {

	/**
	 * Current batch of group primary keys, each cast to Long by NextGroup. It must be non-null
	 * before hasNextPrivately runs, and the constructor's first fetch sees to that.
	 */
	private java.util.Iterator it;
	private final NItemRetrievalStrategy strat;
	/**
	 * Null during the constructor's first fetch, so the first batch is requested with a null
	 * cursor. After that it holds the name of the latest returned group.
	 */
	private String lastGroupName = null;
	private GetNextNPks nextN;
	private NextGroup next;
	private TransactionHandler transactionHandler;

	protected void closePrivately() throws SQLException {
	}

	public Group next() throws EngineException, RemoteException {
		return (Group) genericNext();
	}

	private static Class groupIteratorClass;

	protected String getInterfaceName() {

		return (groupIteratorClass != null ? groupIteratorClass
				: (groupIteratorClass = classForName("flux.security.GroupIterator")))
				.getName();
	}

	protected String getMessageForValidNext() {
		return ClientMessages.usrGetNext();
	}

	protected Object getNext() throws SQLException, RemoteException,
			EngineException {
		// A null group is skipped and the loop moves on to the next key. Null is returned only
		// when a refill leaves the batch empty.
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
		Group group = next.getGroup();
		if(group != null) {
			this.lastGroupName = group.getName();
		}
		return group;
	}

	protected boolean hasNextPrivately() throws EngineException {
		// Example: with a batch of three keys, once all three are consumed this call fetches the
		// keys that follow the third group's name and reports whether that new batch has any.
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
	public GroupCollectionIterator(Master master, NItemRetrievalStrategy strat)
			throws SQLException {
		super(master, true);
		this.strat = strat;
		this.transactionHandler = new TransactionHandler(master, master
				.getClientLogger());
		next = new NextGroup();
		nextN = new GetNextNPks();
		// fetch the first n items
		try {
			// Run directly, not through transactionHandler. It needs strat assigned first because
			// GetNextNPks reads it. On SQLException the inherited ut is rolled back and the
			// exception rethrown, so construction fails.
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
			it = strat.getNextNItems(con, lastGroupName);
		}
	}

	private class NextGroup extends UseAndCloseConnectionExternal {

		private Group group;

		public Group getGroup() {
			return group;
		}

		public void doDatabaseWork(Master master, Connection con, Logger log)
				throws SQLException, EngineException {
			group = new GroupImpl();
			// Each run consumes exactly one key, so it must follow a true hasNextPrivately, as it
			// does in getNext.
			Long pk = (Long) it.next();
			group.setName(master.getStore().getTableValidator().GROUP_TABLE
					.getName(con, pk.longValue()));
			group
					.setExpiration(master.getStore().getTableValidator().GROUP_TABLE
							.getExpiration(con, pk));
		}
	}
}
