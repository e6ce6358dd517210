/*
 * Runs an insert against a database, or an update instead when a query finds an existing row.
 * Settings live in one Database_Insert_Action stored in the variable manager under
 * DATABASE_INSERT_ACTION; each setter reads it, changes one statement and writes it back. verify
 * adds statement and connection checks to the inherited ones. execute gets its connection from the
 * inherited helpers and hands it back to them.
 */
package prisato.database;

import flux.EngineException;
import flux.FlowContext;
import flux.VariableManager;

import prisato.ActionError;
import prisato.ErrorMessages;
import prisato.FlowChartImpl;
import prisato.variables.database.Database_Action;
import prisato.variables.database.Database_Insert_Action;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;

public class DatabaseInsertActionImpl extends DatabaseActionImpl implements DatabaseInsertAction
{
	public String getInsertStatement ()
	{
		return ((Database_Insert_Action)getVariable()).insert_statement;
	}

	public String getQueryStatement ()
	{
		return ((Database_Insert_Action)getVariable()).query_statement;
	}

	public String getUpdateStatement ()
	{
		return ((Database_Insert_Action)getVariable()).update_statement;
	}

	public void setInsertStatement (String statement)
	{
		Database_Insert_Action variable = (Database_Insert_Action)getVariable();
		variable.insert_statement = statement;
		putVariable(variable);
	}

	public void setUpdateStatement (String statement)
	{
		Database_Insert_Action variable = (Database_Insert_Action)getVariable();
		variable.update_statement = statement;
		putVariable(variable);
	}

	public void setQueryStatement (String statement)
	{
		Database_Insert_Action variable = (Database_Insert_Action)getVariable();
		variable.query_statement = statement;
		putVariable(variable);
	}

	public Set getHiddenVariableNames ()
	{
		Set result = new HashSet();
		result.add("DATABASE_INSERT_ACTION");

		return result;
	}

	public void verify ()
		throws EngineException
	{
		super.verify();

		Database_Insert_Action var = (Database_Insert_Action)getVariable();

		if (var.insert_statement == null || var.insert_statement.equals(""))
			throw new EngineException(ErrorMessages.makeNullOrEmptyError("insert statement"));

		// A query without an update statement is refused, since execute runs the update when the
		// query returns a row. The connection check is reached only when this test passes.
		if (var.query_statement != null && var.update_statement == null)
		{
			throw new EngineException(ErrorMessages.makeNullOrEmptyError("update statement"));
		}
		else if (!getBuiltinDatabaseConnection() && getJdbcDriver() == null && getDataSource() == null)
		{
			throw new EngineException(ActionError.makeInsufficientDatabaseConnectionInfoError());
		}
	}

	public Object execute (FlowContext flowContext)
			throws Exception
	{
		// The connection is obtained before the try, so if obtaining it fails the finally block is
		// not run.
		Connection con = super.getDatabaseConnection(flowContext);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DatabaseInsertAction.DatabaseInsertActionResult result;
		try
		{
			Database_Insert_Action variable = (Database_Insert_Action)getVariable();

			// With a query set, whether the insert or the update runs depends on whether the query
			// returns any row.
			if (variable.query_statement != null)
			{
				stmt = con.prepareStatement(variable.query_statement);
				rs = stmt.executeQuery();
				result = new DatabaseInsertAction.DatabaseInsertActionResult();

				int rowCount = 0;
				try
				{
					// Only the first row is probed, so existing_rows is 0 or 1 however many rows
					// match. A query matching five rows still records 1 and runs the update.
					if (rs.next())
						++rowCount;
				}
				finally
				{
					rs.close();
				}

				result.existing_rows = rowCount;

				// the query statement is replaced below, so release it first
				stmt.close();

				if (rowCount == 0)
				{
					stmt = con.prepareStatement(variable.insert_statement);
					// The count of affected rows from executeUpdate becomes result.result.
					result.result = stmt.executeUpdate();
				}
				else
				{
					stmt = con.prepareStatement(variable.update_statement);
					result.result = stmt.executeUpdate();
				}
			}
			else
			{
				// Without a query, the insert always runs and existing_rows keeps its default of
				// 0.
				result = new DatabaseInsertAction.DatabaseInsertActionResult();
				stmt = con.prepareStatement(variable.insert_statement);
				result.result = stmt.executeUpdate();
			}
		}
		finally
		{
			// Runs whether or not a statement failed. It passes the current statement and result
			// set to the inherited closeDatabaseConnection.
			super.closeDatabaseConnection(con, rs, stmt, flowContext);
		}
		return result;
	}

	/**
	 * Returns a new, unstored default when the key is absent, so a setter's change lasts only
	 * after putVariable.
	 */
	protected Database_Action getVariable ()
	{
		VariableManager vmgr = getVariableManager();
		if (vmgr.contains("DATABASE_INSERT_ACTION"))
			return (Database_Insert_Action)vmgr.get("DATABASE_INSERT_ACTION");
		else
			return new Database_Insert_Action();
	}

	protected void putVariable (Database_Action variable)
	{
		getVariableManager().put("DATABASE_INSERT_ACTION", variable);
	}

        protected void putVariable (Database_Insert_Action variable)
	{
		getVariableManager().put("DATABASE_INSERT_ACTION", variable);
	}

	public Class getResultInfo()
	{
		return resultClass != null ? resultClass : (resultClass = loadClass("prisato.database.DatabaseInsertAction$DatabaseInsertActionResult"));
	}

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

	public DatabaseInsertActionImpl ()
	{
		super(new FlowChartImpl(), "Database Insert Action");
	}

	public DatabaseInsertActionImpl (FlowChartImpl fc, String name)
	{
		super(fc, name);
	}

	private static Class resultClass;
}
