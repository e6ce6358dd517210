/*
 * Queues deletions of variables stored through the variable table, where each row links an owner
 * pk and a name to a value pk and a class name. For each row it finds the persistence strategy for
 * the stored class and lets it queue deletion of the value's data, then queues deletion of the row
 * itself. A pkSet records the value pks already handled, so a value reached twice, or through a
 * cycle, is deleted once. Lookups run at once on the connection; deletes go into the script.
 */
package prisato.store.sql.persist;

import prisato.store.sql.DatabaseScript;
import prisato.store.sql.SqlStore;
import prisato.store.sql.TableValidator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class VariableDeleter {

		/**
		 * One variable-table row: its own pk, the pk of the stored value and the stored class
		 * name, which is "NULL" for a null value.
		 */
		public static class VariableData {
			public VariableData() {}
			
			public VariableData(long pk, long userPk, String tableType) {
				this.pk = pk;
				this.user_variable = userPk;
				table_type = tableType;
			}
			
			public long pk;
			public long user_variable;
			public String table_type;
		}

	private final TableValidator tv;
	private SqlStore store;
	

	/**
	 * Handles only the first entry matching owner and name; with no entry, nothing is queued.
	 */
	public void remove(Connection con, DatabaseScript script, long ownerPk, String variableName, Set pkSet) throws SQLException {
		RetrieveFromVariableTable retrieve = new RetrieveFromVariableTable(tv, ownerPk, variableName);
		retrieve.queryTable(con, store, true);
		if (retrieve.hasNext()) {
			long pk = retrieve.getVariableTablePk();
			long userVariable = retrieve.getVariablePk();
			String className = retrieve.getClassName();
			removeOneVariable(con, script, pk, userVariable, className, pkSet);
		}
	}
	
	/**
	 * Each top-level variable gets its own fresh pkSet, so a value reachable from two of them is
	 * visited once per variable.
	 */
	public void removeAll(Connection con, DatabaseScript script, long ownerPk) throws SQLException {
		List variables = getVariablePkDataForOwner(con, ownerPk, true);
		Iterator it = variables.iterator();
		while (it.hasNext()) {
			VariableData variableData = (VariableData)it.next();
			removeTopLevelVariable(con, script, variableData);
		}
	}	
		
	public void removeTopLevelVariable(Connection con, DatabaseScript script, VariableData variableData) throws SQLException {
		Set pkSet = new HashSet();
		removeOneVariable(con, script, variableData.pk, variableData.user_variable, variableData.table_type, pkSet);
		pkSet.clear();
	}	
	
	public List getVariablePkDataForOwner(Connection con, long ownerPk, boolean forUpdate) throws SQLException {
		PreparedStatement 	ps;		
		// Both queries are identical except that this one ends with whatever text
		// store.getUpdateText returns.
		if (forUpdate)
			ps = con.prepareStatement(new StringBuffer().
					append("SELECT ").
					append(tv.VARIABLE_TABLE_PK).
					append(", ").
					append(tv.VARIABLE_TABLE_USER_VARIABLE).
					append(", ").
					append(tv.VARIABLE_TABLE_TYPE).
					append(" FROM ").
					append(tv.VARIABLE_TABLE).
					append(" WHERE ").
					append(tv.VARIABLE_TABLE_OWNER).
					append(" = ?").
					append(store.getUpdateText()).toString());
		else
			ps = con.prepareStatement(new StringBuffer().
					append("SELECT ").
					append(tv.VARIABLE_TABLE_PK).
					append(", ").
					append(tv.VARIABLE_TABLE_USER_VARIABLE).
					append(", ").
					append(tv.VARIABLE_TABLE_TYPE).
					append(" FROM ").
					append(tv.VARIABLE_TABLE).
					append(" WHERE ").
					append(tv.VARIABLE_TABLE_OWNER).
					append(" = ?").toString());		
		ps.setLong(1, ownerPk);
		
		ResultSet rs = ps.executeQuery();
		List vData = new ArrayList();
		while (rs.next()) {
			// Columns are read by position, so the SELECT order (pk, value pk, type) must match
			// the constructor's argument order.
			vData.add(new VariableData(rs.getLong(1), rs.getLong(2), rs.getString(3)));
		}
		
		
		// Closing the statement also closes its ResultSet under JDBC.
		ps.close();

		return vData;
	}
	
	
	public void removeVariable(Connection con, DatabaseScript script, Class type, long pk, Set pkSet) throws SQLException {
		// The pk is marked before delegating, so a strategy that reaches it again through a
		// reference returns here at once, which ends cycles.
		if (pkSet.contains(new Long(pk)))
			return;
		pkSet.add(new Long(pk));
		PersistanceStrategyFactory.makeStrategy(type, tv).delete(con, script, pk, type, pkSet, store);
	}	
	
	private final void removeOneVariable(Connection con, DatabaseScript script, long variableTablePk, long userVariable, String className, Set pkSet) throws SQLException {
		// A "NULL" entry has no stored value, so only its variable-table row is deleted.
		if (!className.equals("NULL")) {
			Class c = RetrieveFromVariableTable.getClass(className);
			removeVariable(con, script, c, userVariable, pkSet);	
		}

		script.add(tv.VARIABLE_TABLE.getDeleteStatement(variableTablePk));
	}
	
	public VariableDeleter(SqlStore store) {
		tv = store.getTableValidator();
		this.store = store;
	}
}
