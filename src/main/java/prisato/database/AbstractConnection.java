/*
 * Wraps a JDBC Connection held in con so that the engine controls transactions, statement caching
 * and validity checks, while most other JDBC calls pass straight to con. Direct commit, rollback,
 * createStatement and prepareCall throw. Work goes through prepareStatement, which caches
 * FlowChartPreparedStatement wrappers by SQL text, and ends with userTransactionCommit or
 * userTransactionRollback. Both close every cached statement before the subclass's commitPrivate
 * or rollbackPrivate runs. Pushing and popping the statement map lets a nested unit of work keep
 * its own cache, and forceClose closes the current statements and hands the wrapper back to its
 * ConnectionPool.
 */
package prisato.database;

import flux.logging.Logger;

import prisato.EngineImpl;
import prisato.ErrorMessages;
import prisato.Master;
import prisato.StringUtil;
import prisato.logging.messages.SqlMessages;

import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.SQLClientInfoException;
import java.sql.SQLXML;
import java.sql.Struct;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

public abstract class AbstractConnection
  implements Connection
{
  /**
   * Checking autocommit on the database. This should not be on.
   */
  public void checkAutoCommit()
  {
    // after getting the error message let someone know but don't
    // overwhelm them
    try
    {
      // The warning path needs all three: the check enabled, a data source named, and the driver
      // reporting autocommit on; autocommit is then switched off after the warning.
      if (master.getConfiguration().getDataSourceAutoCommitCheck() &&
          !StringUtil.isNullOrEmpty(master.getConfiguration().getDataSource()) &&
           con.getAutoCommit())
      {
        // autoCommitWarningLogged is static, so the warning is logged once for all connections of
        // this class, not once per connection.
        if (!autoCommitWarningLogged)
        {
          master.getSystemLogger().info(ErrorMessages.makeDataSourceAutoCommitWarning());
          autoCommitWarningLogged = true;
        }
        con.setAutoCommit(false);
      }
      else if (StringUtil.isNullOrEmpty(master.getConfiguration().getDataSource()))
      {
        con.setAutoCommit(false);
      }
    }
    catch (SQLException se)
    {
      // A failure is logged as a warning and not thrown, so callers go on with whatever autocommit
      // state the connection has.
      master.getSystemLogger().warning(ErrorMessages.makeDataSourceDisableAutoCommitError(se.getMessage()));
    }
  }
  
  protected ConnectionPool connectionPool;
  protected Connection con;
  /**
   * Statements of the current scope, keyed by the exact SQL string; every read and write of the
   * map holds its own monitor.
   */
  private Map preparedStatements = new HashMap();  
  /**
   * Assigned only when the wrapper is built, so getCreationTime reports the construction time.
   */
  private long lastUsed = System.currentTimeMillis();
  protected Master master;
  private String txId;
  /**
   * When true, each commit or rollback takes a fresh id from master.getNextPk.
   */
  private boolean assignTxId;
  private Logger log;
  private final ConnectionGovernor governor;

  /**
   * The id of the current transaction. When ids are assigned, a new
   * one is taken from the next primary key after each commit or
   * rollback.
   */
  public String getTxId()
  {
    return txId;
  }

  /**
   * Set the id of the current transaction.
   */
  public void setTxId(final String txId)
  {
    this.txId = txId;
  }

  /**
   * Commit must not be called directly; the engine commits through
   * <code>userTransactionCommit</code>.
   */
  public final void commit()
    throws SQLException
  {
    throw new IllegalStateException(ErrorMessages.makeConnectionCommitShouldNoLongerBeCalledError());
  }

  /**
   * Commit the transaction on behalf of the engine, closing all
   * prepared statements first.
   */
  public void userTransactionCommit()
    throws SQLException
  {
    try
    {
      // Statements are closed before the commit, including those saved on the stack, so none carry
      // over into the next transaction.
      closeAllPreparedStatements();
      commitPrivate();
    }
    finally
    {
      // Assigned in finally, so a commit that throws still ends with a new transaction id.
      if (assignTxId) txId = String.valueOf(master.getNextPk());
    }
  }

  protected abstract void commitPrivate()
    throws SQLException;

  /**
   * Close all prepared statements and return this connection to the
   * pool.
   */
  public void forceClose()
    throws SQLException
  {
    master.getSystemLogger().finest(SqlMessages.closingConnection(Thread.currentThread()));
    synchronized (preparedStatements)
    {
      // Statements are closed through closeFromConnection but left in the map; reset then drops
      // the references.
      for (Iterator iter = preparedStatements.values().iterator(); iter.hasNext();)
      {
        FlowChartPreparedStatement ps = (FlowChartPreparedStatement) iter.next();
        ps.closeFromConnection();
      }
    }
    reset();
    // The wrapper itself, not the raw connection, goes back to the pool.
    connectionPool.freeConnection(this);
  }

  Connection getRawConnection()
  {
    return con;
  }

  private static boolean autoCommitWarningLogged = false;

  protected void reset()
  {
    synchronized (preparedStatements)
    {
      // just remove references and let the garbage collector
      // take care of the rest
      preparedStatements.clear();
    }
  }

  public Connection getConnection()
  {
    return con;
  }

  public abstract void close()
    throws SQLException;

  long getCreationTime()
  {
    // Returns lastUsed, which only the field initializer sets.
    return lastUsed;
  }

  public final void rollback()
    throws SQLException
  {
    throw new IllegalStateException(ErrorMessages.makeConnectionRollbackShouldNoLongerBeCalledError());
  }

  /**
   * Roll back the transaction on behalf of the engine, closing all
   * prepared statements first.
   */
  public void userTransactionRollback()
    throws SQLException
  {
    try
    {
      // Same order as the commit: close the statements of every scope, then roll back, then take a
      // new id in finally.
      closeAllPreparedStatements();
      rollbackPrivate();
    }
    finally
    {
      if (assignTxId) txId = String.valueOf(master.getNextPk());
    }
  }
  
  protected abstract void rollbackPrivate()
    throws SQLException;
  
  public PreparedStatement prepareStatement(String sql,
                                            boolean logSql)
    throws SQLException
  {
    synchronized (preparedStatements)
    {
      // A repeated SQL string returns the cached object, so two callers with identical SQL get the
      // same statement.
      if (preparedStatements.containsKey(sql))
      {
        return (PreparedStatement) preparedStatements.get(sql);
      }
    }
    // The driver prepares the statement while the map's lock is not held.
    PreparedStatement temp = con.prepareStatement(sql);
    if (temp == null)
    {
      throw new SQLException(ErrorMessages.makeNullPreparedStatementError(sql));
    }
    FlowChartPreparedStatement ps =
      new FlowChartPreparedStatement(this, temp, governor, master, sql, log, logSql);
    synchronized (preparedStatements)
    {
      preparedStatements.put(sql, ps);
    }
    return ps;
  }

  public PreparedStatement prepareStatement(String sql)
    throws SQLException
  {
    // The one-argument form always turns SQL logging on.
    return prepareStatement(sql, true);
  }

  /**
   * Outer statement maps saved by pushPreparedStatementsToStack, most recent on top.
   */
  private Stack preparedStatementsStack = new Stack();

  public void pushPreparedStatementsToStack()
  {
    // The outer map is kept on the stack untouched, and statements prepared from now on go into a
    // new empty map, even for SQL that the outer map already caches.
    preparedStatementsStack.push(preparedStatements);
    preparedStatements = new HashMap();
  }

  public void popPreparedStatementsFromStack()
    throws SQLException
  {
    // Statements prepared since the matching push are closed before the outer map comes back;
    // popping an empty stack throws EmptyStackException from java.util.Stack.
    closePreparedStatements(); // shouldn't be any
    preparedStatements = (Map) preparedStatementsStack.pop();
  }

  public void clearWarnings()
    throws SQLException
  {
    con.clearWarnings();
  }

  public boolean getAutoCommit()
    throws SQLException
  {
    return con.getAutoCommit();
  }

  public String getCatalog()
    throws SQLException
  {
    return con.getCatalog();
  }

  public DatabaseMetaData getMetaData()
    throws SQLException
  {
    return con.getMetaData();
  }

  public int getTransactionIsolation()
    throws SQLException
  {
    return con.getTransactionIsolation();
  }

  public Map getTypeMap()
    throws SQLException
  {
    return con.getTypeMap();
  }

  public SQLWarning getWarnings()
    throws SQLException
  {
    return con.getWarnings();
  }

  public boolean isClosed()
    throws SQLException
  {
    return con.isClosed();
  }
  
  private long lastValidityCheck;
  
  public void isValid(final Master master, final boolean force, final boolean commit)
    throws SQLException
  {
    final String sqlStatement = master.getStore().getIsValidSqlStatement();
    // A null or empty validation statement turns the check off entirely.
    if (StringUtil.isNullOrEmpty(sqlStatement)) return;
    Statement stmt = null;
    try
    {
      final long currentTimestamp = new Date().getTime();
      // Runs the query only when forced, never run, reset to zero, or more than 10000 ms later:
      // after a check at 100000, a call at 105000 skips it and one at 110001 runs it.
      if (force ||
          lastValidityCheck == 0 ||
          (currentTimestamp - lastValidityCheck) > 10000) // every 10 seconds max
      {
        stmt = con.createStatement();
        stmt.executeQuery(sqlStatement);
        lastValidityCheck = currentTimestamp;
      }
    }
    catch (SQLException e)
    {
      // Zero makes the next call run the query again.
      lastValidityCheck = 0; // kill
      con.close(); // kill a bad connection by closing it
      // The thrown SQLException carries no message from the original failure.
      throw new SQLException();
    }
    finally
    {
      if (stmt != null) stmt.close();
      // Runs on every call whose validation statement is set, including throttled calls and failed
      // checks.
      if (EngineImpl.isFluxManagingTransactions(master.getConfiguration()))
      {
        con.commit();
      }
    }
  }

  public boolean isReadOnly()
    throws SQLException
  {
    return con.isReadOnly();
  }

  public String nativeSQL(String sql)
    throws SQLException
  {
    return con.nativeSQL(sql);
  }

  public void setAutoCommit(boolean autoCommit)
    throws SQLException
  {
    con.setAutoCommit(autoCommit);
  }

  public void setCatalog(String catalog)
    throws SQLException
  {
    con.setCatalog(catalog);
  }

  public void setReadOnly(boolean readOnly)
    throws SQLException
  {
    con.setReadOnly(readOnly);
  }

  public void setTransactionIsolation(int level)
    throws SQLException
  {
    con.setTransactionIsolation(level);
  }

  public void setTypeMap(Map map)
    throws SQLException
  {
    con.setTypeMap(map);
  }

  public Statement createStatement()
    throws SQLException
  {
    // Plain and callable statements are refused; statements come only from prepareStatement(sql)
    // and prepareStatement(sql, logSql).
    throw new IllegalStateException();
  }

  public Statement createStatement(int resultSetType, int resultSetConcurrency)
    throws SQLException
  {
    throw new IllegalStateException();
  }

  public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
    throws SQLException
  {
    throw new IllegalStateException();
  }

  public CallableStatement prepareCall(String sql)
    throws SQLException
  {
    throw new IllegalStateException();
  }

  public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
    throws SQLException
  {
    throw new IllegalStateException();
  }

  public void setHoldability(final int holdability)
    throws SQLException
  {
    // The JDBC 3 holdability, savepoint and extra prepare and create overloads all throw
    // UnsupportedOperationException.
    throw new UnsupportedOperationException(ErrorMessages.makeShouldNotOccurError());
  }

  public int getHoldability()
    throws SQLException
  {
    throw new UnsupportedOperationException(ErrorMessages.makeShouldNotOccurError());
  }

  public Savepoint setSavepoint()
    throws SQLException
  {
    throw new UnsupportedOperationException(ErrorMessages.makeShouldNotOccurError());
  }

  public Savepoint setSavepoint(final String savepointName)
    throws SQLException
  {
    throw new UnsupportedOperationException(ErrorMessages.makeShouldNotOccurError());
  }

  public void rollback(final Savepoint savepoint)
    throws SQLException
  {
    throw new UnsupportedOperationException(ErrorMessages.makeShouldNotOccurError());
  }

  public void releaseSavepoint(final Savepoint savepoint)
    throws SQLException
  {
    throw new UnsupportedOperationException(ErrorMessages.makeShouldNotOccurError());
  }

  public Statement createStatement(final int resultSetType, final int resultSetConcurrency, final int resultSetHoldability)
    throws SQLException
  {
    throw new UnsupportedOperationException(ErrorMessages.makeShouldNotOccurError());
  }

  public PreparedStatement prepareStatement(final String sql, final int resultSetType, final int resultSetConcurrency, final int resultSetHoldability)
    throws SQLException
  {
    throw new UnsupportedOperationException(ErrorMessages.makeShouldNotOccurError());
  }

  public CallableStatement prepareCall(final String sql, final int resultSetType, final int resultSetConcurrency, final int resultSetHoldability)
    throws SQLException
  {
    throw new UnsupportedOperationException(ErrorMessages.makeShouldNotOccurError());
  }

  public PreparedStatement prepareStatement(final String sql, final int autoGeneratedKeys)
    throws SQLException
  {
    throw new UnsupportedOperationException(ErrorMessages.makeShouldNotOccurError());
  }

  public PreparedStatement prepareStatement(final String sql, final int[] columnIndexes)
    throws SQLException
  {
    throw new UnsupportedOperationException(ErrorMessages.makeShouldNotOccurError());
  }

  public PreparedStatement prepareStatement(final String sql, final String[] columnNames)
    throws SQLException
  {
    throw new UnsupportedOperationException();
  }

  private final void closeAllPreparedStatements()
    throws SQLException
  {
    closePreparedStatements();
    // Closes the current map, then pops and closes each stacked map. Afterwards the stack is empty
    // and preparedStatements refers to the outermost map, now empty.
    while (!preparedStatementsStack.isEmpty())
    {
      preparedStatements = (Map) preparedStatementsStack.pop();
      closePreparedStatements();
    }
  }

  private final void closePreparedStatements()
    throws SQLException
  {
    synchronized (preparedStatements)
    {
      // Each statement is removed through the iterator after it is closed; an SQLException from
      // one close ends the loop and leaves the remaining entries in the map.
      for (Iterator it = preparedStatements.values().iterator(); it.hasNext();)
      {
        ((FlowChartPreparedStatement) it.next()).closeFromConnection();
        it.remove();
      }
    }
  }

  public void removePreparedStatement(final String sql)
  {
    synchronized (preparedStatements)
    {
      // Drops only this SQL's entry in the current map; the statement itself is not closed here.
      preparedStatements.remove(sql);
    }
  }
  
  public long getLastValidityCheck()
  {
    return lastValidityCheck;
  }
  
  public void setLastValidityCheck(long lastValidityCheck)
  {
    // Setting zero makes the next isValid call run its query whatever the time.
    this.lastValidityCheck = lastValidityCheck;
  }

  // The JDBC 4 methods hand on to the wrapped connection.
  public Clob createClob()
    throws SQLException
  {
    // Each JDBC 4 call hands its arguments to con and returns its result unchanged.
    return con.createClob();
  }

  public Blob createBlob()
    throws SQLException
  {
    return con.createBlob();
  }

  public NClob createNClob()
    throws SQLException
  {
    return con.createNClob();
  }

  public SQLXML createSQLXML()
    throws SQLException
  {
    return con.createSQLXML();
  }

  public boolean isValid(int timeout)
    throws SQLException
  {
    return con.isValid(timeout);
  }

  public void setClientInfo(String name, String value)
    throws SQLClientInfoException
  {
    con.setClientInfo(name, value);
  }

  public void setClientInfo(Properties properties)
    throws SQLClientInfoException
  {
    con.setClientInfo(properties);
  }

  public String getClientInfo(String name)
    throws SQLException
  {
    return con.getClientInfo(name);
  }

  public Properties getClientInfo()
    throws SQLException
  {
    return con.getClientInfo();
  }

  public Array createArrayOf(String typeName, Object[] elements)
    throws SQLException
  {
    return con.createArrayOf(typeName, elements);
  }

  public Struct createStruct(String typeName, Object[] attributes)
    throws SQLException
  {
    return con.createStruct(typeName, attributes);
  }

  public void setSchema(String schema)
    throws SQLException
  {
    con.setSchema(schema);
  }

  public String getSchema()
    throws SQLException
  {
    return con.getSchema();
  }

  public void abort(Executor executor)
    throws SQLException
  {
    con.abort(executor);
  }

  public void setNetworkTimeout(Executor executor, int milliseconds)
    throws SQLException
  {
    con.setNetworkTimeout(executor, milliseconds);
  }

  public int getNetworkTimeout()
    throws SQLException
  {
    return con.getNetworkTimeout();
  }

  public <T> T unwrap(Class<T> iface)
    throws SQLException
  {
    return con.unwrap(iface);
  }

  public boolean isWrapperFor(Class<?> iface)
    throws SQLException
  {
    return con.isWrapperFor(iface);
  }

  public AbstractConnection(final ConnectionPool connectionPool
                           ,final Connection con
                           ,final ConnectionGovernor governor
                           ,final Master master
                           ,final boolean assignTxId
                           ,final Logger log)
  {
    // No autocommit change or validity check happens here; checkAutoCommit and isValid are
    // separate calls.
    this.connectionPool = connectionPool;
    this.con = con;
    this.master = master;
    this.assignTxId = assignTxId;
    this.log = log;
    this.governor = governor;
  }
}
