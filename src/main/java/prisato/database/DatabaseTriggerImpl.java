package prisato.database;

import flux.Action;
import flux.EngineException;
import flux.Flow;
import flux.FlowContext;
import flux.VariableManager;
import flux.dev.NotTriggeredException;
import flux.logging.Level;

import prisato.ActionError;
import prisato.ClassForName;
import prisato.ErrorMessages;
import prisato.FlowChartImpl;
import prisato.TriggerImpl;
import prisato.logging.messages.action.DatabaseExceptionActionMessages;
import prisato.variables.database.Database_Trigger;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A {@link flux.Trigger trigger} that issues a database query and makes decisions based on the query result.
 * While the query finds no row, the query is issued again every minute.
 */
public class DatabaseTriggerImpl extends TriggerImpl implements DatabaseTrigger {
    /* ---------- static fields ---------- */
    private static final String POLLING_DELAY = "+1m";
    private static Class bigDecimalClass;
    /**
     * Class objects are looked up lazily on first use and cached; a race may load one twice, which
     * is harmless because Class.forName returns the same Class each time.
     */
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
    private static Class databaseTriggerResultClass;

    /**
     * Add a new flow leading out of this trigger action.
     * <p>The flow condition is set to <code>RESULT.result</code>, the integer result of the trigger's SQL
     * query.</p>
     *
     * @param destination new flow's destination {@link Action}
     * @return the newly-created flow
     * @see DatabaseTriggerImpl#addFlow(flux.Action, java.lang.String)
     */
    @Override
    public Flow addFlow(Action destination) {
        // Flows out of this trigger are conditioned on the row count, so "RESULT.result" must
        // match the public field name in the result class.
        return this.addFlow(destination, "RESULT.result");
    }

    /**
     * Get the argument at the specified index.
     * @param index argument index
     * @return argument object
     */
    @Override
    public Object getArgument(int index) {
        // Valid indexes are 0 to count - 1; with two arguments, index 2 and index -1 both raise
        // IllegalArgumentException rather than EngineException.
        if (index >= 0 && index < this.getArgumentCount()) {
            return this.getVariable().arguments.get(index);
        } else {
            throw new IllegalArgumentException(ErrorMessages.makeCountOutOfRangeError(this.getArgumentCount()));
        }
    }

    /**
     * Get the number of arguments of this trigger's SQL query.
     * @return argument count
     */
    @Override
    public int getArgumentCount() {
        // Each call reads the stored variable again, so the count reflects the latest stored state
        // rather than a cached copy.
        return this.getVariable().arguments.size();
    }

    /**
     * Same as {@link #getArgument}.
     *
     * @param index the argument index
     * @return the argument
     * @exception EngineException thrown when retrieval of the argument is not possible
     *
     * @see #getArgument
     */
    @Override
    public Object getArguments(int index) throws EngineException {
        return this.getArgument(index);
    }

    /**
     * Get all arguments.
     *
     * @return the arguments
     * @exception EngineException thrown when retrieval of one of the arguments is not possible
     *
     * @see #getArgument
     */
    @Override
    public Object[] getArguments() throws EngineException {
        // The count is read once, so the array length and loop bound agree even though each
        // getArgument call reads the variable again.
        int argCount = this.getArgumentCount();

        Object[] result = new Object[argCount];
        for (int i = 0; i < argCount; i++) {
            result[i] = this.getArgument(i);
        }

        return result;
    }

    /**
     * Replace all arguments.
     *
     * @param args the arguments to store
     * @exception EngineException thrown when storing arguments is not possible
     *                or when <code>args</code> is <code>null</code>
     *
     * @see #setArgument
     */
    @Override
    public void setArguments(Object[] args) throws EngineException {
        // The cleared list is put back at once, so that the change is stored even when args is
        // empty; when args is null the arguments stay cleared and the exception is thrown.
        Database_Trigger var = this.getVariable();
        var.arguments.clear();
        this.putVariable(var);

        if (null == args)
            throw new EngineException(ErrorMessages.makeNullOrEmptyError("Arguments"));

        // Appending in index order meets setArgument's rule that only the next index may be added;
        // an empty array leaves zero arguments.
        for (int i = 0; i < args.length; ++i)
            this.setArgument(i, args[i]);
    }

    /**
     * Same as {@link #setArgument}.
     *
     * @param index the argument index
     * @param argument the argument to store
     * @exception EngineException thrown when storing the argument is not
     *                possible
     *
     * @see #setArgument
     */
    @Override
    public void setArguments(int index, Object argument) throws EngineException {
        this.setArgument(index, argument);
    }

    //--------------------------------------------------------------------------
    // SQL prepared statement support
    //--------------------------------------------------------------------------

    /**
     * Get BigDecimal argument.
     *
     * @param index the argument index (beginning with 0)
     * @return the argument value
     */
    @Override
    public BigDecimal getBigDecimalArgument(int index) {
        // return result of BigDecimal argument
        return (BigDecimal) this.getTypedArgument(index,
                bigDecimalClass != null ? bigDecimalClass : (bigDecimalClass =
                loadClass("java.math.BigDecimal")));
    }

    /**
     * Get argument of specified type.
     *
     * @param index the argument index (beginning with 0)
     * @param type the requested argument's Java object type
     * @return the typed argument
     */
    private final Object getTypedArgument(int index, Class type) {
        // A null argument is returned as null for every typed getter, so a null never counts as
        // the wrong type.
        Object result = getArgument(index);
        if (result == null)
            return null;
        // Subclasses pass the check, so a Timestamp stored at an index satisfies a request for
        // java.util types the requested class is assignable from.
        if (type.isAssignableFrom(result.getClass()))
            return result;

        // Reached only for a non-null value of an unrelated type, for example asking for an
        // Integer where a String was stored.
        throw new IllegalArgumentException(ErrorMessages.makeSqlWrongType(type, result.getClass()));
    }

    /**
     * Get value of flag for use of built in action database connection.
     *
     * @return builtin database connection flag for use in this trigger's SQL query
     */
    @Override
    public boolean getBuiltinDatabaseConnection() {
        return this.getVariable().builtin_database_connection;
    }

    /**
     * Get byte[] argument.
     *
     * @param index the argument index (beginning with 0)
     * @return the argument value
     */
    @Override
    public byte[] getBytesArgument(int index) throws EngineException {
        // return result of byte[] argument
        return (byte[]) this.getTypedArgument(index,
                byteArrayClass != null ? byteArrayClass : (byteArrayClass =
                        loadClass("[B")));
    }

    /**
     * Get data source name that is used in this trigger's SQL query.
     *
     * @return data source for use in this trigger's SQL query
     */
    @Override
    public String getDataSource() {
        return this.getVariable().data_source;
    }

    /**
     * Get data source JNDI initial context's factory name of class implementing initial context creation.
     * The initial context factory is used for establishing a user-defined JNDI initial context,
     * in order to look up a user-defined data source.
     * @return JNDI initial context's factory name for use in user-defined data source's look up
     */
    @Override
    public String getDataSourceInitialContextFactory() {
        return this.getVariable().data_source_initial_context_factory;
    }

    /**
     * Get data source JNDI initial context's password for use in this trigger's SQL query.
     *
     * @return data source JNDI initial context's password
     */
    @Override
    public String getDataSourceInitialContextPassword() {
        return this.getVariable().data_source_initial_context_password;
    }

    /**
     * Get data source JNDI initial context's URL of initial context provider name.
     * The initial context provider URL is used for establishing a user-defined JNDI initial context,
     * in order to look up a user-defined data source.
     * @return JNDI initial context's URL of provider name for use in this trigger's SQL query
     */
    @Override
    public String getDataSourceInitialContextProviderUrl() {
        return this.getVariable().data_source_initial_context_provider_url;
    }

    /**
     * Get data source JNDI initial contexts user name for use in this trigger's SQL query.
     *
     * @return data source JNDI initial contexts user name
     */
    @Override
    public String getDataSourceInitialContextUsername() {
        return this.getVariable().data_source_initial_context_username;
    }

    /**
     * Get data source password for use in this trigger's SQL query.
     *
     * @return data source password
     */
    @Override
    public String getDataSourcePassword() {
        return this.getVariable().data_source_password;
    }

    /**
     * Get data source user name for use in this trigger's SQL query.
     *
     * @return data source user name
     */
    @Override
    public String getDataSourceUsername() {
        return this.getVariable().data_source_username;
    }

    /**
     * Get Date argument.
     *
     * @param index the argument index (beginning with 0)
     * @return the argument value
     */
    @Override
    public java.sql.Date getDateArgument(int index) {
        // return result of Date argument
        return (java.sql.Date) this.getTypedArgument(index,
                sqlDateClass != null ? sqlDateClass : (sqlDateClass =
                        loadClass("java.sql.Date")));
    }

    /**
     * Get Double argument.
     *
     * @param index the argument index (beginning with 0)
     * @return the argument value
     */
    @Override
    public Double getDoubleArgument(int index) {
        // return result of Double argument
        return (Double) this.getTypedArgument(index,
                doubleClass != null ? doubleClass : (doubleClass =
                        loadClass("java.lang.Double")));
    }

    /**
     * Get Float argument.
     *
     * @param index the argument index (beginning with 0)
     * @return the argument value
     */
    @Override
    public Float getFloatArgument(int index) throws EngineException {
        // return result of Float argument
        return (Float) this.getTypedArgument(index,
                floatClass != null ? floatClass : (floatClass =
                        loadClass("java.lang.Float")));
    }

    /**
     * Get Integer argument.
     *
     * @param index the argument index (beginning with 0)
     * @return the argument value
     */
    @Override
    public Integer getIntegerArgument(int index) throws EngineException {
        // return result of Integer argument
        return (Integer) this.getTypedArgument(index,
                integerClass != null ? integerClass : (integerClass =
                        loadClass("java.lang.Integer")));
    }

    /**
     * Get JDBC driver name that is used for establishing a database connection in this trigger's SQL query.
     *
     * @return JDBC driver name
     */
    @Override
    public String getJdbcDriver() {
        return this.getVariable().jdbc_driver;
    }

    /**
     * Get password that used together with {@link #getJdbcUsername} for establishing a database connection
     * in this trigger's SQL query.
     *
     * @return JDBC password
     */
    @Override
    public String getJdbcPassword() {
        return this.getVariable().jdbc_password;
    }

    /**
     * Get JDBC URL that is used for establishing a database connection in this trigger's SQL query.
     *
     * @return JDBC URL
     */
    @Override
    public String getJdbcUrl() {
        return this.getVariable().jdbc_url;
    }

    /**
     * Get username that used together with {@link #getJdbcPassword} for establishing a database connection
     * in this trigger's SQL query.
     *
     * @return JDBC username
     */
    @Override
    public String getJdbcUsername() {
        return this.getVariable().jdbc_username;
    }

    /**
     * Get Long argument.
     *
     * @param index the argument index (beginning with 0)
     * @return the argument value
     */
    @Override
    public Long getLongArgument(int index) throws EngineException {
        // return result of Long argument
        return (Long) this.getTypedArgument(index,
                longClass != null ? longClass : (longClass =
                        loadClass("java.lang.Long")));
    }

    /**
     * Get SQL query string of this database trigger.
     *
     * @return current query string
     */
    @Override
    public String getQuery() {
        return this.getVariable().query;
    }

    /**
     * Get Short argument.
     *
     * @param index the argument index (beginning with 0)
     * @return the argument value
     */
    @Override
    public Short getShortArgument(int index) throws EngineException {
        // return result of Short argument
        return (Short) this.getTypedArgument(index,
                shortClass != null ? shortClass : (shortClass =
                        loadClass("java.lang.Short")));
    }

    /**
     * Get String argument.
     *
     * @param index the argument index (beginning with 0)
     * @return the argument value
     */
    @Override
    public String getStringArgument(int index) throws EngineException {
        // return result of String argument
        return (String) this.getTypedArgument(index,
                stringClass != null ? stringClass : (stringClass =
                        loadClass("java.lang.String")));
    }

    /**
     * Get Time argument.
     *
     * @param index the argument index (beginning with 0)
     * @return the argument value
     */
    @Override
    public java.sql.Time getTimeArgument(int index) throws EngineException {
        // return result of Time argument
        return (java.sql.Time) this.getTypedArgument(index,
                sqlTimeClass != null ? sqlTimeClass : (sqlTimeClass =
                        loadClass("java.sql.Time")));
    }

    /**
     * Get Timestamp argument.
     *
     * @param index the argument index (beginning with 0)
     * @return the argument value
     */
    @Override
    public java.sql.Timestamp getTimestampArgument(int index) throws
            EngineException {
        // return result of Timestamp argument
        return (java.sql.Timestamp) this.getTypedArgument(index,
                sqlTimestampClass != null ? sqlTimestampClass : (sqlTimestampClass =
                        loadClass("java.sql.Timestamp")));
    }

    /**
     * Get nullness of argument.
     *
     * @param index the argument index (beginning with 0)
     * @return <code>true</code> (= is null value) or <code>false</code>
     *           (= is not null value)
     */
    @Override
    public boolean isNullArgument(int index) throws EngineException {
        // Relies on getArgument, so an index out of range throws instead of reporting false.
        return getArgument(index) == null;
    }

    /**
     * Set an argument of any type.
     * Arguments may store any object - including <code>null</code> objects.
     * An existing argument is replaced; otherwise only the next index may be appended.
     *
     * @param index the argument index (beginning with 0)
     * @param argument the argument value
     *
     * @see #setBigDecimalArgument
     * @see #setBytesArgument
     * @see #setDateArgument
     * @see #setDoubleArgument
     * @see #setFloatArgument
     * @see #setIntegerArgument
     * @see #setLongArgument
     * @see #setShortArgument
     * @see #setStringArgument
     * @see #setTimeArgument
     * @see #setTimestampArgument
     */
    @Override
    public void setArgument(int index, Object argument) throws EngineException {
        // Negative indexes are rejected here with EngineException, unlike getArgument, which
        // throws IllegalArgumentException.
        if (index < 0)
            throw new EngineException(ErrorMessages.makeArgumentTooSmallError("parameterIndex"));

        Database_Trigger var = this.getVariable();

        // An existing slot is overwritten in place; the variable must be put back, or the change
        // is lost when it was freshly created.
        if (index < var.arguments.size()) {
            var.arguments.set(index, argument);
            this.putVariable(var);
            return;
        }
        // if it wasn't a replacement, then it has to be an append
        if (index != var.arguments.size())
            throw new EngineException(ErrorMessages.makeCanAppendNewArgumentsOnlyError());
        // Only index == size reaches this point, so with three arguments, index 3 appends and
        // index 5 has already been rejected; gaps are never allowed.
        var.arguments.add(argument);
        this.putVariable(var);
    }

    /**
     * Set BigDecimal argument.
     *
     * @param index the argument index (beginning with 0)
     * @param argument argument value
     */
    @Override
    public void setBigDecimalArgument(int index, BigDecimal argument) throws
            EngineException {
        // set value of BigDecimal argument
        this.setArgument(index, argument);
    }

    /**
     * Enable/disable built in action database connection for use in this trigger's SQL query.
     * The built-in database can be used for database triggers and actions supporting database connections.
     * For defining custom data sources use {@link #setDataSource} or {@link #setDataSourceInitialContextFactory}.
     * @param builtinDatabaseConnection set built in action database connection for use in this trigger's SQL query
     */
    @Override
    public void setBuiltinDatabaseConnection(boolean builtinDatabaseConnection) {
        Database_Trigger var = this.getVariable();

        var.builtin_database_connection = builtinDatabaseConnection;
        this.putVariable(var);
    }

    /**
     * Set byte[] argument.
     *
     * @param index the argument index (beginning with 0)
     * @param argument argument value
     */
    @Override
    public void setBytesArgument(int index, byte[] argument) throws
            EngineException {
        // set value of byte[] argument
        this.setArgument(index, argument);
    }

    /**
     * Set data source name for use in this trigger's SQL query.
     *
     * @param dataSource data source name for use in this trigger's SQL query
     */
    @Override
    public void setDataSource(String dataSource) {
        Database_Trigger var = this.getVariable();

        var.data_source = dataSource;
        this.putVariable(var);
    }

    /**
     * Set data source password for use in this trigger's SQL query.
     * @param dataSourcePassword data source password for use in this trigger's SQL query
     */
    @Override
    public void setDataSourcePassword(String dataSourcePassword) {
        Database_Trigger var = this.getVariable();

        var.data_source_password = dataSourcePassword;
        this.putVariable(var);
    }

    /**
     * Set data source user name for use in this trigger's SQL query.
     * @param dataSourceUsername data source user name for use in this trigger's SQL query
     */
    @Override
    public void setDataSourceUsername(String dataSourceUsername) {
        Database_Trigger var = this.getVariable();

        var.data_source_username = dataSourceUsername;
        this.putVariable(var);
    }

    /**
     * Set Date argument.
     *
     * @param index the argument index (beginning with 0)
     * @param argument argument value
     */
    @Override
    public void setDateArgument(int index, java.sql.Date argument) throws
            EngineException {
        // set value of Date argument
        this.setArgument(index, argument);
    }

    /**
     * Set Double argument.
     *
     * @param index the argument index (beginning with 0)
     * @param argument argument value
     */
    @Override
    public void setDoubleArgument(int index, double argument) throws
            EngineException {
        // set value of Double argument
        this.setArgument(index, new Double(argument));
    }

    /**
     * Set Float argument.
     *
     * @param index the argument index (beginning with 0)
     * @param argument argument value
     */
    @Override
    public void setFloatArgument(int index, float argument) throws
            EngineException {
        // set value of Float argument
        this.setArgument(index, new Float(argument));
    }

    /**
     * Set Integer argument.
     *
     * @param index the argument index (beginning with 0)
     * @param argument argument value
     */
    @Override
    public void setIntegerArgument(int index, int argument) throws
            EngineException {
        // set value of Integer argument
        this.setArgument(index, new Integer(argument));
    }

    /**
     * Set JDBC password for database connection of this SQL query.
     * @param jdbcPassword JDBC password for database connection of this SQL query.
     */
    @Override
    public void setJdbcPassword(String jdbcPassword) {
        Database_Trigger var = this.getVariable();

        var.jdbc_password = jdbcPassword;
        this.putVariable(var);
    }

    /**
     * Set JDBC user name for database connection of this SQL query.
     * @param jdbcUsername JDBC user name for database connection of this SQL query.
     */
    @Override
    public void setJdbcUsername(String jdbcUsername) {
        Database_Trigger var = this.getVariable();

        var.jdbc_username = jdbcUsername;
        this.putVariable(var);
    }

    /**
     * Set Long argument.
     *
     * @param index the argument index (beginning with 0)
     * @param argument argument value
     */
    @Override
    public void setLongArgument(int index, long argument) throws
            EngineException {
        // set value of Long argument
        this.setArgument(index, new Long(argument));
    }

    /**
     * Set <code>null</code> argument.
     *
     * @param index the argument index (beginning with 0)
     */
    @Override
    public void setNullArgument(int index) throws EngineException {
        // set argument null
        this.setArgument(index, null);
    }

    /**
     * Set SQL query string of this database trigger.
     *
     * @param query new SQL query from user-defined string parameter
     */
    @Override
    public void setQuery(String query) {
        Database_Trigger var = this.getVariable();

        var.query = query;
        this.putVariable(var);
    }

    /**
     * Set Short argument.
     *
     * @param index the argument index (beginning with 0)
     * @param argument argument value
     */
    @Override
    public void setShortArgument(int index, short argument) throws
            EngineException {
        // set value of Short argument
        this.setArgument(index, new Short(argument));
    }

    /**
     * Set String argument.
     *
     * @param index the argument index (beginning with 0)
     * @param argument argument value
     */
    @Override
    public void setStringArgument(int index, String argument) throws
            EngineException {
        // set value of String argument
        this.setArgument(index, new String(argument));
    }

    /**
     * Set Time argument.
     *
     * @param index the argument index (beginning with 0)
     * @param argument argument value
     */
    @Override
    public void setTimeArgument(int index, Time argument) throws
            EngineException {
        // set value of Time argument
        this.setArgument(index, argument);
    }

    /**
     * Set Timestamp argument.
     *
     * @param index the argument index (beginning with 0)
     * @param argument argument value
     */
    @Override
    public void setTimestampArgument(int index, Timestamp argument) throws
            EngineException {
        // set value of Timestamp argument
        this.setArgument(index, argument);
    }

    /**
     * Set data source JNDI initial context's factory name of class implementing initial context creation.
     * JNDI initial context's factory name refers to the <code>INITIAL_CONTEXT_FACTORY</code> constant
     * used with JNDI's {@link javax.naming.Context}.
     *
     * @param dataSourceInitialContextFactory class name of initial context factory for use in this trigger's SQL query
     */
    @Override
    public void setDataSourceInitialContextFactory(String
            dataSourceInitialContextFactory) {
        Database_Trigger var = this.getVariable();

        var.data_source_initial_context_factory = dataSourceInitialContextFactory;
        this.putVariable(var);
    }

    /**
     * Set data source JNDI initial context's password for use in this trigger's SQL query.
     * @param initialContextPassword data source JNDI initial context's password
     */
    @Override
    public void setDataSourceInitialContextPassword(String
            initialContextPassword) {
        Database_Trigger var = this.getVariable();

        var.data_source_initial_context_password = initialContextPassword;
        this.putVariable(var);
    }

    /**
     * Set data source JNDI initial context's URL of initial context provider name.
     * The initial context provider URL is used for establishing a user-defined JNDI initial context,
     * in order to look up a user-defined data source.
     * @param initialContextProviderUrl URL of initial context provider
     */
    @Override
    public void setDataSourceInitialContextProviderUrl(String
            initialContextProviderUrl) {
        Database_Trigger var = this.getVariable();

        var.data_source_initial_context_provider_url = initialContextProviderUrl;
        this.putVariable(var);
    }

    /**
     * Set data source JNDI initial contexts user name for use in this trigger's SQL query.
     *
     * @param initialContextUsername data source JNDI initial context's user name
     */
    @Override
    public void setDataSourceInitialContextUsername(String
            initialContextUsername) {
        Database_Trigger var = this.getVariable();

        var.data_source_initial_context_username = initialContextUsername;
        this.putVariable(var);
    }

    /**
     * Set JDBC driver name for database connection of this SQL query.
     * @param jdbcDriver JDBC driver name for database connection of this SQL query.
     */
    @Override
    public void setJdbcDriver(String jdbcDriver) {
        Database_Trigger var = this.getVariable();

        var.jdbc_driver = jdbcDriver;
        this.putVariable(var);
    }

    /**
     * Set JDBC driver URL for database connection of this SQL query.
     * @param jdbcUrl JDBC driver URL for database connection of this SQL query.
     */
    @Override
    public void setJdbcUrl(String jdbcUrl) {
        Database_Trigger var = this.getVariable();

        var.jdbc_url = jdbcUrl;
        this.putVariable(var);
    }

    /**
     * Get set of reserved variable names,
     *
     * @return set of reserved variable names
     * @see VariableManager
     */
    @Override
    public Set getHiddenVariableNames() {
        // Hides the variable name this trigger's stored state is kept under from user-visible
        // listings.
        Set result = new HashSet();

        result.add("DATABASE_TRIGGER");

        return result;
    }

    /**
     * Verify that this action is properly defined, returning normally when valid and throwing an
     * {@link flux.EngineException} when invalid.
     *
     * @exception EngineException thrown if the query or data source/JDBC connection info are not specified
     */
    @Override
    public void verify() throws EngineException {
        // Query text is required first; an empty query fails even when a connection mode is
        // configured.
        Database_Trigger var = this.getVariable();

        // check if query is not null/empty
        if (null == var.query || var.query.equals(""))
            throw new EngineException(ErrorMessages.makeNullOrEmptyError("query"));

        // check if at least one database connection mode is active
        if (var.builtin_database_connection) {
            // Connection modes are checked in the same priority order execute uses: built-in
            // first, then JDBC driver plus URL, then data source.
            return;
        }
        // check for JDBC connection credentials set
        else if (notEmpty(var.jdbc_driver) && notEmpty(var.jdbc_url)) {
            // Both driver and URL are needed; a URL alone falls through to the data source check.
            return;
        }
        // check for data source set
        else if (notEmpty(var.data_source)) {
            return;

            // no valid connection information found
        } else {
            // Thrown only when none of the three connection modes is fully configured.
            throw new EngineException(ActionError.makeInsufficientDatabaseConnectionInfoError());
        }
    }

    /**
     * Determine whether the string is not empty.
     * @param s string
     * @return <code>true</code> iff the string is not empty, <code>false</code> otherwise
     */
    static boolean notEmpty(String s) {
        // Whitespace-only strings count as not empty.
        return null != s && !s.equals("");
    }

    /**
     * Execute this trigger action.
     *
     * @param fc current flow context
     * @return Database Trigger result
     */
    @Override
    public Object execute(FlowContext fc) throws Exception {
        Connection con = null;
        // The built-in connection belongs to the flow context and must stay open; every other
        // connection is opened here and closed in the finally block.
        boolean closeCon = true;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // use built-in action database
            if (this.getBuiltinDatabaseConnection()) {
                con = fc.getDatabaseConnection();
                if (null == con) // there was an error establishing the connection
                {
                    // A null from the flow context means no connection could be set up, so
                    // executing stops before any statement is prepared.
                    throw new EngineException(ActionError.makeNoDatabaseConnectionError());
                }
                // the built-in connection is not closed after use
                closeCon = false;

                // use JDBC or data source
            } else {
                // is JDBC driver and URL set?
                String driver = this.getJdbcDriver();
                // JDBC settings take priority over a data source name whenever both driver and URL
                // are set.
                String url = this.getJdbcUrl();
                if (this.notEmpty(driver) && this.notEmpty(url)) {
                    // load JDBC driver
                    ClassForName.forName(driver);

                    // get JDBC connection
                    String user = this.getJdbcUsername();
                    if (this.notEmpty(user))
                        con = DriverManager.getConnection(url, user, this.getJdbcPassword());
                    else
                        con = DriverManager.getConnection(url);

                    // assume data source defined
                } else {
                    // delegate data source look up to the lookup implementation
                    Class clazz = ClassForName.forName("prisato.database.DatabaseExceptionActionDataSourceLookupImpl");
                    // The lookup class is created by name on every execution and must have a
                    // public no-argument constructor and implement the lookup interface.
                    DatabaseTriggerDataSourceLookup ds = (DatabaseTriggerDataSourceLookup) clazz.newInstance();

                    // get database connection
                    con = ds.getConnection(this);
                }
            }

            // prepare SQL statement
            Database_Trigger var = this.getVariable();
            // The same stored variable supplies both query and arguments, so the bound values
            // always match the query they were stored for.
            // Scrollable, so that rs.last below can count the rows.
            stmt = con.prepareStatement(var.query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            // set query arguments
            int idx = 1;
            // JDBC parameter indexes are one-based, so stored argument 0 binds to placeholder 1.
            if (null != var.arguments) {
                Iterator it = var.arguments.iterator();
                while (it.hasNext()) {
                    Object arg = it.next();
                    // A null argument has no class to map, so it is bound as SQL NULL.
                    if (null == arg) {
                        stmt.setNull(idx, Types.NULL);
                    } else {
                        stmt.setObject(idx, arg, this.findTargetSqlType(arg.getClass()));
                    }
                    idx++;
                }
            }

            // get result set
            rs = stmt.executeQuery();

            // evaluate result
            int result = 0;
            // An empty result means not triggered; otherwise the cursor jumps to the last row and
            // its number is the row count, for example 3 rows give 3.
            if (rs.next()) {
                rs.last();
                result = rs.getRow();
            } else {
                // if result is empty set, then the database trigger is not successful -> not triggered
                throw new NotTriggeredException();
            }

            // return result
            DatabaseTriggerResult var_result = new DatabaseTriggerResult();
            // This value becomes RESULT.result, which the default flow condition from addFlow
            // reads.
            var_result.result = result;
            return var_result;
        } finally {
            // close result set if not built-in action database
            if (!this.getBuiltinDatabaseConnection() && null != rs)
                try {
                    // Closing happens even when NotTriggeredException or a query error was thrown;
                    // close failures are only logged so they never hide the original outcome.
                    rs.close();
                } catch (SQLException sex) {
                    fc.getLogger().log(Level.WARNING, DatabaseExceptionActionMessages.couldNotCloseDatabaseResource(
                            "result set"), sex);
                }

            // close prepared statement
            if (null != stmt)
                try {
                    // The statement is closed in every mode, including with the built-in
                    // connection.
                    stmt.close();
                } catch (SQLException sex) {
                    fc.getLogger().log(Level.WARNING, DatabaseExceptionActionMessages.couldNotCloseDatabaseResource(
                            "prepared statement"), sex);
                }

            // close connection if requested
            if (closeCon && null != con)
                try {
                    // Only connections opened by this method are closed; closeCon is false only
                    // after a built-in connection was obtained.
                    con.close();
                } catch (SQLException sex) {
                    fc.getLogger().log(Level.WARNING, DatabaseExceptionActionMessages.couldNotCloseDatabaseResource(
                            "connection"), sex);
                }
        }
    }

    /**
     * Find target SQL type for Java source type.
     *
     * @param clazz corresponding java.lang.Class type of argument/parameter value
     * @return matching SQL type (according to JDBC specification)
     */
    private final int findTargetSqlType(Class clazz) throws EngineException {
        // BigDecimal
        if (clazz.equals(bigDecimalClass != null ? bigDecimalClass :
                (bigDecimalClass = loadClass("java.math.BigDecimal"))))
            return Types.DECIMAL;

        // byte[]
        if (clazz.equals(byteArrayClass != null ? byteArrayClass :
                (byteArrayClass = loadClass("[B"))))
            return Types.VARBINARY;

        // Date
        if (clazz.equals(sqlDateClass != null ? sqlDateClass :
                (sqlDateClass = loadClass("java.sql.Date"))))
            return Types.DATE;

        // Double
        if (clazz.equals(doubleClass != null ? doubleClass :
                (doubleClass = loadClass("java.lang.Double"))))
            return Types.DOUBLE;

        // Float
        if (clazz.equals(floatClass != null ? floatClass :
                (floatClass = loadClass("java.lang.Float"))))
            return Types.REAL;

        // Integer
        if (clazz.equals(integerClass != null ? integerClass :
                (integerClass = loadClass("java.lang.Integer"))))
            return Types.INTEGER;

        // Long
        if (clazz.equals(longClass != null ? longClass :
                (longClass = loadClass("java.lang.Long"))))
            return Types.BIGINT;

        // Short
        if (clazz.equals(shortClass != null ? shortClass :
                (shortClass = loadClass("java.lang.Short"))))
            return Types.SMALLINT;

        // String
        if (clazz.equals(stringClass != null ? stringClass :
                (stringClass = loadClass("java.lang.String"))))
            return Types.VARCHAR;

        // Time
        if (clazz.equals(sqlTimeClass != null ? sqlTimeClass :
                (sqlTimeClass = loadClass("java.sql.Time"))))
            return Types.TIME;

        // Timestamp
        if (clazz.equals(sqlTimestampClass != null ? sqlTimestampClass :
                (sqlTimestampClass = loadClass("java.sql.Timestamp"))))
            return Types.TIMESTAMP;

        // no matching type found
        throw new EngineException(ErrorMessages.makeShouldNotOccurError("missing target SQL type"));
    }

    /**
     * Get variable {@link Database_Trigger Database Trigger variable}
     * from variable manager.
     *
     * @return Database Trigger variable
     */
    private final Database_Trigger getVariable() {
        // A missing variable yields a fresh default that is not stored, so every setter must call
        // putVariable for its change to persist.
        VariableManager vm = this.getVariableManager();

        if (vm.contains("DATABASE_TRIGGER"))
            return (Database_Trigger) vm.get("DATABASE_TRIGGER");
        else
            return new Database_Trigger();
    }

    /**
     * Put variable {@link Database_Trigger Database Trigger variable}
     * to variable manager.
     *
     * @param var Database Trigger variable
     */
    private final void putVariable(Database_Trigger var) {
        VariableManager vm = this.getVariableManager();

        // Overwrites under the same key that getVariable reads, replacing the whole stored state
        // in one step.
        vm.put("DATABASE_TRIGGER", var);
    }

    public java.util.Date getNextPollingDate() {
        try {
            return flux.Factory.makeInstance().makeEngineHelper().applyTimeExpression(POLLING_DELAY, null, null);
        } catch (EngineException e) {
            return null;
        }
    }

    /**
     * Get <code>Class</code> of action result.
     *
     * @return result class
     */
    public Class getResultInfo() {
        // The reported result type is the base class, while execute returns the subclass, which is
        // still assignable to it.
        return databaseTriggerResultClass != null ? databaseTriggerResultClass :
                (databaseTriggerResultClass = loadClass("prisato.database." +
                        "DatabaseTrigger$Database_Trigger_Result"));
    }

    /**
     * Load class.
     *
     * @param className full class name
     * @return class
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfex) {
            // A missing core class is treated as an unrecoverable linkage error instead of a
            // checked exception.
            throw new NoClassDefFoundError(cnfex.getMessage());
        }
    }

    /**
     * Default constructor.
     */
    public DatabaseTriggerImpl() {
        // Without a parent, a fresh flow chart is created so the action always has one to hold its
        // variables.
        super(new FlowChartImpl(), "Database Exception Action");
    }

    /**
     * Constructor with parent flow chart and name.
     *
     * @param fc parent flow chart
     * @param actionName action name
     */
    public DatabaseTriggerImpl(FlowChartImpl fc, String actionName) {
        // Variables are stored through the given flow chart's action, so the chart must not be
        // null.
        super(fc, actionName);
    }
}
