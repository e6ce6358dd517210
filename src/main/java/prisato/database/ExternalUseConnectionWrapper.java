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

    private final Connection connection;

    private final List tableNames;

    /**
     * Throws an SQLException if the SQL names one of the engine's tables, in any case.
     */
    private void checkTables(String sql) throws SQLException {
        if (sql == null) {
            return;
        }
        for (Iterator it = tableNames.iterator(); it.hasNext();) {
            String tableName = it.next().toString();
            Pattern pattern = Pattern.compile("(?<![A-Za-z0-9_$#])" + Pattern.quote(tableName) + "(?![A-Za-z0-9_$#])",
                Pattern.CASE_INSENSITIVE);
            if (pattern.matcher(sql).find()) {
                throw new SQLException(ErrorMessages.makeEngineTableAccessError(tableName));
            }
        }
    }

    /**
     * Statements get their SQL when executed, so the SQL is checked there.
     */
    private Statement wrap(final Statement statement) {
        return (Statement) Proxy.newProxyInstance(Statement.class.getClassLoader(), new Class[] { Statement.class },
            new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    if (args != null && args.length > 0 && args[0] instanceof String
                        && (method.getName().startsWith("execute") || method.getName().equals("addBatch"))) {
                        checkTables((String) args[0]);
                    }
                    try {
                        return method.invoke(statement, args);
                    } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    }
                }
            });
    }

    public Statement createStatement() throws SQLException {
        return wrap(connection.createStatement());
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        checkTables(sql);
        return connection.prepareStatement(sql);
    }

    public CallableStatement prepareCall(String sql) throws SQLException {
        checkTables(sql);
        return connection.prepareCall(sql);
    }

    public String nativeSQL(String sql) throws SQLException {
        checkTables(sql);
        return connection.nativeSQL(sql);
    }

    public void setAutoCommit(boolean arg0) throws SQLException {
        connection.setAutoCommit(arg0);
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

    public void setReadOnly(boolean arg0) throws SQLException {
        connection.setReadOnly(arg0);
    }

    public boolean isReadOnly() throws SQLException {
        return connection.isReadOnly();
    }

    public void setCatalog(String arg0) throws SQLException {
        connection.setCatalog(arg0);
    }

    public String getCatalog() throws SQLException {
        return connection.getCatalog();
    }

    public void setTransactionIsolation(int arg0) throws SQLException {
        connection.setTransactionIsolation(arg0);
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

    public Statement createStatement(int arg0, int arg1) throws SQLException {
        return wrap(connection.createStatement(arg0, arg1));
    }

    public PreparedStatement prepareStatement(String sql, int arg1, int arg2) throws SQLException {
        checkTables(sql);
        return connection.prepareStatement(sql, arg1, arg2);
    }

    public CallableStatement prepareCall(String sql, int arg1, int arg2) throws SQLException {
        checkTables(sql);
        return connection.prepareCall(sql, arg1, arg2);
    }

    public Map getTypeMap() throws SQLException {
        return connection.getTypeMap();
    }

    public void setTypeMap(Map arg0) throws SQLException {
        connection.setTypeMap(arg0);
    }

    public void setHoldability(int arg0) throws SQLException {
        connection.setHoldability(arg0);
    }

    public int getHoldability() throws SQLException {
        return connection.getHoldability();
    }

    public Savepoint setSavepoint() throws SQLException {
        return connection.setSavepoint();
    }

    public Savepoint setSavepoint(String arg0) throws SQLException {
        return connection.setSavepoint(arg0);
    }

    public void rollback(Savepoint arg0) throws SQLException {
        connection.rollback(arg0);
    }

    public void releaseSavepoint(Savepoint arg0) throws SQLException {
        connection.releaseSavepoint(arg0);
    }

    public Statement createStatement(int arg0, int arg1, int arg2) throws SQLException {
        return wrap(connection.createStatement(arg0, arg1, arg2));
    }

    public PreparedStatement prepareStatement(String sql, int arg1, int arg2, int arg3) throws SQLException {
        checkTables(sql);
        return connection.prepareStatement(sql, arg1, arg2, arg3);
    }

    public CallableStatement prepareCall(String sql, int arg1, int arg2, int arg3) throws SQLException {
        checkTables(sql);
        return connection.prepareCall(sql, arg1, arg2, arg3);
    }

    public PreparedStatement prepareStatement(String sql, int arg1) throws SQLException {
        checkTables(sql);
        return connection.prepareStatement(sql, arg1);
    }

    public PreparedStatement prepareStatement(String sql, int[] arg1) throws SQLException {
        checkTables(sql);
        return connection.prepareStatement(sql, arg1);
    }

    public PreparedStatement prepareStatement(String sql, String[] arg1) throws SQLException {
        checkTables(sql);
        return connection.prepareStatement(sql, arg1);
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

    public boolean isValid(int arg0) throws SQLException {
        return connection.isValid(arg0);
    }

    public void setClientInfo(String arg0, String arg1) throws SQLClientInfoException {
        connection.setClientInfo(arg0, arg1);
    }

    public void setClientInfo(Properties arg0) throws SQLClientInfoException {
        connection.setClientInfo(arg0);
    }

    public String getClientInfo(String arg0) throws SQLException {
        return connection.getClientInfo(arg0);
    }

    public Properties getClientInfo() throws SQLException {
        return connection.getClientInfo();
    }

    public Array createArrayOf(String arg0, Object[] arg1) throws SQLException {
        return connection.createArrayOf(arg0, arg1);
    }

    public Struct createStruct(String arg0, Object[] arg1) throws SQLException {
        return connection.createStruct(arg0, arg1);
    }

    public void setSchema(String arg0) throws SQLException {
        connection.setSchema(arg0);
    }

    public String getSchema() throws SQLException {
        return connection.getSchema();
    }

    public void abort(Executor arg0) throws SQLException {
        connection.abort(arg0);
    }

    public void setNetworkTimeout(Executor arg0, int arg1) throws SQLException {
        connection.setNetworkTimeout(arg0, arg1);
    }

    public int getNetworkTimeout() throws SQLException {
        return connection.getNetworkTimeout();
    }

    public <T> T unwrap(Class<T> arg0) throws SQLException {
        if (arg0.isInstance(this)) {
            return arg0.cast(this);
        }
        if (Connection.class.isAssignableFrom(arg0)) {
            throw new SQLException("Cannot unwrap to " + arg0.getName());
        }
        return connection.unwrap(arg0);
    }

    public boolean isWrapperFor(Class<?> arg0) throws SQLException {
        return connection.isWrapperFor(arg0);
    }
    public ExternalUseConnectionWrapper(Connection connection, List tableNames) {
        this.connection = connection;
        this.tableNames = tableNames;
    }
}
