/*
 * Supplies the MySQL SQL dialect to the generic SQL store. Paged listings wrap an inner query in a
 * derived table named "a". They add a keyset filter "lower(name) > ?" only when a starting key is
 * given, and then cap the page with "LIMIT 0,n". Each listing method binds its placeholders in the
 * order they appear in that text, reads only column 1 as a long primary key and returns an
 * iterator over a list in memory. The hook methods hand back MySQL fragments, mostly empty, for
 * the row limits, locking and identity retrieval used by the base class.
 */
package prisato.store.sql.mysql;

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

public class MySqlStore extends SqlStore {
	public Iterator getNextNFlowChartsByNamespace( final Connection con, final String namespace,
			                                           final String startingFlowChartName ) throws SQLException {
		// resultArray[0] is the inner query text and resultArray[1] the name value it binds. The
		// inner query's first two placeholders are filled below with that name and with false.
		final String []resultArray = buildQueryStringAndNameParameter( namespace, new StringBuffer().append( tv.FLOW_CHART_TABLE_PK ).append( "," ).append( tv.FLOW_CHART_TABLE_NAME ).toString() );
		String queryString = new StringBuffer().append( "SELECT a.* FROM (" ).append( resultArray[0] ).append( ") a" ).toString();
		
		if ( !StringUtil.isNullOrEmpty( startingFlowChartName ) ) {
			// The keyset filter only appears for a non-empty start name, and it becomes
			// placeholder 3, after the two the inner query already uses.
			queryString = new StringBuffer().append( queryString ).append( " WHERE lower(a." ).append( tv.FLOW_CHART_TABLE_NAME ).append( ") > ? " ).toString();
		}
		
		// Pages are fixed at 20 rows. The caller asks for the next page by passing the last name
		// it received.
		queryString = new StringBuffer().append( queryString ).append( " LIMIT 0,20" ).toString();
		
		PreparedStatement ps = con.prepareStatement( queryString );
		ps.setString( 1, resultArray[1] );
		ps.setBoolean( 2, false );
		
		if ( !StringUtil.isNullOrEmpty( startingFlowChartName ) ) {
			ps.setString( 3, startingFlowChartName.toLowerCase() );
		}
		
		final ResultSet rs = ps.executeQuery();
		final List list = new LinkedList();
 
		while ( rs.next() ) {
			final long fcPk = rs.getLong( 1 );
			// Only the primary key in column 1 is kept; the name column selected alongside it is
			// not read.
			final Long longObj = new Long( fcPk );
			list.add( longObj );				
		}

		// Closing the statement also closes the result set it produced, as JDBC requires.
		ps.close();
		return list.iterator();
	}
	
	
	
	public String getEscapeClause() {
		// The Java literal produces ESCAPE '\\' in SQL. MySQL's default string syntax reads that
		// as a single backslash, which becomes the LIKE escape character.
		return " ESCAPE '\\\\'";
	}
	
	
	
  public Iterator getNextNUsers( final Connection con, final String startingUserId ) throws SQLException {
    String sql =  new StringBuffer().append( "SELECT a.* FROM (" ).append( buildInternalSqlForGetNextNUsers() ).append( ") a" ).toString();
    if ( !StringUtil.isNullOrEmpty( startingUserId ) ) {
      // Both sides are lowered, so the paging comparison ignores case. "Bob" as the start key
      // skips every name up to and including "bob".
      sql = new StringBuffer().append( sql ).append( " WHERE lower(a." ).append( tv.USER_TABLE.username ).append( ") > lower(?) " ).toString();
    }    
   
    sql = new StringBuffer().append( sql ).append( " LIMIT 0," ).append( 20 ).toString();
            
    final PreparedStatement ps = con.prepareStatement( sql ); 
    if ( !StringUtil.isNullOrEmpty( startingUserId ) ) {
      // When no start id is given, no placeholder is created and nothing is bound.
      ps.setString( 1, startingUserId.toLowerCase() );
    }   
    
    final ResultSet rs = ps.executeQuery();
    final List list = new LinkedList();
    while ( rs.next() ) {
      final long pk = rs.getLong( 1 );
      final Long longObj = new Long( pk );
      list.add( longObj );      
    }    
    
    ps.close();
    return list.iterator();
  }
	
	
	
	public Iterator getNextNUsersByPattern( final Connection con, final String pattern, final String startingUserId ) throws SQLException {
		// The pattern is lowered by SQL rather than in Java, so matching ignores case on both
		// sides. The escape clause lets callers match literal % and _ by prefixing them with a
		// backslash.
		final String internalSql = new StringBuffer().append( "SELECT * FROM " ).append( tv.USER_TABLE ).append( " WHERE lower(" ).append( tv.USER_TABLE.username ).append( ") like lower(?) " ).append( getEscapeClause() ).append( " ORDER BY lower(" ).append( tv.USER_TABLE.username ).append( ")" ).toString();
		String sql =  new StringBuffer().append( "SELECT a.* FROM (" ).append( internalSql ).append( ") a" ).toString();
		if ( !StringUtil.isNullOrEmpty( startingUserId ) ) {
		  sql = new StringBuffer().append( sql ).append( " WHERE lower(a." ).append( tv.USER_TABLE.username ).append( ") > lower(?) " ).toString();
    }    
   
    sql = new StringBuffer().append( sql ).append( " LIMIT " ).append( 0 ).append( "," ).append( 20 ).toString();
		
    final PreparedStatement ps = con.prepareStatement( sql );		
		// The pattern always takes placeholder 1 because it sits in the inner query. The optional
		// start id follows as placeholder 2.
		ps.setString( 1, pattern );

    if ( !StringUtil.isNullOrEmpty( startingUserId ) ) {
		  ps.setString( 2, startingUserId.toLowerCase() );
		}   
		
		final ResultSet rs = ps.executeQuery();
		final List list = new LinkedList();
		while ( rs.next() ) {
			final long pk = rs.getLong( 1 );
			final Long longObj = new Long( pk );
			list.add( longObj );
		}		
		
		ps.close();
		return list.iterator();
	}	
	

	/**
	 * Returns SQL text only and binds nothing. The caller must set the group pattern at 1 and,
	 * when a start name was given, that name at 2.
	 */
	public String getNextNGroupsByPatternSql( final String startinGroupName ) {
    final String internalSql = new StringBuffer().append( "SELECT * FROM " ).append( tv.GROUP_TABLE ).append( " WHERE lower(" ).append( tv.GROUP_TABLE.name ).append( ") like lower(?) ORDER BY lower(" ).append( tv.GROUP_TABLE.name ).append( ")" ).toString();
    String sql = new StringBuffer().append( "SELECT a.* FROM (" ).append( internalSql ).append( ") a" ).toString();

    if ( !StringUtil.isNullOrEmpty( startinGroupName ) ) {
      sql = new StringBuffer().append( sql ).append( " WHERE lower(a." ).append( tv.GROUP_TABLE.name ).append( ") > lower(?) " ).toString();
    }    
   
    sql = new StringBuffer().append( sql ).append( " LIMIT " ).append( 0 ).append( "," ).append( 20 ).toString();
    return sql;		
	}
	
	
	public String makeDatabaseSpecificMaxResultsQuery( final String query, final int maxCount ) {
		// Example: query Q with maxCount 50 yields "SELECT a.* FROM (Q) a LIMIT 0,50".
		return new StringBuffer().append( "SELECT a.* FROM (" ).append( query ).append( ") a LIMIT " ).append( 0 ).append( "," ).append( maxCount ).toString();
	}
	
	
  public String getNextNSql( String internalSql, final long lastPk, final String columnName, final int fetchCount ) {
    // ORDER BY is appended directly, so internalSql must not already end with its own ORDER BY or
    // LIMIT clause.
    internalSql = new StringBuffer().append( internalSql ).append( " ORDER BY " ).append( columnName ).toString();
    String sql = new StringBuffer().append( "SELECT a.* FROM (" ).append( internalSql ).append( ") a" ).toString();
    // A lastPk of -1 marks the first page and adds no filter. Any other value adds one
    // placeholder, which the caller binds to lastPk. Example: "SELECT * FROM T", lastPk 42, column
    // PK and fetchCount 10 give "SELECT a.* FROM (SELECT * FROM T ORDER BY PK) a WHERE a.PK > ?
    // LIMIT 0,10".
    if ( lastPk != -1 ) {
      sql = new StringBuffer().append( sql ).append( " WHERE a." ).append( columnName ).append( " > ? " ).toString();
    }
    
    sql = new StringBuffer().append( sql ).append( " LIMIT " ).append( 0 ).append( "," ).append( fetchCount ).toString();
    return sql;    
  }	
	
	
	protected String getLockingText() {
		return "";
	}
	
	
	/**
	 * MySQL limits rows only at the end of a statement, so the top and middle hooks contribute
	 * nothing.
	 */
	protected String getTopLimitingText( final int limit ) {
		return "";
	}
	
	
	protected String getMiddleLimitingText( final int limit ) {
		return "";
	}
	
	
	protected String getBottomLimitingText( final int limit ) {
		// Example: a limit of 5 gives "LIMIT 5" with no leading space, so the caller supplies the
		// spacing around it.
		return new StringBuffer( "LIMIT " ).append( limit ).toString();
	}
	
	
  public String getIsValidSqlStatement() {
    // The cheapest statement MySQL will run, so executing it only shows that the connection
    // responds.
    return "SELECT 1";
  }	
  
  
  public String getReadOnlyText() {
    return "";
  }  
  
  
  public String getUpdateText() {
    // The leading space lets this be appended straight after a query. In MySQL, FOR UPDATE locks
    // the selected rows until the transaction ends.
    return " FOR UPDATE";
  }  
  

  protected String getRowLockingText() {
    return "";
  }
  
  
  protected String getDeadlockPriorityQuery() {
    return null;
  }	
	


	public MySqlStore( final Master m, final ConnectionPool pool, final DatabaseInfo dbInfo, final String tablePrefix, final boolean isRenameColumnNeeded ) {
		// Passes in the MySQL job selection strategy. LAST_INSERT_ID() returns the last
		// auto-increment value generated on the same connection, so it must run on the connection
		// that did the insert.
		super( m, pool, dbInfo, new MySqlJobSelectionStrategy( m ), tablePrefix, isRenameColumnNeeded );
		setIdentitySQL( "SELECT LAST_INSERT_ID()" );  
	}
}
