/*
 * Supplies the SQL Server dialect of the SQL store. It builds T-SQL text that limits rows with TOP
 * after SELECT rather than a trailing clause, adds READPAST and ROWLOCK table hints, and leaves
 * the read-only and update fragments empty. Some methods only return statement text whose ?
 * placeholders the caller binds in order. Others prepare and run queries on a connection the
 * caller supplies and that stays open. The paging methods fetch at most 20 keys past a starting
 * name, comparing lowercased names. A nested helper reports the current database's name and
 * whether read committed snapshot is on for it.
 */
package prisato.store.sql.sqlserver;

import flux.EngineException;
import flux.SubState;
import flux.logging.Logger;

import prisato.Master;
import prisato.StringUtil;
import prisato.database.ConnectionPool;
import prisato.database.UseAndCloseConnectionInternal;
import prisato.dev.FlowChartDev;
import prisato.logging.audittrail.FlowChartElementForDeadlineCheck;
import prisato.store.sql.Column;
import prisato.store.sql.DatabaseInfo;
import prisato.store.sql.DatabaseScript;
import prisato.store.sql.RunAverageTable;
import prisato.store.sql.SqlStore;
import prisato.store.sql.Table;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Store implementation that stores its data in a Microsoft SQL Server
 * database.
 */
public class SqlServerStore extends SqlStore {

	////// Constructors ////////////////////////////////////////////////////////

	/**
	 * Construct SqlServerStore instance
	 * 
	 * @param m
	 *            master engine
	 * @param pool
	 *            connection factory
	 * @param dbInfo
	 *            database information
	 * @param tablePrefix
	 *            prefix of the table names
	 */
	public SqlServerStore(Master m, ConnectionPool pool, DatabaseInfo dbInfo,
			String tablePrefix) {

		super(m, pool, dbInfo, new SqlServerJobSelectionStrategy(m), tablePrefix);
		// @@IDENTITY yields the last identity value generated on the current connection in any
		// scope, which lets the base store read a newly inserted row's key.
		setIdentitySQL("SELECT @@IDENTITY");
	}

	
	
	////// Leaf Instance Methods ///////////////////////////////////////////////
	/**
	 * Get the next n FlowCharts by namespace. This implementation assumes that
	 * the toLowerCase() method works the same on the JVM as in Microsoft SQL
	 * Server for non US-ASCII characters.
	 **/
	public Iterator getNextNFlowChartsByNamespace(Connection con, String namespace,
			final String startingFlowChartName) throws SQLException {

		// base[0] is the query text and base[1] the value for its first placeholder. The text must
		// begin with the six-letter select keyword, which removeSelect cuts off so TOP 20 can take
		// its place.
		String[] base = buildQueryStringAndNameParameter(namespace,
				tv.FLOW_CHART_TABLE_PK + "," + tv.FLOW_CHART_TABLE_NAME);
		String sql = "SELECT TOP 20 " + removeSelect(base[0]);
		// The base text must contain ORDER and already have a WHERE clause, since the condition is
		// joined with AND. For example, "SELECT TOP 20  a FROM t WHERE b ORDER BY c" becomes
		// "SELECT TOP 20  a FROM t WHERE b AND lower(name) > ? ORDER BY c". indexOf finds the
		// first case-sensitive ORDER, so that text must not occur earlier in the query.
		if (!StringUtil.isNullOrEmpty(startingFlowChartName)) {
			// insert the starting name condition before the ORDER BY clause
			int indexOfOrder = sql.indexOf("ORDER");
			String order = sql.substring(indexOfOrder, sql.length());
			String select = sql.substring(0, indexOfOrder);
			sql = select + " AND lower(" + tv.FLOW_CHART_TABLE_NAME
					+ ") > ? " + order;
		}

		PreparedStatement ps = con.prepareStatement(sql);
		// Placeholders bind in text order: 1 is the base query's name value, 2 is false, and 3 is
		// the lowercased starting name, bound only when the condition above was added.
		ps.setString(1, base[1]);
		ps.setBoolean(2, false);
		if (!StringUtil.isNullOrEmpty(startingFlowChartName)) {
			ps.setString(3, startingFlowChartName.toLowerCase());
		}

		ResultSet rs = ps.executeQuery();
		List list = new LinkedList();
		while (rs.next()) {
			// Only the first column is read, as a long. The names are not returned.
			list.add(new Long(rs.getLong(1)));
		}

		// Closing the statement also closes its result set under JDBC. The list is already filled,
		// so the returned iterator no longer touches the database.
		ps.close();
		return list.iterator();
	}

	/**
	 * Get the next n users based on a starting user id.
	 * 
	 * @param startingUserId
	 *            the user id after which the users are fetched
	 */
	public Iterator getNextNUsers(Connection con, final String startingUserId)
			throws SQLException {

		// The base user query must start with the select keyword, contain ORDER, and have no WHERE
		// clause, because the starting condition is added with WHERE.
		String sql = "SELECT TOP 20 " + removeSelect(buildInternalSqlForGetNextNUsers());
		if (!StringUtil.isNullOrEmpty(startingUserId)) {
			int indexOfOrder = sql.indexOf("ORDER");
			String order = sql.substring(indexOfOrder, sql.length());
			String select = sql.substring(0, indexOfOrder);
			// Example: with startingUserId "Bob", "WHERE lower(username) > ?" goes just before
			// ORDER and "bob" is bound below. At most 20 rows whose lowercased name sorts after
			// bob come back.
			sql = select + " WHERE lower(" + tv.USER_TABLE.username
					+ ") > ? " + order;
		}

		PreparedStatement ps = con.prepareStatement(sql);

		// Without a starting id the query has no placeholder, so nothing is bound and the first 20
		// rows in the base order are returned.
		if (!StringUtil.isNullOrEmpty(startingUserId)) {
			ps.setString(1, startingUserId.toLowerCase());
		}

		ResultSet rs = ps.executeQuery();
		List list = new LinkedList();
		while (rs.next()) {
			list.add(new Long(rs.getLong(1)));
		}

		ps.close();
		return list.iterator();
	}
	
	
	/**
	 * Get the next n users whose user names match the given pattern, starting
	 * after the given user id.
	 */
	public Iterator getNextNUsersByPattern(Connection con, String pattern,
			final String startingUserId) throws SQLException {

		// Unlike getNextNUsers, lowercasing happens on the server: the column and the bound
		// pattern both go through lower(), so matching ignores case. An ESCAPE clause must
		// directly follow the LIKE pattern it applies to, so it is appended before any further
		// condition.
		String sql = "SELECT TOP 20 * FROM " + tv.USER_TABLE + " WHERE lower("
				+ tv.USER_TABLE.username + ") like lower(?)"
				+ getEscapeClause();

		if (!StringUtil.isNullOrEmpty(startingUserId)) {
			sql = sql + " AND lower(" + tv.USER_TABLE.username + ") > lower(?)";
		}
		// ORDER BY comes last in both cases, so TOP 20 takes the first 20 names in lowercase
		// order. Passing a page's last name back as startingUserId yields the next page.
		sql = sql + " ORDER BY lower(" + tv.USER_TABLE.username + ")";

		PreparedStatement ps = con.prepareStatement(sql);
		ps.setString(1, pattern);
		if (!StringUtil.isNullOrEmpty(startingUserId)) {
			// The id is bound unchanged because lower(?) in the SQL lowercases it.
			ps.setString(2, startingUserId);
		}
		ResultSet rs = ps.executeQuery();

		List list = new LinkedList();
		while (rs.next()) {
			// Column 1 of SELECT * is read as the key, so this relies on the user table's first
			// column being numeric.
			list.add(new Long(rs.getLong(1)));
		}

		ps.close();
		return list.iterator();
	}


	/**
	 * Returns only the text. The caller binds the pattern at 1 and, only when startinGroupName is
	 * non-empty, that name at 2. As in the user search, lower() on both sides makes comparisons
	 * ignore case, and at most 20 groups come back in lowercase name order.
	 */
	public String getNextNGroupsByPatternSql(final String startinGroupName) {
	
		String sql = "SELECT TOP 20 * FROM " + tv.GROUP_TABLE + " WHERE lower("
				+ tv.GROUP_TABLE.name + ") like lower(?)" + getEscapeClause();
		if (!StringUtil.isNullOrEmpty(startinGroupName)) {
			sql = sql + " AND lower(" + tv.GROUP_TABLE.name
					+ ") > lower(?)";
		}
		sql = sql + " ORDER BY lower(" + tv.GROUP_TABLE.name + ")";
		return sql;
	}

	/**
	 * @see prisato.store.sql.SqlStore#getInternalEscapeClause()
	 */
	public String getInternalEscapeClause() {

		return getEscapeClause();
	}

	/**
	 * Replaces the query's leading select keyword with SELECT TOP n. Example: "select a from t"
	 * with maxCount 5 gives "SELECT TOP 5  a from t". The query must begin with the six-letter
	 * keyword.
	 */
	public String makeDatabaseSpecificMaxResultsQuery(String query, int maxCount) {
	
		return new StringBuffer().append("SELECT TOP ").append(maxCount).append(
				" ").append(removeSelect(query)).toString();
	}

	/**
	 * Builds a keyset page. Everything from the first uppercase FROM in internalSql is kept, and
	 * the select list becomes *. The kept part needs a WHERE clause for the AND below and no ORDER
	 * BY, since one is appended. Example: "SELECT a FROM t WHERE x = ?", with lastPk 42, column pk
	 * and fetchCount 10, gives "SELECT TOP 10 * FROM t WHERE x = ? AND pk > ? ORDER BY pk". The
	 * caller binds 42 after the internal placeholders.
	 */
	public String getNextNSql(final String internalSql, long lastPk,
			String columnName, int fetchCount) {
	
	/*
	 * SqlServer doesn't support a trailing LIMIT clause, so TOP is used
	 * instead.
	 */	
		String sql = new StringBuffer().append("SELECT TOP ").append(
				fetchCount).append(" * ").append(
				internalSql.substring(internalSql.indexOf("FROM"))).toString();

		// A lastPk of -1 marks the first page: no key condition and no extra placeholder, so the
		// caller must not bind lastPk then.
		if (lastPk != -1) {
			sql = new StringBuffer().append(sql).append(" AND ").append(
					columnName).append(" > ?").toString();
		}
		// Ordering by the same column the key condition uses keeps successive pages disjoint and
		// in sequence.
		sql = new StringBuffer().append(sql).append(" ORDER BY ").append(
				columnName).toString();
		return sql;
	}


	// strips the leading "select" keyword from the given statement
	static String removeSelect(String sql) {

		// Cuts six characters without checking them and keeps the space after them, so "select a"
		// becomes " a". A string shorter than six characters throws
		// StringIndexOutOfBoundsException.
		return sql.substring("select".length(), sql.length());
	}


	/**
	 * @see prisato.store.sql.SqlStore#getIsValidSqlStatement()
	 */
	public String getIsValidSqlStatement() {
	
		// A small query any SQL Server database can answer from its system object catalogue.
		// READPAST lets it skip rows other transactions hold locked instead of waiting.
		return new StringBuffer("SELECT COUNT(*) FROM SYSOBJECTS")
				.append(getLockingText()).toString();
	}


	/**
	 * A table hint placed after a table name in FROM. READPAST skips rows that other transactions
	 * hold locked rather than blocking on them.
	 */
	protected String getLockingText() {

		return " WITH (READPAST)";
	}


	/**
	 * Asks SQL Server to take row-level locks on the hinted table rather than page or table locks.
	 */
	protected String getRowLockingText() {

		return " WITH (ROWLOCK)";
	}

	/**
	 * SQL Server limits rows with TOP right after SELECT, so the whole limit lives here and the
	 * middle and bottom texts stay empty. Example: 20 gives "TOP 20".
	 */
	protected String getTopLimitingText( int limit ) {
		return new StringBuffer().append( "TOP " ).append( limit ).toString();
	}
	
	protected String getMiddleLimitingText( int limit ) {
		return "";
	}
	
	protected String getBottomLimitingText( int limit ) {
		return "";
	}
	
	/**
	 * Makes the session the preferred victim when SQL Server breaks a deadlock with a
	 * normal-priority session.
	 */
	protected String getDeadlockPriorityQuery() {
		return "SET DEADLOCK_PRIORITY LOW";
	}
	
	/**
	 * SQL Server needs no read-only marker here, so statements that splice this in are unchanged.
	 * The same holds for getUpdateText.
	 */
	public String getReadOnlyText() {
	
		return "";
	}


	public String getUpdateText() {

		return "";
	}


	/**
	 * Finds the smallest effective priority value above the one bound at 1, among rows due before
	 * the time bound at 2 and in WAITING or FINISHED state. buildSelectSqlStatement orders
	 * ascending on this column, so that value comes first there. The state names are literals in
	 * the text.
	 */
	public String makeMaxPriorityFinderSyntax() {
	
		return new StringBuffer().append("SELECT MIN(").append(
				tv.READY_TABLE.effectivePriority).append(") FROM ").append(
				tv.READY_TABLE).append(getReadOnlyText()).append(" WHERE ")
									
				.append(tv.READY_TABLE.effectivePriority).append(" > ? AND ")
									
				.append(tv.READY_TABLE.executionTime).append(" < ? AND (")
									
				.append(tv.READY_TABLE.state).append(" = '").append(
						SubState.WAITING).append("' OR ").append(
						tv.READY_TABLE.state).append(" = '").append(
						SubState.FINISHED).append("')").toString();
	}


	/**
	 * Collects flow charts whose given column is non-null and earlier than now, and whose deadline
	 * status is below a threshold chosen from the column. Each entry holds the key, the name and
	 * the deadline column value, whichever column was searched. The text matches
	 * makeSelectPKNameDeadlineFromFCTable.
	 */
	public Set getFlowChartElementsForFlowchartsWithExpiredValue(Connection con,
			Column column) throws SQLException, EngineException {
	
		Set retVal = new HashSet();
		PreparedStatement ps = con.prepareStatement(new StringBuffer()
				.append("SELECT ").append(tv.FLOW_CHART_TABLE_PK).append(",")
				.append(tv.FLOW_CHART_TABLE_NAME).append(",").append(
						tv.FLOW_CHART_TABLE_DEADLINE).append(" FROM ").append(
						tv.FLOW_CHART_TABLE).append(getReadOnlyText()).append(
						" WHERE ").append(column).append(" IS NOT NULL AND ")
									
				.append(tv.FLOW_CHART_TABLE_DEADLINE_STATUS).append(" < ? AND ")
									
				.append(column).append(" < ?").toString());

		// The threshold is 2 when column names the deadline column (case ignored) and 1 otherwise.
		// Statuses 0 and 1 qualify for the deadline column; only statuses below 1 qualify for
		// others.
		ps.setInt(
				1,
				column.toString().equalsIgnoreCase(
						tv.FLOW_CHART_TABLE_DEADLINE.toString()) ? 2 : 1);

		// The cutoff comes from the JVM's clock, not the database's.
		ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));

		ResultSet rs = ps.executeQuery();

		while (rs.next()) {
			// Entries go into a set, so ones the element type treats as equal are kept once.
			retVal.add(new FlowChartElementForDeadlineCheck(rs.getLong(1), rs
					.getString(2), rs.getTimestamp(3)));
		}
		return retVal;
	}



	/**
	 * Returns the earliest execution time after baseValue among WAITING rows. MIN over no matching
	 * rows still gives one row holding NULL, so the result is null then. Otherwise its boxed type
	 * is whatever the driver maps the column to.
	 */
	protected Number getMinimumExecutionTime(Connection con, long baseValue) throws SQLException {

		Number retVal = null;
		PreparedStatement ps = con.prepareStatement(new StringBuffer().append(
				"SELECT MIN(").append(tv.READY_TABLE.executionTime).append(
				") FROM ").append(tv.READY_TABLE).append(getReadOnlyText())
									
				.append(" WHERE ").append(tv.READY_TABLE.state).append(" = ?")
				.append(" AND ").append(tv.READY_TABLE.executionTime).append(
						" > ?").toString());

		ps.setString(1, SubState.WAITING.toString());
		ps.setLong(2, baseValue);

		ResultSet rs = ps.executeQuery();

		if (rs.next()) {
			retVal = (Number) rs.getObject(1);
		}
		return retVal;
	}


	/**
	 * Earliest time-out among rows in either of two states; the caller binds the two state values
	 * at 1 and 2.
	 */
	protected String makeNextExecutionTimeStatement() {

		return new StringBuffer().append("SELECT MIN(").append(
				tv.READY_TABLE.timeOut).append(") FROM ").append(tv.READY_TABLE)
				.append(getReadOnlyText()).append(" WHERE ").append(tv.READY_TABLE.state)
									
				.append(" = ? OR ").append(tv.READY_TABLE.state).append(" = ?")
				.toString();
	}


	/**
	 * Matches with LIKE, so % or _ in flowChartName act as wildcards. The result is true when at
	 * least one row matches.
	 */
	public boolean isFlowChartExist(final Connection con,
			final String flowChartName, final Logger log)
										
			throws EngineException, SQLException {

		PreparedStatement ps = con.prepareStatement(new StringBuffer().append(
				"SELECT ").append(tv.FLOW_CHART_TABLE_PK).append(" FROM ")
									
				.append(tv.FLOW_CHART_TABLE).append(getReadOnlyText()).append(
						" WHERE ").append(tv.FLOW_CHART_TABLE_NAME).append(
						" LIKE ?").toString());

		ps.setString(1, flowChartName);
		ResultSet rs = ps.executeQuery();

		try {
			// The finally block closes both after rs.next() has given the result, whether or not
			// it threw.
			return rs.next();
		} finally {
			ps.close();
			rs.close();
		}
	}


	/**
	 * Looks the action up by exact name and returns its key, or null when none matches. The text
	 * equals makeSelectActionPKWhereActionName.
	 */
	public Number getActionPk( final Connection con, final FlowChartDev originalFlowChart, final String actionName, final Logger log ) 
																																					throws EngineException, SQLException {
		PreparedStatement ps = con.prepareStatement( new StringBuffer().append( "SELECT " ).append( tv.ACTION_TABLE_PK )
																																														 .append( " FROM " )
																																														 .append( tv.ACTION_TABLE )
																																														 .append( getReadOnlyText() )
																																														 .append( " WHERE " )
																																														 .append( tv.ACTION_TABLE_NAME )
																																														 .append( " = ?" ).toString() );

		ps.setString( 1, actionName );
		ResultSet rs = ps.executeQuery();
		Long returnValue = null;

		// Only the first row is read. With several actions of that name there is no ORDER BY, so
		// the server's row order decides which key comes back.
		if( rs.next() ) {
			returnValue = new Long( rs.getLong( 1 ) );
		}

		ps.close();
		return returnValue;
	}

	
	/**
	 * Remove the given entry from the ready table, together with its flow
	 * context variables.
	 * 
	 * @param readyPk
	 *            The pk field of the ready entry to remove.
	 * @return the result of executing the delete script
	 */
	
	public long removeFromReadyTable(Connection con, long flowChartPk, long readyPk,
			Logger log) throws SQLException {
	
		/* First release their flowcontext */
		String selectSql = new StringBuffer().append("SELECT ").append(
				tv.READY_TABLE.flowContext).append(" FROM ").append(
				getUpdateText()).append(tv.READY_TABLE).append(" WHERE ").append(
				((Table) tv.READY_TABLE).pk).append(" = ?").toString();
	
		// Reads the flow context values of the ready row with this key. getUpdateText sits between
		// FROM and the table name and adds nothing here.
		PreparedStatement selectPs = con.prepareStatement(selectSql);
		selectPs.setLong(1, readyPk);
		ResultSet rs = selectPs.executeQuery();
		DatabaseScript script = new DatabaseScript();
	
		// Each flow context value found is handed to the flow chart deleter together with the
		// shared script, before the ready row itself is handled.
		while (rs.next()) {
			sqlFlowChartDeleter.removeFlowContextVariable(con, script, rs.getLong(1),
					log);
		}
	
		selectPs.close();
	
		// The ready row's delete is set as the script's last statement. The whole script then runs
		// in one execute on the caller's connection, and its result is returned.
		script.setLastStatement(tv.READY_TABLE.getDeleteStatement(readyPk));
		return script.execute(con);
	}


	public String makeGetPriorityStatement() {

		return new StringBuffer().append("SELECT ").append(tv.READY_TABLE.priority)
				.append(" FROM ").append(tv.READY_TABLE).append(getReadOnlyText())
				.append(" WHERE ").append(tv.READY_TABLE.flowChartName)
				.append(" = ?").toString();
	}


	/**
	 * Counts ready rows whose flow chart name matches namespace with LIKE. If isDirectory accepts
	 * namespace, a trailing % turns it into a prefix match, so "/a/" becomes "/a/%". Otherwise the
	 * value is used as given. Returns 0 if no row comes back.
	 */
	public long size(final Connection con, String namespace,
			final Logger log) throws SQLException {
	
		PreparedStatement ps = con.prepareStatement(new StringBuffer()
				.append("SELECT COUNT(").append(tv.READY_TABLE.flowChartName)
				.append(") FROM ").append(tv.READY_TABLE).append(getReadOnlyText())
				.append(" WHERE ").append(tv.READY_TABLE.flowChartName)
				.append(" LIKE ?").toString());
	
		if (isDirectory(namespace)) {
			namespace = new StringBuffer().append(namespace).append("%")
					.toString();
		}
	
		ps.setString(1, namespace);
		ResultSet rs = ps.executeQuery();
		long returnValue = 0;
	
		if (rs.next()) {
			returnValue = rs.getLong(1);
		}
	
		ps.close();
		return returnValue;
	}
	
	
	protected String makeSelectPKFromReadyWhereFCName() {
		return new StringBuffer().append("SELECT ").append(
				((Table) tv.READY_TABLE).pk).append(" FROM ").append(tv.READY_TABLE).append(
				getReadOnlyText()).append(" WHERE ").append(
				tv.READY_TABLE.flowChartName).append(" = ?").toString();
	}

	/**
	 * Joins flow chart rows (a) and ready rows (r) for the flow chart name bound at 1, with
	 * READPAST on both tables. The select list, including the READY_PK and FLOW_CHART_PK result
	 * names, is the same as in buildSelectSqlStatement, so change the two together.
	 */
	public String buildChosenSqlStatement() {
	
		return new StringBuffer().append(
				"SELECT ").append(
				as("r", ((Table) tv.READY_TABLE).pk)).append(
				" READY_PK").append(", ").append(
				as("r", tv.READY_TABLE.action)).append(", ").append(
				as("r", tv.READY_TABLE.flowContext)).append(", ").append(
				as("r", tv.READY_TABLE.superState)).append(", ").append(
				as("r", tv.READY_TABLE.state)).append(", ").append(
				as("r", tv.READY_TABLE.expedited)).append(", ").append(
				as("r", tv.READY_TABLE.resumeAction)).append(", ").append(
				as("r", tv.READY_TABLE.resumeFlowContext)).append(", ").append(
				as("a", tv.FLOW_CHART_TABLE_PK)).append(
				" FLOW_CHART_PK").append(", ").append(
				as("r", tv.READY_TABLE.flowChartName)).append(", ").append(
				as("r", tv.READY_TABLE.executionTime)).append(", ").append(
				as("r", tv.READY_TABLE.effectivePriority)).append(", ").append(
				as("r", tv.READY_TABLE.priority)).append(
				" FROM ").append(
				tv.FLOW_CHART_TABLE).append(" a ").append( getLockingText() ).append( 
				", ").append(
				tv.READY_TABLE).append(" r ").append( getLockingText() ).append( 
				" WHERE ").append(
				as("r", tv.READY_TABLE.flowChartName)).append(
				" = ?").append(" AND ").append(
				as("r", tv.READY_TABLE.flowChartName)).append(
				" = ").append(
				as("a", tv.FLOW_CHART_TABLE_NAME)).toString();
	}
	
	/**
	 * Reads start time and average run and wait times for rows whose namespace matches the bound
	 * LIKE pattern. The caller supplies any wildcard.
	 */
	public String makeSelectStartTimeFromFCName(RunAverageTable runAverageTable) {
		
		return new StringBuffer().append("SELECT ").append(
				runAverageTable.start_time).append(", ").append(
				runAverageTable.average_run_time).append(", ").append(
				runAverageTable.average_wait_time).append(
				"  FROM ").append(runAverageTable).append(getReadOnlyText()).append(
				" WHERE ").append(runAverageTable.namespace).append(" like ?").toString();
	
	}
	
	/**
	 * Adds four placeholders: two excluded states at 1 and 2, then an exclusive heartbeat window
	 * with its lower bound at 3 and upper bound at 4. Only rows with a non-null seal are
	 * considered.
	 */
	protected String makeHeartbeatSelectWhereSealStateHeartbeat() {
		return new StringBuffer().append(makeHeartbeatSelect()).append(
				" WHERE ").append(tv.READY_TABLE.seal.fqColumnName()).append(
				" IS NOT NULL AND ").append(tv.READY_TABLE.state.fqColumnName()).append(
				" <> ?").append(" AND ").append(
						tv.READY_TABLE.state.fqColumnName()).append(" <> ?").append(
						" AND ").append(tv.READY_TABLE.heartbeat.fqColumnName()).append(
						" > ?").append(" AND ").append(
						tv.READY_TABLE.heartbeat.fqColumnName()).append(" < ?").toString();
	}



	/**
	 * Key and state of ready rows, with no condition. Callers such as the method above append
	 * their own WHERE clause.
	 */
	public String makeHeartbeatSelect() {
	
		return new StringBuffer().append("SELECT ").append(
				((Table) tv.READY_TABLE).pk.fqColumnName()).append(", ").append(
				tv.READY_TABLE.state.fqColumnName()).append(" FROM ").append(
				tv.READY_TABLE).append(getReadOnlyText()).toString();
	}
	
	
	protected String makeSelectActionPKWhereActionName() {
		return new StringBuffer().append("SELECT ").append(tv.ACTION_TABLE_PK).append(
				" FROM ").append(tv.ACTION_TABLE).append(getReadOnlyText()).append(
				" WHERE ").append(tv.ACTION_TABLE_NAME).append(" = ?").toString();
	}


	/**
	 * Same text as in getFlowChartElementsForFlowchartsWithExpiredValue. The caller binds the
	 * status threshold at 1 and the cutoff time at 2.
	 */
	protected String makeSelectPKNameDeadlineFromFCTable(Column column) {
	
		return new StringBuffer().append(
				"SELECT ").append(
				tv.FLOW_CHART_TABLE_PK).append(",").append(
				tv.FLOW_CHART_TABLE_NAME).append(",").append(
				tv.FLOW_CHART_TABLE_DEADLINE).append(
				" FROM ").append(
				tv.FLOW_CHART_TABLE).append( getReadOnlyText() ).append( 
				" WHERE ").append(
				column).append(" IS NOT NULL AND ").append(
				tv.FLOW_CHART_TABLE_DEADLINE_STATUS).append(
				" < ? AND ").append(
				column).append(" < ?").toString();
	}

	/**
	 * Keys of message trigger rows whose publisher equals the value at 1 and whose current message
	 * equals the value at 2.
	 */
	public String getMessageAssignedSql() {
		return new StringBuffer().append( "SELECT " ).append ( ((Table) tv.MESSAGE_TGR_TABLE).pk )
		.append( " FROM ").append( tv.MESSAGE_TGR_TABLE ).append( getReadOnlyText() )
		.append( " WHERE ").append( tv.MESSAGE_TGR_TABLE.publisher ).append( " = ? AND ")
		.append ( tv.MESSAGE_TGR_TABLE.currentMessage  ).append( " = ?")
		.toString();
	}
	
	/**
	 * Counts ready rows whose action, joined on the action key, has a name starting with
	 * errorActionPreface. With "err" the pattern is "err%", and % or _ inside the preface also act
	 * as wildcards. The result is true only for a count of exactly 1; zero or two give false.
	 */
	public boolean isLastErrorEntryInReady(Connection con, String errorActionPreface, long flowChartPk) throws SQLException {
	
		PreparedStatement ps = con.prepareStatement(new StringBuffer().append(
				"SELECT COUNT(").append(((Table) tv.READY_TABLE).pk.fqColumnName()).append(
				") FROM ").append(tv.READY_TABLE).append(",").append(tv.ACTION_TABLE).append(						
				" WHERE ").append(tv.ACTION_TABLE_NAME.fqColumnName()).append(" LIKE ? AND ")
				.append(tv.ACTION_TABLE_PK.fqColumnName()).append("=").append(tv.READY_TABLE.action.fqColumnName())
				.append(getReadOnlyText()).toString());
		ps.setString(1, new StringBuffer().append(errorActionPreface).append("%").toString());
		ResultSet rs = ps.executeQuery();
		if( rs.next() ) {
			return rs.getInt(1) == 1;
		} else {
			return true;
		}
	}
	
	
	/**
	 * Both expiration values of the named flow chart, returned only when the deadline expiration
	 * is non-null. No row means it is null or the name is absent.
	 */
	protected String makeSelectDeadlineExpirationWhereFCName() {
	
		return new StringBuffer().append(
				"SELECT ").append(
				tv.FLOW_CHART_TABLE_DEADLINE_EX).append(",").append(
				tv.FLOW_CHART_TABLE_DEADLINE_WINDOW_EX).append(
				" FROM ").append(
				tv.FLOW_CHART_TABLE).append( getReadOnlyText() ).append( 
				" WHERE ").append(
				tv.FLOW_CHART_TABLE_DEADLINE_EX).append(" IS NOT NULL AND ").append(
				tv.FLOW_CHART_TABLE_NAME).append(" = ?").toString();
	}
	
	
	/**
	 * Placeholders bind in this order: maximum effective priority, then the last namespace (only
	 * when lastNamespace is non-null), then the upper execution time, the last ready key, and the
	 * lower execution time. That gives four placeholders without lastNamespace and five with it,
	 * and every later index shifts by one. Unlike buildChosenSqlStatement, only the flow chart
	 * table gets the locking hint.
	 */
	public String buildSelectSqlStatement(String lastNamespace) {
	
		String sql = new StringBuffer().append(
				"SELECT ").append(
				as("r", ((Table) tv.READY_TABLE).pk)).append(
				" READY_PK").append(", ").append(
				as("r", tv.READY_TABLE.action)).append(", ").append(
				as("r", tv.READY_TABLE.flowContext)).append(", ").append(
				as("r", tv.READY_TABLE.superState)).append(", ").append(
				as("r", tv.READY_TABLE.state)).append(", ").append(
				as("r", tv.READY_TABLE.expedited)).append(", ").append(
				as("r", tv.READY_TABLE.resumeAction)).append(", ").append(
				as("r", tv.READY_TABLE.resumeFlowContext)).append(", ").append(
				as("a", tv.FLOW_CHART_TABLE_PK)).append(
				" FLOW_CHART_PK").append(", ").append(
				as("r", tv.READY_TABLE.flowChartName)).append(", ").append(
				as("r", tv.READY_TABLE.executionTime)).append(", ").append(
				as("r", tv.READY_TABLE.effectivePriority)).append(", ").append(
				as("r", tv.READY_TABLE.priority)).append(
				" FROM ").append(
				tv.FLOW_CHART_TABLE).append(" a ").append(getLockingText()).append(
				", ").append(
				tv.READY_TABLE).append(" r ").append( 
				" WHERE ").append(
				as("r", tv.READY_TABLE.effectivePriority)).append(" <= ? AND ").toString();
	
		// The text so far ends with "AND ", so each appended condition must also end that way
		// until the final one.
		if (lastNamespace != null) {
			sql = new StringBuffer().append(sql).append(
					as("r", tv.READY_TABLE.namespace)).append(" > ? AND ").toString();
		}
	
		// Ordering by effective priority, then execution time, then ready key, all ascending,
		// breaks every tie. The four state names are literals in the text.
		sql = new StringBuffer().append(sql).append(
				as("r", tv.READY_TABLE.executionTime)).append(" <= ? AND ").append(
				as("r", ((Table) tv.READY_TABLE).pk)).append(" > ? AND ").append(
				as("r", tv.READY_TABLE.executionTime)).append(" >= ? AND (").append(
				as("r", tv.READY_TABLE.state)).append("='").append(
				SubState.WAITING).append("' OR ").append(
				as("r", tv.READY_TABLE.state)).append("='").append(
				SubState.PARENTING_FINISHED).append("' OR ").append(
				as("r", tv.READY_TABLE.state)).append("='").append(
				SubState.AGENT_FINISHED).append("' OR ").append(
				as("r", tv.READY_TABLE.state)).append("='").append(
				SubState.FINISHED).append("') AND ").append(
				as("r", tv.READY_TABLE.flowChartName)).append(" = ").append(
				as("a", tv.FLOW_CHART_TABLE_NAME)).append(" ORDER BY ").append(
				as("r", tv.READY_TABLE.effectivePriority)).append(
				" ASC, ").append(as("r", tv.READY_TABLE.executionTime)).append(
				" ASC, ").append(as("r", ((Table) tv.READY_TABLE).pk)).append(
				" ASC ").toString();
	
		return sql;
	}
	
	
	/**
	 * @see prisato.store.sql.SqlStore#makeSelectParticipantsOfBpTrigger()
	 */
	public String makeSelectParticipantsOfBpTrigger() {
	
		// Lists participant, confirmation type and external participant for the trigger variable
		// bound at 1. getUpdateText follows the table name and is empty here.
		return new StringBuffer()
									
				.append("SELECT ").append(tv.BPT_CONFIRM_TABLE.participant)
				.append(", ").append(
						tv.BPT_CONFIRM_TABLE.confirmationType).append(", ")
				.append(tv.BPT_CONFIRM_TABLE.externalParticipant).append(
						" FROM ").append(tv.BPT_CONFIRM_TABLE)
				.append(getUpdateText())
									
				.append(" WHERE ").append(
						tv.BPT_CONFIRM_TABLE.bpTriggerVariable)

				.append(" = ?").toString();
	}



	/**
	 * Determines the name of the current database and whether
	 * READ_COMMITTED_SNAPSHOT is enabled for it.
	 * 
	 */
	public static class IsReadCommittedSnapShotEnabled extends
			UseAndCloseConnectionInternal {

		////// Instance Variables //////////////////////////////////////////////////
	
		private String databaseName;
		/**
		 * Stays false, and databaseName stays null, until doDatabaseWork has run.
		 */
		private boolean isEnabled;

		
		////// Instance Methods ////////////////////////////////////////////////////
		public String getDatabaseName() {

			return databaseName;
		}

		public boolean isEnabled() {

			return isEnabled;
		}
	

		////// Overridden Instance Methods //////////////////////////////////////
		public void doDatabaseWork( Master master, Connection con, Logger log )
				throws Exception {

			// Both statements are prepared first, but this one is bound only after the name query
			// has set databaseName.
			PreparedStatement ps = con
					.prepareStatement("SELECT "
							+ "sd.is_read_committed_snapshot_on\n"
							+ "FROM sys.databases AS sd " + "WHERE sd.[name] = ?");
	
			// @@SPID is this connection's session id, so the row found names the database the
			// connection is using.
			PreparedStatement dbNameQuery = con
					.prepareStatement("select db_name(dbid) "
							+ "from master..sysprocesses where spid=@@SPID");
			
			ResultSet rs = dbNameQuery.executeQuery();
			if (rs.next()) {
				databaseName = rs.getString(1);
			}
			rs.close();

			// If the name query returned no row, databaseName is still null and null is bound.
			ps.setString(1, databaseName);

			rs = ps.executeQuery();
			// True only when a row exists and its flag reads 1. A missing row or 0 gives false.
			isEnabled = rs.next() && rs.getInt(1) == 1;
			rs.close();
		}
	}
}
