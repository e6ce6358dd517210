package prisato.database.j2se;

import flux.logging.Logger;

import prisato.database.AbstractConnection;
import prisato.database.ConnectionGovernor;
import prisato.database.ConnectionPool;
import prisato.database.TransactionStatus;
import prisato.database.UserTransactionAdapter;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Implementation of UserTransactionAdapter for a J2SE environment.
 *
 */

public class J2seUserTransaction implements UserTransactionAdapter {

  /**
   * started and rollbackOnly drive getStatus, and reset clears both after a commit or rollback.
   */
  private boolean started;
  private boolean rollbackOnly;
  private Connection con;
  private ConnectionPool connectionPool;
  private Logger log;
  private final ConnectionGovernor governor;

  /**
   * Start a transaction.
   * 
   * @exception SQLException if there is some sort of database problem
   */
  public void begin() throws SQLException {
    started = true;
    rollbackOnly = false;
    // The flags are set first, so if getConnection throws, status still reads ACTIVE and con keeps
    // its previous value.
    con = connectionPool.getConnection(log, true);
  }

  /**
   * Commit the transaction.
   * 
   * @param internal not used
   * @exception SQLException if there is some sort of database problem
   */
  public void commit(boolean internal) throws SQLException {
    ((AbstractConnection)con).userTransactionCommit();
    // reset runs only if the commit succeeds, and a failed commit leaves the connection open for a
    // later rollback.
    reset();
  }

  /**
   * Retrieve the status of the underlying transaction.
   * 
   * @return a TransactionStatus
   */
  public TransactionStatus getStatus() {
    // Rollback-only outranks started, so a marked transaction never reports ACTIVE.
    if (rollbackOnly) {
      return TransactionStatus.MARKED_ROLLBACK;
    }
    if (started) {
      return TransactionStatus.ACTIVE;
    }
    return TransactionStatus.NO_TRANSACTION;
  }

  /**
   * Roll back the underlying transaction.
   * 
   * @exception SQLException if there is some sort of database problem
   */
  public void rollback() throws SQLException {
    if (con == null) {
      // a problem has occurred and a roll back ordered before the start of
      // a transaction.
      return;
    }
    try {
      ((AbstractConnection)con).userTransactionRollback();
    }
    finally {
      // The connection is closed and the governor released even when rollback throws.
      reset();
    }
  }

  /**
   * Mark the transaction as rollback only.
   */
  public void setRollbackOnly() {
    rollbackOnly = true;
  }

  private final void reset() {
    // Close errors are swallowed so the governor release and field clearing always run.
    try {
      if (con != null) {
        ((AbstractConnection)con).forceClose();
      }
    }
    catch (SQLException e) {
    }
    finally {
      // The governor is released on every reset, even when con was already null.
      governor.releaseConnection();
      con = null;
      started = false;
      rollbackOnly = false;
    }
  }

  public J2seUserTransaction(ConnectionGovernor governor, ConnectionPool cp, Logger log) {
    connectionPool = cp;
    this.log = log;
    this.governor = governor;
  }

}
