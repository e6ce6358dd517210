package prisato.store.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Collects statements and runs them grouped by table name, then by operation name, both in sorted
 * order; within one group, statements run in the order they were added. Not thread-safe.
 */
public class DatabaseScript implements Script {
	// Statements are grouped first by table name, then by operation.
	private Map tableNameToStatements = new TreeMap();
	private Statement last;
	
	public DatabaseScript() {
		super();
	}
	
	/**
	 * @param statement the statement to add to this script.
	 */
	public void add(Statement statement) {
		// The statement is parsed once here to find its table and operation, which decide where it
		// runs in the script.
		Statement.Components c = statement.parse();
		Map operationToStatementsOfSameType = getTableMap(c.getTable());
		if(!operationToStatementsOfSameType.containsKey(c.getOperation())) {
			operationToStatementsOfSameType.put(c.getOperation(), new LinkedList());
		}
		((List)operationToStatementsOfSameType.get(c.getOperation())).add(statement);
	}
	
	public long execute(Connection con) throws SQLException {
		return execute(con, new LastResult());
	}
	
	public long executeReturnSum(Connection con) throws SQLException {
		return execute(con, new SumResult());
	}
	
	// We have to defer the setting of this to the end, since if we add it as a vanilla
	// statement it will be called just like all others. We need the last statement
	// to be executed LAST.
	public void setLastStatement(Statement last) {
		// Only one last statement may be set per script; a second call throws rather than silently
		// replacing the first.
		if(this.last != null) {
			throw new IllegalStateException(new StringBuffer("Last statement set to ").append(this.last).toString());
		}
		this.last= last;
	}
	
	/**
	 * Flattens the nested maps into one list. TreeMap iteration gives table names in sorted order,
	 * and operations within each table in sorted order.
	 */
	private final Iterator buildStatementIterator() {
		List list = new LinkedList();
		Iterator it = tableNameToStatements.values().iterator();
		while(it.hasNext()) {
			Map tableMap = (Map)it.next();
			Iterator tables = tableMap.values().iterator();
			while(tables.hasNext()) {
				Iterator statements = ((List)tables.next()).iterator();
				while(statements.hasNext()) {
					list.add(statements.next());
				}
			}
		}
		return list.iterator();
	}
	
	/**
	 * The last statement, if set, always runs after every grouped statement. An SQLException from
	 * any statement stops the run, and later statements are not executed.
	 */
	private final long execute(Connection con, ReturnValueStrategy returnValueStrategy) throws SQLException {
		for(Iterator it = buildStatementIterator(); it.hasNext(); ) {
			Statement statement = (Statement)it.next();
			returnValueStrategy.handleLastResult(statement.execute(con));
		}
		if(last != null) {
			returnValueStrategy.handleLastResult(last.execute(con));
		}
		// With no statements and no last statement this returns 0.
		return returnValueStrategy.getResultToReturn();
	}
	
	// Thanks to the guarantee of ordering provided by using Strings on TreeMaps
	// the mapping will be sorted
	private final Map getTableMap(String tableName) {
		if(!tableNameToStatements.containsKey(tableName)) {
			tableNameToStatements.put(tableName, new TreeMap());
		}
		return (Map)tableNameToStatements.get(tableName);
	}

	/**
	 * Decides what execute reports: the result of the last statement run, or the sum of all
	 * results.
	 */
	private static abstract class ReturnValueStrategy {
		protected long result = 0;
		abstract void handleLastResult(long result);
		public long getResultToReturn() {
			return result;
		}
	}
	
	/**
	 * With a last statement set, this is that statement's result; otherwise it is the result of
	 * whichever grouped statement ran last in sorted order.
	 */
	private static class LastResult extends ReturnValueStrategy {
		public void handleLastResult(long result) {
			this.result = result;
		}
	}
	
	private static class SumResult extends ReturnValueStrategy {
		void handleLastResult(long result) {
			this.result+=result;
		}
	}
	
}
