package prisato.database.j2ee;

import flux.Configuration;
import flux.logging.Logger;

import prisato.Master;
import prisato.NestedSQLException;
import prisato.StringUtil;
import prisato.database.AbstractConnection;
import prisato.database.Adapter;
import prisato.database.ConnectionGovernor;
import prisato.database.ConnectionPool;
import prisato.database.DatabaseComponentFactory;
import prisato.database.FreePool;
import prisato.database.JdbcPool;
import prisato.database.TransactionStatus;
import prisato.database.UserTransactionAdapter;
import prisato.database.VersionChecker;
import prisato.store.sql.DatabaseInfo;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

/**
 * DatabaseComponentFactory for a J2EE environment: the connections come from the configured data
 * source and the application server's user transaction, looked up through JNDI, commits and rolls
 * them back. The connections themselves do no committing (see J2eeConnection).
 */
public class J2eeDatabaseComponentFactory extends DatabaseComponentFactory {

  /**
   * Where an application server binds its user transaction.
   */
  private static final String USER_TRANSACTION = "java:comp/UserTransaction";

  private final Configuration config;

  /**
   * Connections are pooled by JdbcPool with this factory's configuration.
   */
  public FreePool makeFreePool(Master master, ConnectionPool connectionPool, DatabaseInfo dbInfo) {
    return new JdbcPool(master, config, connectionPool, dbInfo);
  }

  public Adapter makeConnectionAdapter(Master master, ConnectionPool pool) {
    return new J2eeConnectionAdapter(pool, master, governor);
  }

  public UserTransactionAdapter makeUserTransactionAdapter(ConnectionPool pool, Logger log, boolean internal) throws SQLException {
    // Only settings with a value are put in, so unset ones fall back to the InitialContext's
    // defaults rather than being passed as empty.
    Hashtable environment = new Hashtable();
    putIfSet(environment, Context.INITIAL_CONTEXT_FACTORY, config.getInitialContextFactory());
    putIfSet(environment, Context.PROVIDER_URL, config.getProviderUrl());
    putIfSet(environment, Context.SECURITY_PRINCIPAL, config.getInitialContextUsername());
    putIfSet(environment, Context.SECURITY_CREDENTIALS, config.getInitialContextPassword());
    try {
      Context context = new InitialContext(environment);
      try {
        // The user transaction is looked up anew on each call; the context is closed once the
        // lookup is done, whether it succeeded or not.
        return new J2eeUserTransaction((UserTransaction) context.lookup(USER_TRANSACTION), governor, pool, log, internal);
      }
      finally {
        context.close();
      }
    }
    catch (Exception e) {
      // Naming and casting failures alike reach callers as an SQLException.
      throw new NestedSQLException(e);
    }
  }

  private static void putIfSet(Hashtable environment, String key, String value) {
    if (!StringUtil.isNullOrEmpty(value)) {
      environment.put(key, value);
    }
  }

  public J2eeDatabaseComponentFactory(Configuration config, ConnectionGovernor governor, VersionChecker checker) {
    super(governor, checker);
    this.config = config;
  }

  /**
   * Wraps every connection, the engine's own and those handed out, as a container-managed one.
   */
  private static class J2eeConnectionAdapter extends Adapter {

    /**
     * Internal and external connections are wrapped alike here.
     */
    protected AbstractConnection makeInternalConnection(Connection con, boolean assignTxId, Logger log) {
      return new J2eeConnection(pool, con, governor, master, assignTxId, log);
    }

    protected AbstractConnection makeExternalConnection(Connection con, boolean assignTxId, Logger log) {
      return new J2eeConnection(pool, con, governor, master, assignTxId, log);
    }

    J2eeConnectionAdapter(ConnectionPool pool, Master master, ConnectionGovernor governor) {
      super(pool, master, governor);
    }
  }

  /**
   * Runs a transaction of the engine as the application server's user transaction. The
   * connection is taken when the transaction begins and closed when it ends.
   */
  private static class J2eeUserTransaction implements UserTransactionAdapter {
    private final UserTransaction userTransaction;
    private final ConnectionGovernor governor;
    private final ConnectionPool connectionPool;
    private final Logger log;
    private final boolean internal;
    /**
     * Set by begin and cleared by reset; null outside a transaction.
     */
    private Connection con;

    public void begin() throws SQLException {
      try {
        userTransaction.begin();
      }
      catch (Exception e) {
        throw new NestedSQLException(e);
      }
      // The connection is taken only after the user transaction has begun, so it is obtained
      // inside that transaction.
      con = connectionPool.getConnection(log, internal);
    }

    public void commit(boolean internal) throws SQLException {
      try {
        userTransaction.commit();
      }
      catch (Exception e) {
        throw new NestedSQLException(e);
      }
      // Reset only after a successful commit; when the commit throws, the connection stays held
      // for a rollback, which resets in any case.
      reset();
    }

    public TransactionStatus getStatus() throws SQLException {
      int status;
      try {
        status = userTransaction.getStatus();
      }
      catch (Exception e) {
        throw new NestedSQLException(e);
      }
      switch (status) {
        case Status.STATUS_ACTIVE: return TransactionStatus.ACTIVE;
        case Status.STATUS_MARKED_ROLLBACK: return TransactionStatus.MARKED_ROLLBACK;
        case Status.STATUS_COMMITTED: return TransactionStatus.COMMITED;
        case Status.STATUS_ROLLEDBACK: return TransactionStatus.ROLLEDBACK;
        case Status.STATUS_COMMITTING: return TransactionStatus.COMMITTING;
        case Status.STATUS_ROLLING_BACK: return TransactionStatus.ROLLING_BACK;
        // NO_TRANSACTION, UNKNOWN, PREPARING and PREPARED all map to NO_TRANSACTION.
        default: return TransactionStatus.NO_TRANSACTION;
      }
    }

    public void rollback() throws SQLException {
      try {
        userTransaction.rollback();
      }
      catch (Exception e) {
        throw new NestedSQLException(e);
      }
      finally {
        // Runs even when the rollback throws, so the connection is always closed and released to
        // the governor.
        reset();
      }
    }

    public void setRollbackOnly() throws SQLException {
      try {
        userTransaction.setRollbackOnly();
      }
      catch (Exception e) {
        throw new NestedSQLException(e);
      }
    }

    private void reset() {
      try {
        // con is null if begin failed before a connection was taken.
        if (con != null) {
          ((AbstractConnection) con).forceClose();
        }
      }
      catch (SQLException e) {
      }
      finally {
        // The governor is released and the field cleared even if closing fails; a close error is
        // dropped.
        governor.releaseConnection();
        con = null;
      }
    }

    J2eeUserTransaction(UserTransaction userTransaction, ConnectionGovernor governor, ConnectionPool pool, Logger log, boolean internal) {
      this.userTransaction = userTransaction;
      this.governor = governor;
      this.connectionPool = pool;
      this.log = log;
      this.internal = internal;
    }
  }
}
