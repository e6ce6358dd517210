/*
 * Walks stored users one at a time while reading only a batch of primary keys at a time, using the
 * latest username as the cursor. The constructor loads the first batch through GetNextNPks.
 * getNext then refills the batch through hasNextPrivately when it is exhausted and loads one user
 * per key through NextUser. Both inner tasks share the outer fields: GetNextNPks replaces it,
 * NextUser consumes one key from it, and lastUserId is updated from each returned user.
 */
package prisato.store;

import flux.EngineException;
import flux.logging.Logger;
import flux.security.User;
import flux.security.UserIterator;

import prisato.Master;
import prisato.database.TransactionHandler;
import prisato.database.UseAndCloseConnectionExternal;
import prisato.logging.messages.ClientMessages;
import prisato.store.sql.NItemRetrievalStrategy;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Retrieves users from database on a batch basis .
 * 
 */
public class UserResultCollectionIterator extends DatabaseIterator implements
		UserIterator {

	/**
	 * Current batch of user primary keys; NextUser casts each element to Long before the lookup.
	 */
	private java.util.Iterator it;
	private final NItemRetrievalStrategy strat;
	/**
	 * Null during the constructor's first fetch, so the first batch uses a null cursor. After that
	 * it holds the username of the latest returned user.
	 */
	private String lastUserId = null;
	private GetNextNPks nextN;
	private NextUser next;
	private TransactionHandler transactionHandler;

	protected void closePrivately() throws SQLException {
	}

	public User next() throws EngineException, RemoteException {
		return (User) genericNext();
	}

	private static Class userIteratorClass;

	protected String getInterfaceName() {

		return (userIteratorClass != null ? userIteratorClass
				: (userIteratorClass = classForName("flux.security.UserIterator")))
				.getName();
	}

	protected String getMessageForValidNext() {
		return ClientMessages.usrGetNext();
	}

	protected Object getNext() throws SQLException, RemoteException,
			EngineException {
		// A null user is skipped and the next key is tried. Null is returned only when a refill
		// finds no more keys.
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
		User user = next.getUser();
		if(user != null) {
			this.lastUserId = user.getUsername();
		}
		return user;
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
	public UserResultCollectionIterator(Master master,
			NItemRetrievalStrategy strat) throws SQLException {
		super(master, true);
		this.strat = strat;
		this.transactionHandler = new TransactionHandler(master, master
				.getClientLogger());
		next = new NextUser();
		nextN = new GetNextNPks();
		// fetch the first n items
		try {
			// Fetched directly rather than through transactionHandler, with strat already set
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
			it = strat.getNextNItems(con, lastUserId);
		}
	}

	private class NextUser extends UseAndCloseConnectionExternal {

		private User user;

		public User getUser() {
			return user;
		}

		public void doDatabaseWork(Master master, Connection con, Logger log)
				throws SQLException, EngineException {
			// Consumes exactly one key per run, so it must only run after hasNextPrivately
			// returned true, as in getNext.
			user = master.getStore().getTableValidator().USER_TABLE.getUser(
					master, con, ((Long) it.next()).longValue(), log);
		}
	}

}
