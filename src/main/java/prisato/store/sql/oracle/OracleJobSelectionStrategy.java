/*
 * Rewrites the shared job selection query for Oracle by wrapping it and keeping only the first 25
 * rows through ROWNUM. It keeps no count limit of its own and adds no extra condition on seal.
 */
package prisato.store.sql.oracle;

import prisato.Master;
import prisato.store.sql.JobSelectionStrategy;
import prisato.store.sql.NoAdditionConditionOnSeal;

class OracleJobSelectionStrategy extends JobSelectionStrategy {
  private static final String MAX_JOB_COUNT = "25";
  
  protected String makeDatabaseSpecificQuery( String baseQuery ) {
    // Example: base query Q becomes "SELECT * FROM (Q) WHERE ROWNUM <=25". Applying ROWNUM in the
    // outer query cuts rows only after any ordering inside Q.
    StringBuffer sb = new StringBuffer().append( "SELECT * FROM (" ).append( baseQuery ).append( ") WHERE ROWNUM <=" );
    sb.append( MAX_JOB_COUNT );
    
    return sb.toString();
  }
  

  protected boolean countNotReached( final int count ) {
    return true;
  }
  


  OracleJobSelectionStrategy( Master master ) {
    super( master, new NoAdditionConditionOnSeal() );
  }
}
