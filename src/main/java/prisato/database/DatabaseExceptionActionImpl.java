/*
 * Stores the settings of a database action that runs a query and tests the first returned row
 * against an exception condition, and also performs that test. Every getter reads one
 * Database_Exception_Action, held in the variable manager under DATABASE_EXCEPTION_ACTION, and
 * every setter reads it, changes it and writes it back. Query arguments form a list that grows
 * only by appending at its end, and the typed getters check each stored value's class. verify
 * checks the settings. execute opens or borrows a connection, binds the arguments in order, reads
 * the first row and wraps the parsed condition in a result object.
 */
package prisato.database;

import flux.EngineException;
import flux.FlowContext;
import flux.VariableManager;
import flux.exceptionhandling.DatabaseExceptionAction;
import flux.logging.Level;

import prisato.ActionError;
import prisato.ClassForName;
import prisato.ErrorMessages;
import prisato.FlowChartImpl;
import prisato.logging.messages.action.DatabaseExceptionActionMessages;
import prisato.variables.database.Database_Action;
import prisato.variables.database.Database_Exception_Action;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class DatabaseExceptionActionImpl extends DatabaseActionImpl implements DatabaseExceptionAction
{
	/**
	 * Indexes are zero-based and the list size is the exclusive upper bound. With three arguments,
	 * index 3 or -1 throws an unchecked IllegalArgumentException rather than an EngineException.
	 */
	public Object getArgument (int parameterIndex)
	{
		if (parameterIndex < 0 || parameterIndex >= getArgumentCount())
			throw new IllegalArgumentException(ErrorMessages.makeCountOutOfRangeError(getArgumentCount()));

		return ((Database_Exception_Action)getVariable()).arguments.get(parameterIndex);
	}

	public int getArgumentCount ()
	{
		return ((Database_Exception_Action)getVariable()).arguments.size();
	}

	/**
	 * Single-index overload that only forwards to getArgument, so the same range check applies.
	 */
	public Object getArguments (int index)
		throws EngineException
	{
		return getArgument(index);
	}

	/**
	 * Builds a fresh array from the stored list with one getArgument call per slot. With no
	 * arguments the array is empty, not null.
	 */
	public Object[] getArguments ()
		throws EngineException
	{
		int argCount = getArgumentCount();
		Object[] result = new Object[argCount];
		for (int index = 0; index < argCount; ++index)
			result[index] = getArgument(index);
		return result;
	}

	public void setArguments (Object[] args)
		throws EngineException
	{
		Database_Exception_Action var = (Database_Exception_Action)getVariable();
		// The list is cleared and stored before the null check, so a null array still leaves the
		// stored arguments empty when the exception is thrown.
		var.arguments.clear();
		putVariable(var);
		if (args == null)
			throw new EngineException(ErrorMessages.makeNullOrEmptyError("Arguments"));

		// Indexes are applied in ascending order from zero, so each call appends at the current
		// end and setArgument's append-only rule is never broken.
		for (int index = 0; index < args.length; ++index)
			setArgument(index, args[index]);
	}

	public void setArguments (int index, Object argument)
		throws EngineException
	{
		setArgument(index, argument);
	}

	public BigDecimal getBigDecimalArgument (int parameterIndex)
	{
		return (BigDecimal)getTypedArgument(parameterIndex, bigDecimalClass != null ? bigDecimalClass : (bigDecimalClass = loadClass("java.math.BigDecimal")));
	}

	/**
	 * A stored null is returned without a type check. Otherwise the value must be an instance of
	 * desiredType or a subclass: a Timestamp passes getTimestampArgument but fails
	 * getDateArgument, since Timestamp does not extend java.sql.Date.
	 */
	private final Object getTypedArgument (int parameterIndex, Class desiredType)
	{
		Object result = getArgument(parameterIndex);
		if (result == null)
			return null;
		if (desiredType.isAssignableFrom(result.getClass()))
			return result;
		throw new IllegalArgumentException(ErrorMessages.makeSqlWrongType(desiredType, result.getClass()));
	}

	public byte[] getBytesArgument (int parameterIndex)
		throws EngineException
	{
		// [B is the JVM class name for byte[], so loadClass resolves the array class itself.
		return (byte[])getTypedArgument(parameterIndex, byteArrayClass != null ? byteArrayClass : (byteArrayClass = loadClass("[B")));
	}

	public Date getDateArgument (int parameterIndex)
	{
		return (Date)getTypedArgument(parameterIndex, sqlDateClass != null ? sqlDateClass : (sqlDateClass = loadClass("java.sql.Date")));
	}

	public Double getDoubleArgument (int parameterIndex)
	{
		return (Double)getTypedArgument(parameterIndex, doubleClass != null ? doubleClass : (doubleClass = loadClass("java.lang.Double")));
	}

	public String getExceptionCondition ()
	{
		return ((Database_Exception_Action)getVariable()).exception_condition;
	}

	public Float getFloatArgument (int parameterIndex)
		throws EngineException
	{
		return (Float)getTypedArgument(parameterIndex, floatClass != null ? floatClass : (floatClass = loadClass("java.lang.Float")));
	}

	public Integer getIntegerArgument (int parameterIndex)
		throws EngineException
	{
		return (Integer)getTypedArgument(parameterIndex, integerClass != null ? integerClass : (integerClass = loadClass("java.lang.Integer")));
	}

	public Long getLongArgument (int parameterIndex)
		throws EngineException
	{
		return (Long)getTypedArgument(parameterIndex, longClass != null ? longClass : (longClass = loadClass("java.lang.Long")));
	}

	public String getQuery ()
	{
		return ((Database_Exception_Action)getVariable()).query;
	}

	public Short getShortArgument (int parameterIndex)
		throws EngineException
	{
		return (Short)getTypedArgument(parameterIndex, shortClass != null ? shortClass : (shortClass = loadClass("java.lang.Short")));
	}

	public String getStringArgument (int parameterIndex)
		throws EngineException
	{
		return (String)getTypedArgument(parameterIndex, stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));
	}

	public Time getTimeArgument (int parameterIndex)
		throws EngineException
	{
		return (Time)getTypedArgument(parameterIndex, sqlTimeClass != null ? sqlTimeClass : (sqlTimeClass = loadClass("java.sql.Time")));
	}

	public Timestamp getTimestampArgument (int parameterIndex)
		throws EngineException
	{
		return (Timestamp)getTypedArgument(parameterIndex, sqlTimestampClass != null ? sqlTimestampClass : (sqlTimestampClass = loadClass("java.sql.Timestamp")));
	}

	public boolean isNullArgument (int parameterIndex)
		throws EngineException
	{
		// True for an argument set with setNullArgument and for any other stored null. An
		// out-of-range index throws instead of returning true.
		return getArgument(parameterIndex) == null;
	}

	/**
	 * Replaces an existing slot or appends exactly at the end. With two stored arguments, index 1
	 * replaces, index 2 appends and index 3 throws, so the list can never hold gaps.
	 */
	public void setArgument (int parameterIndex, Object argument)
		throws EngineException
	{
		if (parameterIndex < 0)
			throw new EngineException(ErrorMessages.makeArgumentTooSmallError("parameterIndex"));

		Database_Exception_Action var = (Database_Exception_Action)getVariable();
		if (parameterIndex < var.arguments.size())
			var.arguments.set(parameterIndex, argument);
		else if (parameterIndex != var.arguments.size())
			throw new EngineException(ErrorMessages.makeCanAppendNewArgumentsOnlyError());
		else
			var.arguments.add(argument);
		// The value is written back because getVariable may have returned a new default object
		// that the variable manager does not hold yet.
		putVariable(var);
	}

	public void setBigDecimalArgument (int parameterIndex, BigDecimal argument)
		throws EngineException
	{
		setArgument(parameterIndex, argument);
	}

	public void setBytesArgument (int parameterIndex, byte[] argument)
		throws EngineException
	{
		setArgument(parameterIndex, argument);
	}

	public void setDateArgument (int parameterIndex, Date argument)
		throws EngineException
	{
		setArgument(parameterIndex, argument);
	}

	public void setDoubleArgument (int parameterIndex, double argument)
		throws EngineException
	{
		// The primitive is boxed, so it is stored as a Double and passes getDoubleArgument's type
		// check.
		setArgument(parameterIndex, new Double(argument));
	}

	public void setExceptionCondition (String exceptionCondition)
	{
		Database_Exception_Action variable = (Database_Exception_Action)getVariable();
		variable.exception_condition = exceptionCondition;
		putVariable(variable);
	}

	public void setFloatArgument (int parameterIndex, float argument)
		throws EngineException
	{
		setArgument(parameterIndex, new Float(argument));
	}

	public void setIntegerArgument (int parameterIndex, int argument)
		throws EngineException
	{
		setArgument(parameterIndex, new Integer(argument));
	}

	public void setLongArgument (int parameterIndex, long argument)
		throws EngineException
	{
		setArgument(parameterIndex, new Long(argument));
	}

	public void setNullArgument (int parameterIndex)
		throws EngineException
	{
		setArgument(parameterIndex, null);
	}

	public void setQuery (String query)
	{
		Database_Exception_Action variable = (Database_Exception_Action)getVariable();
		variable.query = query;
		putVariable(variable);
	}

	public void setShortArgument (int parameterIndex, short argument)
		throws EngineException
	{
		setArgument(parameterIndex, new Short(argument));
	}

	public void setStringArgument (int parameterIndex, String argument)
		throws EngineException
	{
		setArgument(parameterIndex, new String(argument));
	}

	public void setTimeArgument (int parameterIndex, Time argument)
		throws EngineException
	{
		setArgument(parameterIndex, argument);
	}

	public void setTimestampArgument (int parameterIndex, Timestamp argument)
		throws EngineException
	{
		setArgument(parameterIndex, argument);
	}

	/**
	 * Returns a new set on each call, holding only the key under which this action's settings are
	 * kept.
	 */
	public Set getHiddenVariableNames ()
	{
		Set result = new HashSet();
		result.add("DATABASE_EXCEPTION_ACTION");

		return result;
	}

	/**
	 * Checks run in order: query, then exception condition, then connection. The connection is
	 * sufficient if the built-in connection is chosen, if both JDBC driver and URL are non-empty,
	 * or if a data source is non-empty. Only when none of these holds does it throw.
	 */
	public void verify ()
		throws EngineException
	{
		Database_Exception_Action var = (Database_Exception_Action)getVariable();

		if (var.query == null || var.query.equals(""))
			throw new EngineException(ErrorMessages.makeNullOrEmptyError("query"));

		if (var.exception_condition == null || var.exception_condition.equals(""))
			throw new EngineException(ErrorMessages.makeNullOrEmptyError("exception condition"));

		if (var.builtin_database_connection)
			return;

		if (notEmpty(var.jdbc_driver) && notEmpty(var.jdbc_url))
			return;

		if (notEmpty(var.data_source))
			return;

		throw new EngineException(ActionError.makeInsufficientDatabaseConnectionInfoError());
	}

	/**
	 * Treats null and the empty string alike; a whitespace-only string counts as non-empty.
	 */
	static boolean notEmpty (String s)
	{
		return s != null && !s.equals("");
	}

	public Object execute (FlowContext flowContext)
		throws Exception
	{
		Connection con = null;
		// closeCon turns false only for the flow context's built-in connection, which the finally
		// block then leaves open.
		boolean closeCon = true;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DatabaseExceptionAction.DatabaseExceptionActionResult result;
		try
		{
			if (getBuiltinDatabaseConnection())
			{
				con = flowContext.getDatabaseConnection();
				if (con == null)
					throw new EngineException(ActionError.makeNoDatabaseConnectionError());
				else
					closeCon = false;
			}
			else
			{
				String driver = getJdbcDriver();
				String url = getJdbcUrl();

				// Driver and URL take precedence over a data source. The data source lookup is
				// used only when either of them is empty, the same order verify accepts.
				if (notEmpty(driver) && notEmpty(url))
				{
					// The driver class is loaded before DriverManager is asked for a connection,
					// so that a JDBC driver can register itself with DriverManager.
					ClassForName.forName(driver);

					String username = getJdbcUsername();
					// With a null or empty username, only the URL is passed and no password is
					// sent.
					if (notEmpty(username))
					{
						con = DriverManager.getConnection(url, username, getJdbcPassword());
					}
					else
					{
						con = DriverManager.getConnection(url);
					}
				}
				else
				{
					// The lookup class is loaded by name at run time and created through its
					// no-argument constructor. It is then given this action to obtain the
					// connection from.
					Class clazz = ClassForName.forName("prisato.database.DatabaseExceptionActionDataSourceLookupImpl");
					DatabaseExceptionActionDataSourceLookup ds = (DatabaseExceptionActionDataSourceLookup)clazz.newInstance();
					con = ds.getConnection(this);
				}
			}

			Database_Exception_Action variable = (Database_Exception_Action)getVariable();

			stmt = con.prepareStatement(variable.query);

			if (variable.arguments != null)
			{
				Iterator args = variable.arguments.iterator();
				// JDBC parameter positions start at 1 while the stored list is zero-based, so
				// argument 0 binds to the first placeholder.
				int parameterIndex = 1;
				while (args.hasNext())
				{
					Object arg = args.next();
					// A null argument has no class to map, so it is bound as SQL NULL.
					if (arg == null)
						stmt.setNull(parameterIndex++, Types.NULL);
					else
						stmt.setObject(parameterIndex++, arg, findTargetSqlType(arg.getClass()));
				}
			}

			// Only the first row is read. With no rows, the condition is not evaluated and the
			// result stays false.
			rs = stmt.executeQuery();
			boolean queryResult = false;
			if (rs.next())
			{
				List sqlQueryResults = new LinkedList();
				ResultSetMetaData rsmd = rs.getMetaData();
				int columnCount = rsmd.getColumnCount();
				// Every column of that row is copied in column order as the driver returns it. The
				// copies go with the condition text to ExceptionConditionParser.parse, whose
				// boolean becomes the result.
				for (int index = 1; index <= columnCount; ++index)
				{
					sqlQueryResults.add(rs.getObject(index));
				}

				queryResult = ExceptionConditionParser.parse(variable.exception_condition, sqlQueryResults);
			}

			DatabaseExceptionAction.DatabaseExceptionActionResult result1 = new DatabaseExceptionAction.DatabaseExceptionActionResult();
			result1.result = queryResult;
			result = result1;
		}
		finally
		{
			// Each close is tried separately, and a failure is only logged as a warning. One
			// failed close therefore does not skip the others or replace an exception thrown in
			// the try block.
			if (!getBuiltinDatabaseConnection() && rs != null)
			{
				try
				{
					rs.close();
				}
				catch (SQLException e)
				{
					flowContext.getLogger().log(Level.WARNING, DatabaseExceptionActionMessages.couldNotCloseDatabaseResource("result set"), e);
				}
			}
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (SQLException e)
				{
					flowContext.getLogger().log(Level.WARNING, DatabaseExceptionActionMessages.couldNotCloseDatabaseResource("prepared statement"), e);
				}
			}
			// Only a connection opened by this method is closed.
			if (closeCon && con != null)
			{
				try
				{
					con.close();
				}
				catch (SQLException e)
				{
					flowContext.getLogger().log(Level.WARNING, DatabaseExceptionActionMessages.couldNotCloseDatabaseResource("connection"), e);
				}
			}
		}
		return result;
	}

	/**
	 * When no value is stored yet, a new default object is returned without being stored. This is
	 * why every setter calls putVariable after changing it.
	 */
	protected Database_Action getVariable ()
	{
		VariableManager vmgr = getVariableManager();
		if (vmgr.contains("DATABASE_EXCEPTION_ACTION"))
			return (Database_Exception_Action)vmgr.get("DATABASE_EXCEPTION_ACTION");
		else
			return new Database_Exception_Action();
	}

	/**
	 * The connection setters inherited from DatabaseActionImpl store through this overload; the
	 * variable is the Database_Exception_Action that getVariable returned.
	 */
	protected void putVariable (Database_Action variable)
	{
		getVariableManager().put("DATABASE_EXCEPTION_ACTION", variable);
	}

        /**
         * Chosen at compile time when the argument's static type is Database_Exception_Action, as
         * in the setters here. It stores under the same key as the other overload.
         */
        protected void putVariable (Database_Exception_Action variable)
	{
		getVariableManager().put("DATABASE_EXCEPTION_ACTION", variable);
	}

	public Class getResultInfo()
	{
		// The nested result class is loaded once by its binary name, with $ before the inner class
		// name, then cached.
		return resultClass != null ? resultClass : (resultClass = loadClass("flux.exceptionhandling.DatabaseExceptionAction$DatabaseExceptionActionResult"));
	}

	/**
	 * A missing class surfaces as NoClassDefFoundError, an unchecked Error, so callers need no
	 * throws clause.
	 */
	static Class loadClass(String s)
	{
		try
		{
			return Class.forName(s);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Places the action in a new FlowChartImpl under a default name.
	 */
	public DatabaseExceptionActionImpl ()
	{
		super(new FlowChartImpl(), "Database Exception Action");
	}

	public DatabaseExceptionActionImpl (FlowChartImpl fc, String name)
	{
		super(fc, name);
	}

	/**
	 * Lazily filled caches for the Class objects that the typed getters and getResultInfo check
	 * against. Each is set by loadClass on first use and reused afterwards.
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
	private static Class resultClass;
}
