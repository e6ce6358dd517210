/*
 * Wraps a driver PreparedStatement so that the engine can use it while logging each statement with
 * its bound values filled in. Setters that record a value first store it in a TreeMap keyed by
 * parameter index and then pass it to the wrapped statement. Before delegating, the execute
 * methods check that the Master is not locked, log the SQL and call the ConnectionGovernor, though
 * not every variant does all three. The AbstractConnection that created the statement holds it
 * under its SQL text, so close() unregisters it by that text before the text is overwritten.
 */
package prisato.database;

import flux.logging.Level;
import flux.logging.Logger;

import prisato.ErrorMessages;
import prisato.Master;
import prisato.Util;
import prisato.logging.Loggers;
import prisato.time_expression.IntegerPool;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.NClob;
import java.sql.RowId;
import java.sql.SQLXML;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

public class FlowChartPreparedStatement implements PreparedStatement {

  /**
   * Result set from the latest executeQuery call. It is closed before the next query replaces it
   * and by closeResultSet, and it is null when none is open.
   */
  private ResultSet rs;
  private PreparedStatement ps;
  private Master master;
  private Logger logger;
  /**
   * Bound values by parameter index, kept only to build the log message. The TreeMap's ordering
   * hands them to makeLogMessageWithParameters in index order (1, 2, 3), matching the '?' marks
   * from left to right.
   */
  private SortedMap psParameters = new TreeMap();
  /**
   * SQL text as prepared. It is the template for the log message, the key for removal from the
   * owning connection, and what toString returns.
   */
  private String sql;
  private AbstractConnection con;
  private ConnectionGovernor governor;
  /**
   * When false, no SQL is logged, and logSql() does not clear the recorded values after execution.
   */
  private boolean logSql;

  public void close() throws SQLException {
    // Unregisters from the owning connection first, because closeFromConnection replaces sql and
    // the removal is keyed by that text.
    con.removePreparedStatement(sql);
    closeFromConnection();
  }

  /**
   * Closes the open result set and the driver statement without unregistering from the connection;
   * after this, toString reports the statement as closed.
   */
  public void closeFromConnection() throws SQLException {
    closeResultSet();
    sql = "This prepared statement has been closed.";
    ps.close();
  }

  /**
   * Does nothing when no result set is open, and setting rs to null makes a second call a no-op
   * too.
   */
  public void closeResultSet() throws SQLException {
    if (rs != null) {
      rs.close();
      rs = null;
    }
  }

  public boolean execute(String sql) throws SQLException {
    this.master.assertNotLocked();
    // The passed text is upper-cased before logging and execution, so both the log and the driver
    // receive the converted text; the prepared sql field is left as it is.
    sql = sql.toUpperCase();
    if (logSql) {
    logSql(sql);
    }
    return this.ps.execute(sql);
  }

  public ResultSet executeQuery() throws SQLException {
    this.master.assertNotLocked();
    // Only one result set is held at a time: the previous one is closed before the query runs.
    if (rs != null) {
      rs.close();
      rs = null;
    }
    // Logs with the recorded values substituted and then clears them, so the next execution's log
    // shows only values set after this call.
    logSql();
    // The governor is called after logging and before the driver runs the query, so a failure
    // there leaves the query unrun.
    this.governor.requestConnection();
    this.rs = this.ps.executeQuery();
    return rs;
  }

  public ResultSet executeQuery(String sql) throws SQLException {
    this.master.assertNotLocked();
    if (rs != null) {
      rs.close();
      rs = null;
    }
    // As in execute(String), the passed text is upper-cased for both the log and the driver.
    sql = sql.toUpperCase();
    if (logSql) {
      logSql(sql);
    }
    this.governor.requestConnection();
    this.rs = this.ps.executeQuery(sql);
    return rs;
  }

  public int executeUpdate(String sql) throws SQLException {
    this.master.assertNotLocked();
    sql = sql.toUpperCase();
    if (logSql) {
      logSql(sql);
    }
    this.governor.requestConnection();
    return this.ps.executeUpdate(sql);
  }

  public void addBatch() throws SQLException {
    // Batch calls pass straight through and record nothing for the log, and executeBatch logs no
    // SQL.
    this.ps.addBatch();
  }

  public void addBatch(String sql) throws SQLException {
    this.ps.addBatch(sql);
  }

  public void cancel() throws SQLException {
    this.ps.cancel();
  }

  public void clearBatch() throws SQLException {
    this.ps.clearBatch();
  }

  public void clearParameters() throws SQLException {
    // Clears the driver's bindings and the logged copies together, so the next log line shows no
    // stale values.
    this.ps.clearParameters();
    this.psParameters.clear();
  }

  public void clearWarnings() throws SQLException {
    this.ps.clearWarnings();
  }

  public boolean execute() throws SQLException {
    // Logs and calls the governor like executeUpdate(), but runs without the Master lock check.
    logSql();
    this.governor.requestConnection();
    return this.ps.execute();
  }

  public int[] executeBatch() throws SQLException {
    this.governor.requestConnection();
    return this.ps.executeBatch();
  }

  public int executeUpdate() throws SQLException {
    this.master.assertNotLocked();
    logSql();
    this.governor.requestConnection();
    return this.ps.executeUpdate();
  }

  public Connection getConnection() throws SQLException {
    return this.ps.getConnection();
  }

  public int getFetchDirection() throws SQLException {
    return this.ps.getFetchDirection();
  }

  public int getFetchSize() throws SQLException {
    return this.ps.getFetchSize();
  }

  public ResultSetMetaData getMetaData() throws SQLException {
    return this.ps.getMetaData();
  }

  public int getMaxFieldSize() throws SQLException {
    return this.ps.getMaxFieldSize();
  }

  public int getMaxRows() throws SQLException {
    return this.ps.getMaxRows();
  }

  public boolean getMoreResults() throws SQLException {
    return this.ps.getMoreResults();
  }

  public int getQueryTimeout() throws SQLException {
    return this.ps.getQueryTimeout();
  }

  /**
   * Returns the driver's current result set rather than the one held in rs, so closeResultSet does
   * not track results obtained this way.
   */
  public ResultSet getResultSet() throws SQLException {
    return this.ps.getResultSet();
  }

  public int getResultSetConcurrency() throws SQLException {
    return this.ps.getResultSetConcurrency();
  }

  public int getResultSetType() throws SQLException {
    return this.ps.getResultSetType();
  }

  public int getUpdateCount() throws SQLException {
    return this.ps.getUpdateCount();
  }

  public SQLWarning getWarnings() throws SQLException {
    return this.ps.getWarnings();
  }

  public void setArray(int i, Array x) throws SQLException {
    // Each recording setter stores its value under the index before binding it, so the value is in
    // the map even if the driver call then throws.
    psParameters.put(IntegerPool.findInteger(i), x);
    this.ps.setArray(i, x);
  }

  public void setAsciiStream(int parameterIndex,
                             InputStream x,
                             int length) throws SQLException {
    // Stream setters with an int length bind without recording a value.
    this.ps.setAsciiStream(parameterIndex, x, length);
  }

  public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
    psParameters.put(IntegerPool.findInteger(parameterIndex), x);
    this.ps.setBigDecimal(parameterIndex, x);
  }

  public void setBlob(int i, Blob x) throws SQLException {
    psParameters.put(IntegerPool.findInteger(i), x);
    this.ps.setBlob(i, x);
  }

  public void setBoolean(int parameterIndex, boolean x) throws SQLException {
    // Primitives are boxed for the map, and the boxed value's toString is what appears in the log,
    // e.g. true or 3.5.
    psParameters.put(IntegerPool.findInteger(parameterIndex), new Boolean(x));
    this.ps.setBoolean(parameterIndex, x);
  }

  public void setBinaryStream(int parameterIndex,
                              InputStream x, int length) throws SQLException {
    this.ps.setBinaryStream(parameterIndex, x, length);
  }

  public void setByte(int parameterIndex, byte x) throws SQLException {
    psParameters.put(IntegerPool.findInteger(parameterIndex), new Byte(x));
    this.ps.setByte(parameterIndex, x);
  }

  public void setBytes(int parameterIndex, byte[] x) throws SQLException {
    psParameters.put(IntegerPool.findInteger(parameterIndex), x);
    this.ps.setBytes(parameterIndex, x);
  }

  public void setClob(int i, Clob x) throws SQLException {
    // This Clob overload, like setRef and the int-length stream setters, records nothing for the
    // log.
    this.ps.setClob(i, x);
  }

  public void setCharacterStream(int parameterIndex,
                                 Reader reader,
                                 int length) throws SQLException {
    this.ps.setCharacterStream(parameterIndex, reader, length);
  }

  public void setCursorName(String name) throws SQLException {
    this.ps.setCursorName(name);
  }

  public void setDate(int parameterIndex, Date x) throws SQLException {
    psParameters.put(IntegerPool.findInteger(parameterIndex), x);
    this.ps.setDate(parameterIndex, x);
  }

  public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
    psParameters.put(IntegerPool.findInteger(parameterIndex), x);
    this.ps.setDate(parameterIndex, x, cal);
  }

  public void setDouble(int parameterIndex, double x) throws SQLException {
    psParameters.put(IntegerPool.findInteger(parameterIndex), new Double(x));
    this.ps.setDouble(parameterIndex, x);
  }

  public void setEscapeProcessing(boolean enable) throws SQLException {
    this.ps.setEscapeProcessing(enable);
  }

  public void setFetchDirection(int direction) throws SQLException {
    this.ps.setFetchDirection(direction);
  }

  public void setFetchSize(int rows) throws SQLException {
    this.ps.setFetchSize(rows);
  }

  public void setFloat(int parameterIndex, float x) throws SQLException {
    psParameters.put(IntegerPool.findInteger(parameterIndex), new Float(x));
    this.ps.setFloat(parameterIndex, x);
  }

  public void setInt(int parameterIndex, int x) throws SQLException {
    psParameters.put(IntegerPool.findInteger(parameterIndex), new Integer(x));
    this.ps.setInt(parameterIndex, x);
  }

  public void setLong(int parameterIndex, long x) throws SQLException {
    psParameters.put(IntegerPool.findInteger(parameterIndex), new Long(x));
    this.ps.setLong(parameterIndex, x);
  }

  public void setMaxFieldSize(int max) throws SQLException {
    this.ps.setMaxFieldSize(max);
  }

  public void setMaxRows(int max) throws SQLException {
    this.ps.setMaxRows(max);
  }

  public void setNull(int parameterIndex, int sqlType) throws SQLException {
    // A null is recorded under the index so the parameter occupies its slot in the map, but
    // makeLogMessageWithParameters substitutes only non-null values.
    psParameters.put(IntegerPool.findInteger(parameterIndex), null);
    this.ps.setNull(parameterIndex, sqlType);
  }

  public void setNull(int paramIndex, int sqlType, String typeName) throws SQLException {
    psParameters.put(IntegerPool.findInteger(paramIndex), null);
    ps.setNull(paramIndex, sqlType, typeName);
  }

  public void setObject(int parameterIndex,
                        Object x,
                        int targetSqlType,
                        int scale) throws SQLException {
    if (x == null) {
      // A null object is routed through setNull with the target type, so the driver receives a
      // typed null instead of setObject(null).
      this.setNull(parameterIndex, targetSqlType);
    }
    else {
      psParameters.put(IntegerPool.findInteger(parameterIndex), x);
      this.ps.setObject(parameterIndex, x, targetSqlType, scale);
    }
  }

  public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
    if (x == null) {
      this.setNull(parameterIndex, targetSqlType);
    }
    else {
      psParameters.put(IntegerPool.findInteger(parameterIndex), x);
      this.ps.setObject(parameterIndex, x, targetSqlType);
    }
  }

  public void setObject(int parameterIndex, Object x) throws SQLException {
    // This untyped overload passes a null straight to the driver's setObject.
    psParameters.put(IntegerPool.findInteger(parameterIndex), x);
    this.ps.setObject(parameterIndex, x);
  }

  public void setQueryTimeout(int seconds) throws SQLException {
    this.ps.setQueryTimeout(seconds);
  }

  public void setRef(int i, Ref x) throws SQLException {
    this.ps.setRef(i, x);
  }

  public void setShort(int parameterIndex, short x) throws SQLException {
    psParameters.put(IntegerPool.findInteger(parameterIndex), new Short(x));
    this.ps.setShort(parameterIndex, x);
  }

  public void setString(int parameterIndex, String x) throws SQLException {
    psParameters.put(IntegerPool.findInteger(parameterIndex), x);
    this.ps.setString(parameterIndex, x);
  }

  public void setTime(int parameterIndex, Time x) throws SQLException {
    psParameters.put(IntegerPool.findInteger(parameterIndex), x);
    this.ps.setTime(parameterIndex, x);
  }

  public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
    psParameters.put(IntegerPool.findInteger(parameterIndex), x);
    this.ps.setTime(parameterIndex, x, cal);
  }

  public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
    psParameters.put(IntegerPool.findInteger(parameterIndex), x);
    this.ps.setTimestamp(parameterIndex, x);
  }

  public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
    psParameters.put(IntegerPool.findInteger(parameterIndex), x);
    this.ps.setTimestamp(parameterIndex, x, cal);
  }

  /**
   * @deprecated
   *
   * <br>
   * Replaced by setCharacterStream().
   * <br>
   * You should use do the following instead:
   * <code>
   * InputStreamReader reader = new InputStreamReader(x,"UnicodeBigUnmarked");
   * setCharacterStream(parameterIndex, reader, length);
   * </code>
   */
  public void setUnicodeStream(int parameterIndex,
                               InputStream x,
                               int length) throws SQLException {
    // Always throws the unchecked UnsupportedOperationException rather than an SQLException.
    throw new UnsupportedOperationException(ErrorMessages.makeShouldNotOccurError());
  }

  public String toString() {
    return sql;
  }

  ////////////////////////////////////////////////////////////////
  // unsupported ops
  ////////////////////////////////////////////////////////////////

  public void setURL(int parameterIndex, URL x) throws SQLException {
    // Every operation in this section throws UnsupportedOperationException, which callers catching
    // only SQLException will not catch.
    throw new UnsupportedOperationException(ErrorMessages.makeShouldNotOccurError());
  }

  public boolean getMoreResults(int current) throws SQLException {
    throw new UnsupportedOperationException(ErrorMessages.makeShouldNotOccurError());
  }

  public ParameterMetaData getParameterMetaData() throws SQLException {
    throw new UnsupportedOperationException(ErrorMessages.makeShouldNotOccurError());
  }

  public ResultSet getGeneratedKeys() throws SQLException {
    throw new UnsupportedOperationException(ErrorMessages.makeShouldNotOccurError());
  }

  public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
    throw new UnsupportedOperationException(ErrorMessages.makeShouldNotOccurError());
  }

  public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
    throw new UnsupportedOperationException(ErrorMessages.makeShouldNotOccurError());
  }

  public int executeUpdate(String sql, String[] columnNames) throws SQLException {
    throw new UnsupportedOperationException(ErrorMessages.makeShouldNotOccurError());
  }

  public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
    throw new UnsupportedOperationException(ErrorMessages.makeShouldNotOccurError());
  }

  public boolean execute(String sql, int[] columnIndexes) throws SQLException {
    throw new UnsupportedOperationException(ErrorMessages.makeShouldNotOccurError());
  }

  public boolean execute(String sql, String[] columnNames) throws SQLException {
    throw new UnsupportedOperationException(ErrorMessages.makeShouldNotOccurError());
  }

  public int getResultSetHoldability() throws SQLException {
    throw new UnsupportedOperationException(ErrorMessages.makeShouldNotOccurError());
  }

  ////////////////////////////////////////////////////////////////
  //  Private methods
  ////////////////////////////////////////////////////////////////

  private final void logSql(String sql) {
    // The flag is checked again here, so callers need not check it themselves.
    if (logSql) {
      this.logger.finest(sql);
    }
  }

  private final void logSql() {
    if (logSql) {
      if (this.logger instanceof Loggers) {
        // A Loggers instance fans out: the message is built and written once for each of its
        // loggers that accepts FINEST, and the DEBUG stack trace is captured anew each time.
        Iterator it = ((Loggers)this.logger).loggableLoggers(Level.FINEST).iterator();
        while (it.hasNext()) {
          Logger log = (Logger) it.next();
          log.finest(makeLogMessageWithParameters());
        }
      }
      else if (this.logger.isLoggable(Level.FINEST)) {
        // A single logger builds the message only when FINEST is enabled, which avoids the string
        // work otherwise.
        this.logger.finest(makeLogMessageWithParameters());
      }
      // Clearing happens whether or not anything was written, so values bound for this execution
      // never carry into the next log line.
      this.psParameters.clear();
    }
  }

  private final String makeLogMessageWithParameters() {
    // With no recorded values, the message is the raw SQL, with no trimming or trailing semicolon.
    String message = this.sql;
    if (!psParameters.isEmpty()) {
      StringBuffer msgBuf = new StringBuffer(message);
      Iterator iterator = this.psParameters.values().iterator();
      // Each '?' is replaced, leftmost first, by the next value in index order, and the buffer is
      // searched again after each insertion. For example, SELECT * FROM T WHERE A = ? AND B = ?
      // with 1 -> 5 and 2 -> x becomes SELECT * FROM T WHERE A = 5 AND B = x;
      int questionIndex = msgBuf.indexOf("?");
      // The loop stops when either the marks or the values run out, so extra marks stay as '?' and
      // extra values are dropped.
      while(questionIndex!=-1 && iterator.hasNext()) {
        Object o = iterator.next();
        if (o!=null) {
          String value = o.toString();
          msgBuf.deleteCharAt(questionIndex);
          msgBuf.insert(questionIndex,value);
          questionIndex = msgBuf.indexOf("?");
        }
      }
      // Trims surrounding whitespace and appends a semicolon, only on the path with recorded
      // values.
      message = new StringBuffer().append(msgBuf.toString().trim()).append(";").toString();
    }
    // Any value of the DEBUG system property, even an empty one, appends the current thread's call
    // stack to the message.
    String debugProp = System.getProperty("DEBUG");
    if (debugProp!=null) {
      try {
        // Throwing and catching a fresh exception captures the stack at this point without
        // affecting the caller.
        throw new Exception();
      }
      catch (Exception e) {
        String stackTrace = Util.getStackTrace(e);
        // Keeps the text from the first line break onward, leaving out the first line.
        stackTrace = stackTrace.substring(stackTrace.indexOf('\n'));
        message = new StringBuffer().append(message).append("\nStack trace: ").append(stackTrace).toString();
      }
    }
    return message;
  }

  // The JDBC 4 setters record their value for the SQL log like the others.
  public void setRowId(int parameterIndex, RowId x) throws SQLException {
    psParameters.put(IntegerPool.findInteger(parameterIndex), x);
    this.ps.setRowId(parameterIndex, x);
  }

  public void setNString(int parameterIndex, String x) throws SQLException {
    psParameters.put(IntegerPool.findInteger(parameterIndex), x);
    this.ps.setNString(parameterIndex, x);
  }

  public void setNCharacterStream(int parameterIndex, Reader x, long length) throws SQLException {
    psParameters.put(IntegerPool.findInteger(parameterIndex), x);
    this.ps.setNCharacterStream(parameterIndex, x, length);
  }

  public void setNClob(int parameterIndex, NClob x) throws SQLException {
    psParameters.put(IntegerPool.findInteger(parameterIndex), x);
    this.ps.setNClob(parameterIndex, x);
  }

  public void setClob(int parameterIndex, Reader x, long length) throws SQLException {
    psParameters.put(IntegerPool.findInteger(parameterIndex), x);
    this.ps.setClob(parameterIndex, x, length);
  }

  public void setBlob(int parameterIndex, InputStream x, long length) throws SQLException {
    psParameters.put(IntegerPool.findInteger(parameterIndex), x);
    this.ps.setBlob(parameterIndex, x, length);
  }

  public void setNClob(int parameterIndex, Reader x, long length) throws SQLException {
    psParameters.put(IntegerPool.findInteger(parameterIndex), x);
    this.ps.setNClob(parameterIndex, x, length);
  }

  public void setSQLXML(int parameterIndex, SQLXML x) throws SQLException {
    psParameters.put(IntegerPool.findInteger(parameterIndex), x);
    this.ps.setSQLXML(parameterIndex, x);
  }

  public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
    psParameters.put(IntegerPool.findInteger(parameterIndex), x);
    this.ps.setAsciiStream(parameterIndex, x, length);
  }

  public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
    psParameters.put(IntegerPool.findInteger(parameterIndex), x);
    this.ps.setBinaryStream(parameterIndex, x, length);
  }

  public void setCharacterStream(int parameterIndex, Reader x, long length) throws SQLException {
    psParameters.put(IntegerPool.findInteger(parameterIndex), x);
    this.ps.setCharacterStream(parameterIndex, x, length);
  }

  public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
    psParameters.put(IntegerPool.findInteger(parameterIndex), x);
    this.ps.setAsciiStream(parameterIndex, x);
  }

  public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
    psParameters.put(IntegerPool.findInteger(parameterIndex), x);
    this.ps.setBinaryStream(parameterIndex, x);
  }

  public void setCharacterStream(int parameterIndex, Reader x) throws SQLException {
    psParameters.put(IntegerPool.findInteger(parameterIndex), x);
    this.ps.setCharacterStream(parameterIndex, x);
  }

  public void setNCharacterStream(int parameterIndex, Reader x) throws SQLException {
    psParameters.put(IntegerPool.findInteger(parameterIndex), x);
    this.ps.setNCharacterStream(parameterIndex, x);
  }

  public void setClob(int parameterIndex, Reader x) throws SQLException {
    psParameters.put(IntegerPool.findInteger(parameterIndex), x);
    this.ps.setClob(parameterIndex, x);
  }

  public void setBlob(int parameterIndex, InputStream x) throws SQLException {
    psParameters.put(IntegerPool.findInteger(parameterIndex), x);
    this.ps.setBlob(parameterIndex, x);
  }

  public void setNClob(int parameterIndex, Reader x) throws SQLException {
    psParameters.put(IntegerPool.findInteger(parameterIndex), x);
    this.ps.setNClob(parameterIndex, x);
  }

  public boolean isClosed() throws SQLException {
    // Lifecycle and wrapper queries delegate to the driver statement, so unwrap can expose the
    // driver object, whose calls skip logging and the governor.
    return this.ps.isClosed();
  }

  public void setPoolable(boolean poolable) throws SQLException {
    this.ps.setPoolable(poolable);
  }

  public boolean isPoolable() throws SQLException {
    return this.ps.isPoolable();
  }

  public void closeOnCompletion() throws SQLException {
    this.ps.closeOnCompletion();
  }

  public boolean isCloseOnCompletion() throws SQLException {
    return this.ps.isCloseOnCompletion();
  }

  public <T> T unwrap(Class<T> iface) throws SQLException {
    return this.ps.unwrap(iface);
  }

  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    return this.ps.isWrapperFor(iface);
  }

  ////////////////////////////////////////////////////////////////
  //  Constructors
  ////////////////////////////////////////////////////////////////

  public FlowChartPreparedStatement(AbstractConnection con, PreparedStatement ps,
                                    ConnectionGovernor governor, Master master,
                                    String sql, Logger log, boolean logSql) {
    // No result set or recorded values exist yet. The wrapped ps, which close() later closes, and
    // the logger when logSql is true, are dereferenced without null checks.
    this.master = master;
    this.ps = ps;
    this.sql = sql;
    this.logger = log;
    this.con = con;
    this.governor = governor;
    this.logSql = logSql;
  }
}
