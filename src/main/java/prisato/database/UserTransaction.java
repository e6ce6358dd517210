/*
 * Wraps a UserTransactionAdapter with a usage count, so nested begin and commit or rollback pairs
 * on one thread share a single underlying transaction. begin binds this object to the thread
 * through the TransactionManager, starts the adapter only when no transaction is active, and
 * increments usageCount. commit and rollback decrement the count. Only the outermost call, and
 * only on the instance that started the transaction, ends the adapter transaction and unbinds the
 * thread. Inner rollbacks just mark the transaction rollback-only, which makes a later commit
 * throw. Listeners are notified before the real commit or rollback.
 */
package prisato.database;

import flux.EngineException;
import flux.logging.Level;
import flux.logging.Logger;

import prisato.ConnectionListener;
import prisato.ErrorMessages;
import prisato.Master;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class UserTransaction implements UserTransactionAdapter {

	private final UserTransactionAdapter adapter;
	private final Master master;
	
	/**
	 * Number of begin calls not yet matched by commit or rollback; zero means the outermost level.
	 */
	private int usageCount = 0;
	
	private List listeners = new LinkedList();
	/**
	 * True when this object started the adapter transaction and so ends it; false when begin first
	 * found a transaction already active.
	 */
	private boolean inChargeOfTransactionBoundry;
	
	public void begin() throws SQLException {

		master.getSystemLogger().finest("adding user transaction to thread local");
		master.getTransactionManager().startTransaction(this);		
		
		try {
			TransactionStatus transactionStatus = this.getStatus();
			
			// An absent or finished transaction is started afresh, which also lets this object be
			// reused after a completed commit.
			if(transactionStatus == TransactionStatus.NO_TRANSACTION ||
			   transactionStatus == TransactionStatus.ROLLEDBACK ||
			   transactionStatus == TransactionStatus.COMMITED) {
			   	
			   	beginTransaction();   	
			} else if(transactionStatus == TransactionStatus.ROLLING_BACK || transactionStatus == TransactionStatus.COMMITTING) {
				throw new SQLException(ErrorMessages.makePreviousTransactionIsFinishing(transactionStatus));			
			} else {

				// On a first begin (usageCount 0) that finds an active or marked transaction, this
				// object did not start it and will never commit or roll it back itself. Nested
				// begins keep the flag unchanged.
				if(!this.isNested()) {
					master.getSystemLogger().finest("transaction was already started else where");
					inChargeOfTransactionBoundry = false;	
				}
	
			}

			usageCount++;
			
			master.getSystemLogger().finest("increase usage count to " + usageCount);
			
		} catch(SQLException e) {
				
			master.getSystemLogger().finest("remove user transaction from thread local because of exception in begin");
			
			// Unbinds so the thread is not left holding a transaction that failed to start;
			// usageCount is not incremented.
			master.getTransactionManager().removeUserTransaction();

			throw e;
			
		}
				
	}
	
	private final void beginTransaction() throws SQLException {
	
		master.getSystemLogger().finest("begin");
		
		inChargeOfTransactionBoundry = true;
		adapter.begin();
		
	}
		
	public void commit(boolean internal) throws SQLException {

		// A marked transaction is refused at every level, and the check runs before decrementing,
		// so the refused call does not consume a count.
		if(this.getStatus() == TransactionStatus.MARKED_ROLLBACK) {
			throw new SQLException("Transaction is marked for rollback only.");
		} 
		
		this.decrementUsageCount();
		
		// Example: begin, begin, commit, commit. The first commit takes usageCount from 2 to 1 and
		// does nothing else; the second takes it to 0 and performs the real commit.
		if(usageCount == 0 && inChargeOfTransactionBoundry) {
			
			master.getSystemLogger().finest("attempting commit");
			
			try {
				
				fireIsCommiting(internal);
				
				master.getSystemLogger().finest("calling commit on real user transaction");
				
				adapter.commit(internal);	// Only free the transaction when the last commit is called.
					
				master.getSystemLogger().finest("removing user transaction from thread local");
				master.getTransactionManager().removeUserTransaction();
			} catch(SQLException e) {
				
				// Restores the count so the caller can still roll back: usageCount returns to 1,
				// and rollback then brings it to 0 and ends the transaction.
				usageCount++;
				
				throw e;
			}
			
		}
		
	}

	public TransactionStatus getStatus() throws SQLException {
		
		return adapter.getStatus();
				
	}
	
	public void rollback() throws SQLException {

		this.decrementUsageCount();
		
		if(inChargeOfTransactionBoundry) {

			// Don't attempt to rollback, if there is no point.
			
			if(this.usageCount == 0) {
				
				// The finally unbinds the thread even when a listener or the adapter throws.
				try {
					
					TransactionStatus transactionStatus = this.getStatus();
					
					if(transactionStatus == TransactionStatus.NO_TRANSACTION ||
					   transactionStatus == TransactionStatus.COMMITED ||
					   transactionStatus == TransactionStatus.ROLLEDBACK) {
					   	
					   	// no op
					} else {
		
						// The finally makes the adapter roll back even if a listener throws.
						try {
							
							master.getSystemLogger().finest("attempting rollback");					
							
							this.fireIsRollingBack();
							
						} finally {
			
							master.getSystemLogger().finest("calling rollback on user transaction");
							
							adapter.rollback();
							
						}
						
					}
				} finally {
					master.getSystemLogger().finest("remove user transaction from thread local");
					master.getTransactionManager().removeUserTransaction();
				}
			} else {
				// Nested rollback: the outer level stays in charge, but a later commit will now be
				// refused.
				this.setRollbackOnly();
			}
			
		} else {
			// Not in charge: this only marks the shared transaction rollback-only, while
			// usageCount still decreases.
			this.setRollbackOnly();
		}
				
	}
		
	public void setRollbackOnly() throws SQLException {

		adapter.setRollbackOnly();
		
	}

	private final void fireIsRollingBack() throws SQLException {
		
		ConnectionListener connectionListener;

		for(Iterator it=listeners.iterator(); it.hasNext();) {
			connectionListener = (ConnectionListener) it.next();
			connectionListener.isRollingBack(master);
		}
	}

	private final void fireIsCommiting(boolean internal) throws SQLException {

		ConnectionListener connectionListener;
		
		// Every listener gets this same pool connection, fetched with the commit's internal flag.
		// A listener SQLException aborts the commit and is handled like a failed commit.
		Connection con = master.getConnectionPool().getConnection(master.getSystemLogger(), internal);
		
		for(Iterator it=listeners.iterator(); it.hasNext();) {
			connectionListener = (ConnectionListener) it.next();
			connectionListener.isCommitting(con, master);
		}
		
	}

	public void addListener(ConnectionListener listener) {
		
		// Null listeners are ignored.
		if(listener != null) listeners.add(listener);
		
	}
	
	public void removeListener(ConnectionListener listener) {

		listeners.remove(listener);
	}
	
	/**
	 * A negative count means commit or rollback was called without a matching begin. In that case
	 * the adapter is rolled back, the thread is unbound, and IllegalStateException is thrown.
	 */
	private final void decrementUsageCount() throws SQLException {
		
		usageCount--;
		
		if(usageCount < 0) {

			adapter.rollback();

			master.getTransactionManager().removeUserTransaction();
			
			throw new IllegalStateException(ErrorMessages.makeCommitOrRollbackCalledOutsideOfAStartedTransaction());
		}				

	}
		
	/**
	 * Rolls back, then rethrows an EngineException as it is, or wraps any other exception in one.
	 */
	public void rollbackAndThrow(Exception e, Logger log) throws EngineException {
		
		this.rollbackAndLog(e, log);
		
		if(e instanceof EngineException) {
			throw (EngineException) e;
		} 
		
		throw new EngineException(e);
		
	}
	
	/**
	 * The cause and any rollback SQLException are logged as warnings rather than thrown.
	 */
	public void rollbackAndLog(Exception e, Logger log) {

		log.log(Level.WARNING, e);
		
		try {
			this.rollback();
		} catch(SQLException x) {
			log.log(Level.WARNING, x);
		}		
		
	}
	
	/**
	 * True when begin has already run on this object without a matching commit or rollback.
	 */
	private final boolean isNested() {
		return usageCount != 0;
	}
	
	public UserTransaction(Master master, UserTransactionAdapter adapter) {
		
		this.adapter = adapter;
		this.master = master;
		// Starts in charge until begin finds a transaction already active.
		this.inChargeOfTransactionBoundry = true;

	}
	
}
