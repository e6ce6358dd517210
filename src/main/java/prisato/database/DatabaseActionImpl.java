/*
 * Base class for workflow actions that reach a database. Connection settings live in a
 * Database_Action record that subclasses supply through getVariable and putVariable, and each
 * setter reads the record, changes one field and writes it back. The two connection methods work
 * as a pair. getDatabaseConnection picks a source (the built-in connection, then driver plus URL,
 * then a data source lookup) and records in closeCon whether the caller owns the connection.
 * closeDatabaseConnection reads that flag, so the two should be called on the same instance with
 * no other getDatabaseConnection call between them. findTargetSqlType maps Java value classes to
 * java.sql.Types codes.
 */
package prisato.database;

import flux.Action;
import flux.EngineException;
import flux.Flow;
import flux.FlowContext;
import flux.logging.Level;

import prisato.ActionError;
import prisato.ActionImpl;
import prisato.ClassForName;
import prisato.ErrorMessages;
import prisato.FlowChartImpl;
import prisato.logging.messages.action.DatabaseExceptionActionMessages;
import prisato.variables.database.Database_Action;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public abstract class DatabaseActionImpl extends ActionImpl implements DatabaseAction {
        
    /**
     * Read by closeDatabaseConnection to decide whether to close the connection;
     * getDatabaseConnection sets it, and clears it when the built-in connection is used.
     */
    private boolean closeCon = true;

    /**
     * Builds the action in a new FlowChartImpl under the fixed name "Database Action".
     */
    public DatabaseActionImpl() {
        super((new FlowChartImpl()), "Database Action");
    }

    public DatabaseActionImpl(FlowChartImpl fc, java.lang.String name) {
        super(fc, name);
    }

    /**
     * Delegates to the two-argument addFlow, always passing "RESULT.result" as the second
     * argument.
     */
    public Flow addFlow(Action action) {
        return addFlow(action, "RESULT.result");
    }

    /**
     * Source of the settings record; every getter below reads through it on each call, and every
     * setter writes the changed record back through putVariable.
     */
    protected abstract Database_Action getVariable();

    public abstract Object execute(FlowContext context) throws Exception;

    protected abstract void putVariable(Database_Action action);

    public boolean getBuiltinDatabaseConnection() {
        return getVariable().builtin_database_connection;
    }
    public String getDataSource() {
        return getVariable().data_source;
    }
    public String getDataSourceInitialContextFactory() {
        return getVariable().data_source_initial_context_factory;
    }
    public String getDataSourceInitialContextPassword() {
        return getVariable().data_source_initial_context_password;
    }
    public String getDataSourceInitialContextProviderUrl() {
        return getVariable().data_source_initial_context_provider_url;
    }
    public String getDataSourceInitialContextUsername() {
        return getVariable().data_source_initial_context_username;
    }
    public String getDataSourcePassword() {
        return getVariable().data_source_password;
    }
    public String getDataSourceUsername() {
        return getVariable().data_source_username;
    }
    public String getJdbcDriver() {
        return getVariable().jdbc_driver;
    }
    public String getJdbcPassword() {
        return getVariable().jdbc_password;
    }
    public String getJdbcUrl() {
        return getVariable().jdbc_url;
    }
    public String getJdbcUsername() {
        return getVariable().jdbc_username;
    }

    /**
     * Setters follow read, change one field, then putVariable; the putVariable call is the step
     * that hands the change back to the subclass.
     */
    public void setBuiltinDatabaseConnection(boolean dbc) {
        Database_Action var = getVariable();
        var.builtin_database_connection = dbc;
        putVariable(var);
    }
    public void setDataSource(String ds) {
        Database_Action var = getVariable();
        var.data_source = ds;
        putVariable(var);
    }
    public void setDataSourcePassword(String pwd) {
        Database_Action var = getVariable();
        var.data_source_password = pwd;
        putVariable(var);
    }
    public void setDataSourceUsername(String username) {
        Database_Action var = getVariable();
        var.data_source_username = username;
        putVariable(var);
    }
    public void setJdbcPassword(String pwd) {
        Database_Action var = getVariable();
        var.jdbc_password = pwd;
        putVariable(var);
    }
    public void setJdbcUsername(String username) {
        Database_Action var = getVariable();
        var.jdbc_username = username;
        putVariable(var);
    }
    public void setDataSourceInitialContextFactory(String f) {
        Database_Action var = getVariable();
        var.data_source_initial_context_factory = f;
        putVariable(var);
    }
    public void setDataSourceInitialContextPassword(String pwd) {
        Database_Action var = getVariable();
        var.data_source_initial_context_password = pwd;
        putVariable(var);
    }
    public void setDataSourceInitialContextProviderUrl(String url) {
        Database_Action var = getVariable();
        var.data_source_initial_context_provider_url = url;
        putVariable(var);
    }
    public void setDataSourceInitialContextUsername(String username) {
        Database_Action var = getVariable();
        var.data_source_initial_context_username = username;
        putVariable(var);
    }
    public void setJdbcDriver(String driver) {
        Database_Action var = getVariable();
        var.jdbc_driver = driver;
        putVariable(var);
    }
    public void setJdbcUrl(String url) {
        Database_Action var = getVariable();
        var.jdbc_url = url;
        putVariable(var);
    }
    
    /**
     * Passes if any one source is usable: the built-in flag, or both driver and URL non-empty, or
     * a non-empty data source. For example, builtin false, driver "x", URL "" and data source "ds"
     * fails the second check but passes the third; if all three checks fail it throws.
     */
    public void verify() throws EngineException {
        Database_Action var = getVariable();
        
        if (var.builtin_database_connection) {
            return;
        }
        
        if (notEmpty(var.jdbc_driver) && notEmpty(var.jdbc_url)) {
            return;
        }

        if (notEmpty(var.data_source)) {
            return;
        }

        throw new EngineException(ActionError.makeInsufficientDatabaseConnectionInfoError());
    }
    
    /**
     * Treats both null and "" as empty; a string of spaces counts as non-empty.
     */
    static boolean notEmpty(String s) {
        return s != null && !s.equals("");
    }

    /**
     * Find the database connection for the currently executing Action.
     * @param context The current flow context.
     * @return an open database connection.
     */
    protected Connection getDatabaseConnection(FlowContext context) throws Exception {
        Connection con = null;
        // Reset on every call so that a flag cleared by an earlier built-in call does not leave a
        // later JDBC connection open.
        closeCon = true;
        PreparedStatement stm = null;
        ResultSet rs = null;
        if (getBuiltinDatabaseConnection()) {
            con = context.getDatabaseConnection();
            // The built-in connection comes from the flow context; a null means the context has
            // none, which is an error here rather than a fallback to JDBC settings.
            if (con == null) {
                throw new EngineException(ActionError.makeNoDatabaseConnectionError());
            } else {
                // The context supplies this connection, so closeDatabaseConnection must leave it
                // open.
                closeCon = false;
            }
        } else {
            String driver = getJdbcDriver();
            String url = getJdbcUrl();
            if (notEmpty(driver) && notEmpty(url)) {
                // Loads the driver class before calling DriverManager, since JDBC drivers
                // customarily register themselves in their static initializer.
                ClassForName.forName(driver);
                String username = getJdbcUsername();
                // With an empty username the URL-only overload is used and the password is
                // ignored; otherwise the password is passed as stored, even if null.
                if (notEmpty(username)) {
                    con = DriverManager.getConnection(url, username, getJdbcPassword());
                } else {
                    con = DriverManager.getConnection(url);
                }
            } else {
                // Reached whenever driver or URL is empty; the implementation is loaded by name
                // through reflection and receives this action, so it can read the settings through
                // the getters.
                Class clazz = ClassForName.forName("prisato.database.DatabaseExceptionActionDataSourceLookupImpl");
                DatabaseExceptionActionDataSourceLookup ds = (DatabaseExceptionActionDataSourceLookup)clazz.newInstance();
                con = ds.getConnection(this);
            }
        }
        return(con);
    }
    
    /**
     * Close the connection, result set and statement.
     * @param con the connection that will be closed.
     * @param rs the results that will be closed unless the built-in connection is used.
     * @param stm the statement that will be closed.
     * @param context The current flow context.
     */
    protected void closeDatabaseConnection(Connection con, ResultSet rs, Statement stm, FlowContext context) {
        // The result set is skipped when the built-in setting is on; this reads the current
        // settings, not closeCon, so changing the setting between open and close changes this
        // branch.
        if (!getBuiltinDatabaseConnection() && rs != null) {
            try {
                rs.close();
            } catch (SQLException e) {
                context.getLogger().log(Level.WARNING, DatabaseExceptionActionMessages.couldNotCloseDatabaseResource("result set"), e);
            }
        }
        // Each close failure is logged as a warning and not rethrown, so the later resources are
        // still closed.
        if (stm != null) {
            try {
                stm.close();
            } catch (SQLException e) {
                context.getLogger().log(Level.WARNING, DatabaseExceptionActionMessages.couldNotCloseDatabaseResource("prepared statement"), e);
            }
        }
        // Depends on the closeCon field, which getDatabaseConnection clears for the built-in
        // connection, so that one is left open.
        if (closeCon && con != null) {
            try {
                con.close();
            } catch (SQLException e) {
                context.getLogger().log(Level.WARNING, DatabaseExceptionActionMessages.couldNotCloseDatabaseResource("connection"), e);
            }
        }
    }
    
    // Maps a Java class to its java.sql.Types code.
    protected int findTargetSqlType(Class type)  throws EngineException {
        // Each branch loads its class on first use and caches it in a static field. Matching is
        // exact class equality, so Integer.class returns INTEGER, while int.class and subclasses
        // such as a java.sql.Date subclass match nothing and reach the exception.
        if (type.equals(bigDecimalClass != null ? bigDecimalClass : (bigDecimalClass = loadClass("java.math.BigDecimal")))) {
            return java.sql.Types.DECIMAL;
        } else if (type.equals(byteArrayClass != null ? byteArrayClass : (byteArrayClass = loadClass("[B")))) {
            return java.sql.Types.VARBINARY;
        } else if (type.equals(sqlDateClass != null ? sqlDateClass : (sqlDateClass = loadClass("java.sql.Date")))) {
            return java.sql.Types.DATE;
        } else if (type.equals(doubleClass != null ? doubleClass : (doubleClass = loadClass("java.lang.Double")))) {
            return java.sql.Types.DOUBLE;
        } else if (type.equals(floatClass != null ? floatClass : (floatClass = loadClass("java.lang.Float")))) {
            return java.sql.Types.REAL;
        } else if (type.equals(integerClass != null ? integerClass : (integerClass = loadClass("java.lang.Integer")))) {
            return java.sql.Types.INTEGER;
        } else if (type.equals(longClass != null ? longClass : (longClass = loadClass("java.lang.Long")))) {
            return java.sql.Types.BIGINT;
        } else if (type.equals(shortClass != null ? shortClass : (shortClass = loadClass("java.lang.Short")))) {
            return java.sql.Types.SMALLINT;
        } else if (type.equals(stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")))) {
            return java.sql.Types.VARCHAR;
        } else if (type.equals(sqlTimeClass != null ? sqlTimeClass : (sqlTimeClass = loadClass("java.sql.Time")))) {
            return java.sql.Types.TIME;
        } else if (type.equals(sqlTimestampClass != null ? sqlTimestampClass : (sqlTimestampClass = loadClass("java.sql.Timestamp")))) {
            return java.sql.Types.TIMESTAMP;
        }
        // Any class not listed above ends here.
        throw new EngineException(ErrorMessages.makeShouldNotOccurError("missing target SQL type"));
    }
    
    /**
     * Class caches shared by all instances; null means findTargetSqlType has not yet needed that
     * class.
     */
    private static Class bigDecimalClass;
    private static Class byteArrayClass;
    private static Class sqlDateClass;
    private static Class doubleClass;
    private static Class floatClass;
    private static Class integerClass;
    private static Class longClass;
    private static Class shortClass;
    private static Class stringClass;
    private static Class sqlTimeClass;
    private static Class sqlTimestampClass;
    
    /**
     * Turns the checked ClassNotFoundException into the unchecked NoClassDefFoundError, so it can
     * be called inside the expressions in findTargetSqlType without a catch.
     */
    static Class loadClass(String className) {
        
        try {
            return(Class.forName(className));
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
        
    }
}
