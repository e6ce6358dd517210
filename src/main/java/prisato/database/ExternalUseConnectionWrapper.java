package prisato.database;

import prisato.ErrorMessages;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;

/**
 * The engine's database connection as handed to the flow charts' own code when security is on.
 * It works as the connection it wraps, but refuses SQL that names one of the engine's tables, so
 * the engine's data can only be reached through the engine.
 */
public class ExternalUseConnectionWrapper implements Connection {

    /**
     * Every call goes to this connection; only the SQL text is checked first.
     */
    private final Connection connection;

    /**
     * The toString of each element is matched; the list is kept as given, not copied.
     */
    private final List tableNames;

    /**
     * Throws an SQLException if the SQL names one of the engine's tables, in any case.
     */
    private void checkTables(String sql) throws SQLException {
        // Null SQL is passed on unchecked, for the wrapped connection to handle.
        if (sql == null) {
            return;
        }
        for (Iterator it = tableNames.iterator(); it.hasNext();) {
            String tableName = it.next().toString();
            // Pattern.quote keeps the table name literal. A name only matches where no letter,
            // digit, _, $ or # touches either side: with a table FLOW_RUN, "select * from
            // flow_run" is refused, but "flow_runs" and "my_flow_run" pass.
            Pattern pattern = Pattern.compile("(?<![A-Za-z0-9_$#])" + Pattern.quote(tableName) + "(?![A-Za-z0-9_$#])",
                Pattern.CASE_INSENSITIVE);
            // find, not matches: the name may appear anywhere in the SQL, including comments and
            // quoted text.
            if (pattern.matcher(sql).find()) {
                throw new SQLException(ErrorMessages.makeEngineTableAccessError(tableName));
            }
        }
    }

    /**
     * Statements get their SQL when executed, so the SQL is checked there.
     */
    private Statement wrap(final Statement statement) {
        // Only the Statement interface is proxied, so a cast to a driver's own statement class
        // fails.
        return (Statement) Proxy.newProxyInstance(Statement.class.getClassLoader(), new Class[] { Statement.class },
            new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    // Every execute method and addBatch whose first argument is SQL text is
                    // checked; executeBatch takes no text and runs what addBatch already checked.
                    if (args != null && args.length > 0 && args[0] instanceof String
                        && (method.getName().startsWith("execute") || method.getName().equals("addBatch"))) {
                        checkTables((String) args[0]);
                    }
                    try {
                        return method.invoke(statement, args);
                    } catch (InvocationTargetException e) {
                        // Unwraps the reflection wrapper so callers see the driver's own
                        // SQLException.
                        throw e.getTargetException();
                    }
                }
            });
    }

    /**
     * Every createStatement overload returns the checking proxy; a plain statement would let any
     * SQL through.
     */
    public Statement createStatement() throws SQLException {
        return wrap(connection.createStatement());
    }

    /**
     * Prepared and callable statements get their SQL here, so it is checked once at creation and
     * the driver's statement is returned as is.
     */
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        checkTables(sql);
        return connection.prepareStatement(sql);
    }

    public CallableStatement prepareCall(String sql) throws SQLException {
        checkTables(sql);
        return connection.prepareCall(sql);
    }

    /**
     * Checked as well, though this only translates the SQL.
     */
    public String nativeSQL(String sql) throws SQLException {
        checkTables(sql);
        return connection.nativeSQL(sql);
    }

    public void setAutoCommit(boolean autoCommit) throws SQLException {
        connection.setAutoCommit(autoCommit);
    }

    public boolean getAutoCommit() throws SQLException {
        return connection.getAutoCommit();
    }

    public void commit() throws SQLException {
        connection.commit();
    }

    public void rollback() throws SQLException {
        connection.rollback();
    }

    public void close() throws SQLException {
        connection.close();
    }

    public boolean isClosed() throws SQLException {
        return connection.isClosed();
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        return connection.getMetaData();
    }

    public void setReadOnly(boolean readOnly) throws SQLException {
        connection.setReadOnly(readOnly);
    }

    public boolean isReadOnly() throws SQLException {
        return connection.isReadOnly();
    }

    public void setCatalog(String catalog) throws SQLException {
        connection.setCatalog(catalog);
    }

    public String getCatalog() throws SQLException {
        return connection.getCatalog();
    }

    public void setTransactionIsolation(int level) throws SQLException {
        connection.setTransactionIsolation(level);
    }

    public int getTransactionIsolation() throws SQLException {
        return connection.getTransactionIsolation();
    }

    public SQLWarning getWarnings() throws SQLException {
        return connection.getWarnings();
    }

    public void clearWarnings() throws SQLException {
        connection.clearWarnings();
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        return wrap(connection.createStatement(resultSetType, resultSetConcurrency));
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        checkTables(sql);
        return connection.prepareStatement(sql, resultSetType, resultSetConcurrency);
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        checkTables(sql);
        return connection.prepareCall(sql, resultSetType, resultSetConcurrency);
    }

    public Map getTypeMap() throws SQLException {
        return connection.getTypeMap();
    }

    public void setTypeMap(Map map) throws SQLException {
        connection.setTypeMap(map);
    }

    public void setHoldability(int holdability) throws SQLException {
        connection.setHoldability(holdability);
    }

    public int getHoldability() throws SQLException {
        return connection.getHoldability();
    }

    public Savepoint setSavepoint() throws SQLException {
        return connection.setSavepoint();
    }

    public Savepoint setSavepoint(String savepointName) throws SQLException {
        return connection.setSavepoint(savepointName);
    }

    public void rollback(Savepoint savepoint) throws SQLException {
        connection.rollback(savepoint);
    }

    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        connection.releaseSavepoint(savepoint);
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return wrap(connection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability));
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        checkTables(sql);
        return connection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        checkTables(sql);
        return connection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        checkTables(sql);
        return connection.prepareStatement(sql, autoGeneratedKeys);
    }

    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        checkTables(sql);
        return connection.prepareStatement(sql, columnIndexes);
    }

    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        checkTables(sql);
        return connection.prepareStatement(sql, columnNames);
    }

    public Clob createClob() throws SQLException {
        return connection.createClob();
    }

    public Blob createBlob() throws SQLException {
        return connection.createBlob();
    }

    public NClob createNClob() throws SQLException {
        return connection.createNClob();
    }

    public SQLXML createSQLXML() throws SQLException {
        return connection.createSQLXML();
    }

    public boolean isValid(int timeout) throws SQLException {
        return connection.isValid(timeout);
    }

    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        connection.setClientInfo(name, value);
    }

    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        connection.setClientInfo(properties);
    }

    public String getClientInfo(String name) throws SQLException {
        return connection.getClientInfo(name);
    }

    public Properties getClientInfo() throws SQLException {
        return connection.getClientInfo();
    }

    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        return connection.createArrayOf(typeName, elements);
    }

    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        return connection.createStruct(typeName, attributes);
    }

    public void setSchema(String schema) throws SQLException {
        connection.setSchema(schema);
    }

    public String getSchema() throws SQLException {
        return connection.getSchema();
    }

    public void abort(Executor executor) throws SQLException {
        connection.abort(executor);
    }

    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        connection.setNetworkTimeout(executor, milliseconds);
    }

    public int getNetworkTimeout() throws SQLException {
        return connection.getNetworkTimeout();
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Asking for Connection or this class returns the wrapper itself.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        // Any other Connection type is refused, so the wrapped connection cannot be reached by
        // unwrapping and then used unchecked.
        if (Connection.class.isAssignableFrom(iface)) {
            throw new SQLException("Cannot unwrap to " + iface.getName());
        }
        // Other interfaces come from the wrapped connection.
        return connection.unwrap(iface);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return connection.isWrapperFor(iface);
    }
    /**
     * tableNames holds the engine's table names to refuse.
     */
    public ExternalUseConnectionWrapper(Connection connection, List tableNames) {
        this.connection = connection;
        this.tableNames = tableNames;
    }
}
