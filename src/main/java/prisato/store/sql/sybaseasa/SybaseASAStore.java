/*
 * Sybase ASA flavour of the SQL store: it rewrites generic queries into dialect-specific ones.
 * Paging is done by swapping a leading SELECT for SELECT TOP n and adding a "greater than last
 * key" condition before ORDER BY. The optional limiting and locking hooks return empty text
 * because TOP carries the limit. The fetch methods bind parameters, read only the first column of
 * each row as a Long, close the statement and return an iterator over an in-memory list. That list
 * stays usable after the statement is closed.
 */
package prisato.store.sql.sybaseasa;

import prisato.Master;
import prisato.StringUtil;
import prisato.database.ConnectionPool;
import prisato.store.sql.DatabaseInfo;
import prisato.store.sql.SqlStore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class SybaseASAStore extends SqlStore {
	protected String getLockingText () {
		return " WITH (NOLOCK)";
	}

	public Iterator getNextNFlowChartsByNamespace ( Connection con, String namespace, String startingFlowChartName ) throws SQLException {
		// base[0] is the query text and base[1] is the value bound to its first placeholder.
		final String [] base = buildQueryStringAndNameParameter ( namespace, new StringBuffer().append ( tv.FLOW_CHART_TABLE_PK ) .append ( "," ) .append ( tv.FLOW_CHART_TABLE_NAME ).toString() );
		String sql = new StringBuffer ( "SELECT TOP 20 " ) .append ( removeSelect ( base [ 0 ] ) ).toString();
		
		if ( !StringUtil.isNullOrEmpty ( startingFlowChartName ) ) {
			// The base query must contain ORDER; the name filter is spliced in just before it so
			// the sort clause stays last.
			final int indexOfOrder = sql.indexOf ( "ORDER" );
			final String order = sql.substring ( indexOfOrder, sql.length() );
			final String select = sql.substring ( 0, indexOfOrder );
			sql = new StringBuffer().append ( select )
			                        .append ( " AND lower(" )
			                        .append ( tv.FLOW_CHART_TABLE_NAME )
			                        .append ( ") > ? " )
			                        .append ( order ) .toString();	
		}
		
		final PreparedStatement ps = con.prepareStatement ( sql );
		ps.setString ( 1, base [ 1 ] );
		// Placeholder order is fixed: 1 is the namespace value, 2 is false, and 3 (only when a
		// start name is given) is the lowercased start name.
		ps.setBoolean ( 2, false );
		
		if ( !StringUtil.isNullOrEmpty ( startingFlowChartName ) ) {
			ps.setString ( 3, startingFlowChartName.toLowerCase() );
		}
		
		final ResultSet rs = ps.executeQuery();
		final List list = new LinkedList();

		while ( rs.next() ) {
			list.add ( new Long ( rs.getLong ( 1 ) ) );
		}
		
		ps.close();
		return list.iterator();
	}

	public Iterator getNextNUsers ( Connection con, String startingUserId ) throws SQLException {
		String sql = new StringBuffer ( "SELECT TOP 20 " ) .append (
			removeSelect ( buildInternalSqlForGetNextNUsers() ) ) .toString();
		
		if ( !StringUtil.isNullOrEmpty ( startingUserId ) ) {
			final int indexOfOrder = sql.indexOf ( "ORDER" );
			final String order = sql.substring ( indexOfOrder, sql.length() );
			final String select = sql.substring ( 0, indexOfOrder );
			// The filter is added with WHERE, not AND, so the query before ORDER must not already
			// end in a WHERE clause.
			sql = new StringBuffer().append ( select )
			                        .append ( " WHERE lower(" )
			                        .append ( tv.USER_TABLE.username )
			                        .append ( ") > ? " )
			                        .append ( order ) .toString();	
		}

		final PreparedStatement ps = con.prepareStatement ( sql );
		
		if ( !StringUtil.isNullOrEmpty ( startingUserId ) ) {
			ps.setString ( 1, startingUserId.toLowerCase() );
		}

		final ResultSet rs = ps.executeQuery();
		final List list = new LinkedList();

		while ( rs.next() ) {
			list.add ( new Long ( rs.getLong ( 1 ) ) );
		}
		ps.close();
		return list.iterator();
	}

	/**
	 * Returns at most 20 user keys whose lowercased username matches the LIKE pattern, sorted by
	 * lowercased username.
	 */
	public Iterator getNextNUsersByPattern ( Connection con,  String pattern, String startingUserId ) throws SQLException {
		String sql =  new StringBuffer ( "SELECT TOP 20 * FROM " )
			.append ( tv.USER_TABLE )
			.append ( " WHERE lower(" )
			.append ( tv.USER_TABLE.username )
			.append ( ") like lower(?)" )
			.append ( getEscapeClause() ).toString();
		
		if ( !StringUtil.isNullOrEmpty ( startingUserId ) ) {
			sql = new StringBuffer ( sql ) 
			.append ( " AND lower(" )
			.append ( tv.USER_TABLE.username )
			.append ( ") > lower(?)" ).toString();
		}

		sql = new StringBuffer ( sql ).append ( " ORDER BY lower(" ).append ( tv.USER_TABLE.username )
			.append ( ")" ) .toString();
		
		final PreparedStatement ps = con.prepareStatement ( sql );
		ps.setString ( 1,  pattern );

		if ( !StringUtil.isNullOrEmpty ( startingUserId ) ) {
			// Bound without lowercasing because the SQL wraps this placeholder in lower(?).
			ps.setString ( 2, startingUserId );
		}		
		final ResultSet rs = ps.executeQuery();
		final List list = new LinkedList();

		while ( rs.next() ) {
			list.add ( new Long ( rs.getLong ( 1 ) ) );
		}
		
		ps.close();
		return list.iterator();
	}

	/**
	 * Builds SQL only; the caller binds the pattern to placeholder 1 and, when a start name was
	 * given, that name to placeholder 2.
	 */
	public String getNextNGroupsByPatternSql ( String startinGroupName ) {
		String sql = new StringBuffer ( "SELECT TOP 20 * FROM " )
			.append ( tv.GROUP_TABLE )
			.append ( " WHERE lower(" ) 
			.append ( tv.GROUP_TABLE.name )
			.append ( ") like lower(?)" )
			.append ( getEscapeClause() ).toString();
		
		if ( !StringUtil.isNullOrEmpty ( startinGroupName ) ) {
			sql = new StringBuffer ( sql ) 
				.append ( " AND lower(" )
				.append ( tv.GROUP_TABLE.name )
				.append ( ") > lower(?)" ).toString();
		}
		sql = new StringBuffer ( sql ) .append ( " ORDER BY lower(" ) .append ( tv.GROUP_TABLE.name ) .append ( ")" ) .toString();
		return sql;
	}

	public String getInternalEscapeClause () {
		return getEscapeClause();
	}

	/**
	 * Example: maxCount 50 and "SELECT a FROM t" give "SELECT TOP 50  a FROM t".
	 */
	public String makeDatabaseSpecificMaxResultsQuery ( String query, int maxCount ) {
		return new StringBuffer ().append ( "SELECT TOP " ) 
		  .append ( maxCount ) 
		  .append ( " " )
		  .append ( removeSelect ( query ) ).toString();
	}

	/**
	 * Keyset paging: the text from FROM onward is kept, the key filter is joined with AND, so
	 * internalSql must already have a WHERE after FROM. Example: fetchCount 10, lastPk 42, column
	 * id gives "SELECT TOP 10 * FROM ... AND id > ? ORDER BY id", with the caller binding 42.
	 */
	public String getNextNSql ( String internalSql, long lastPk, String columnName, int fetchCount ) {		
		String sql = new StringBuffer ( "SELECT TOP " )
			.append ( fetchCount )
			.append ( " * " )
			.append ( internalSql.substring ( internalSql.indexOf ( "FROM" ) ) ).toString();
		
		// A lastPk of -1 means the first page, so no key placeholder is added.
		if ( lastPk != -1 ) {
			sql = new StringBuffer ( sql ).append ( " AND " ) .append ( columnName ) .append ( " > ?" ) .toString();
		} 
		sql = new StringBuffer ( sql )
			.append ( " ORDER BY " )
			.append ( columnName ).toString();
		return sql;
	}

	/**
	 * Drops the first six characters whatever they are, so the input must start with select in any
	 * letter case.
	 */
	static String removeSelect ( String sql ) {
		return sql.substring ( "select".length(), sql.length() );
	}

	public String getIsValidSqlStatement() {
		return new StringBuffer ( "SELECT COUNT(*) FROM SYSOBJECTS" ).append ( getLockingText() ).toString();
	}

	public String getReadOnlyText() {
		return "";
	}
	
	public String getUpdateText() {
		return "";
	}
	
	protected String getRowLockingText() {
		return "";
	}
	
	/**
	 * Runs this store's sessions at priority -10.
	 */
	protected String getDeadlockPriorityQuery() {
		return setDeadlockPriority ( -10 );
	}
	
	protected String setDeadlockPriority ( int priority ) {
		return new StringBuffer ().append ( "SET DEADLOCK_PRIORITY (" ).append ( priority ).append ( ")" ).toString();
	}
	
	protected String getTopLimitingText ( int limit ) {
		return "";
	}
	
	protected String getMiddleLimitingText ( int limit ) {
		return "";
	}
	
	protected String getBottomLimitingText ( int limit ) {
		return "";
	}
	
    public SybaseASAStore ( Master m, ConnectionPool pool, DatabaseInfo dbInfo, String tablePrefix ) {
    	super ( m, pool, dbInfo, new SybaseASAJobSelectionStrategy ( m ), tablePrefix );
		// @@IDENTITY gives the last identity value generated on the connection.
		setIdentitySQL( "SELECT @@IDENTITY" );
    }
}
