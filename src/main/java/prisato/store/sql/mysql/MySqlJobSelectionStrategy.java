/*
 * Rewrites the shared job selection query for MySQL. It wraps the base query in a derived table
 * capped at 200 rows, keeps no count limit of its own and adds no extra condition on seal.
 */
package prisato.store.sql.mysql;

import prisato.Master;
import prisato.store.sql.JobSelectionStrategy;
import prisato.store.sql.NoAdditionConditionOnSeal;

class MySqlJobSelectionStrategy extends JobSelectionStrategy {
  protected String makeDatabaseSpecificQuery( String baseQuery ) {
    // Example: base query Q becomes "SELECT a.* FROM (Q) a LIMIT 0,200", which takes at most 200
    // rows starting at offset zero.
    StringBuffer sb = new StringBuffer().append( "SELECT a.* FROM (" ).append( baseQuery ).append( ") a LIMIT " );
    sb.append( 0 ).append( ",").append( 200 );
    
    return sb.toString();
  }
  

  protected boolean countNotReached( final int count ) {
    return true;
  }
  


  MySqlJobSelectionStrategy( Master master ) {
    super( master, new NoAdditionConditionOnSeal() );
  }
}
