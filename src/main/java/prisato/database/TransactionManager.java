/*
 * Keeps at most one UserTransaction per thread in a ThreadLocal. getUserTransaction returns the
 * thread's bound transaction, or a new, unbound one built from the factory's adapter. A new
 * transaction is bound only when its begin calls startTransaction. UserTransaction clears the slot
 * through removeUserTransaction when it finishes or fails. getActiveTransaction throws when
 * nothing is bound.
 */
package prisato.database;

import flux.logging.Logger;

import prisato.ErrorMessages;
import prisato.Master;

import java.sql.SQLException;

public class TransactionManager {

	private final Master master;
	/**
	 * Each thread sees its own slot, and null means no transaction is bound to the calling thread.
	 */
	private final ThreadLocal activeTransactions = new ThreadLocal();
	private final DatabaseComponentFactory factory;
	
	public UserTransaction getUserTransaction(Logger log, boolean internal) throws SQLException {
		
		if(activeTransactions.get() == null) {
			log.finest("returning new user transaction");
			return new UserTransaction(master, factory.makeUserTransactionAdapter(master.getConnectionPool(), log, internal));
		}
		
		log.info("returning existing user transaction");
		
		return (UserTransaction) activeTransactions.get();
		
	}
	
	public UserTransaction getActiveTransaction() {

		UserTransaction userTransaction = (UserTransaction) this.activeTransactions.get();
		if(userTransaction == null) throw new IllegalStateException(ErrorMessages.makeActiveTransactionExpectedError());
		
		return userTransaction;
	}
	
	public void removeUserTransaction() {
		this.activeTransactions.set(null);
	}
	
	/**
	 * Rebinding the same instance is allowed, so nested begin calls succeed; a different instance
	 * throws.
	 */
	public void startTransaction(UserTransaction userTransaction) {

		if(activeTransactions.get() == null) {
			activeTransactions.set(userTransaction);		
		} else if(activeTransactions.get() == userTransaction) {
			// already bound to this thread
		} else {
			throw new IllegalStateException("The current thread \"" + Thread.currentThread().getName() + "\" already has a started transaction");
		}

	}

	public TransactionManager(Master master, DatabaseComponentFactory factory) {
		this.master = master;
		this.factory = factory;
	}
	
}
