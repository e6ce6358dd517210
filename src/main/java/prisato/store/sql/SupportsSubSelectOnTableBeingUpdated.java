/*
 * Builds a NOT EXISTS sub-select that lets an update match only when no READY_TABLE row has the
 * same flow chart name, the FIRING state and one of the listed action ids. It also binds that
 * clause's parameters. getSealClause and bindParameterForSealClause must receive the same list so
 * placeholders and bindings line up.
 */
package prisato.store.sql;

import flux.SubState;

import prisato.core.Assigned;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public class SupportsSubSelectOnTableBeingUpdated implements SealCondition {
  
  private TableValidator tv;
  
  public void setTableValidator(TableValidator tableValidator) {
    this.tv = tableValidator;
  }

  /**
   * Returns true without using the connection; in this class the exclusion is carried by the seal
   * clause inside the update.
   */
  public boolean checkParallelActions(Connection con, Assigned assigned, List actionsToNotRunInParallel)
      throws SQLException {
    return true;
  }
  /**
   * An empty list binds nothing, matching the empty clause. Otherwise the clause's placeholders
   * start at index 8, so the enclosing update has seven placeholders before it. Index 9 takes the
   * FIRING text, and 10 onward take one Long action id each; e.g. two ids bind 10 and 11.
   */
  public void bindParameterForSealClause(PreparedStatement update, Assigned assigned, List actionsToNotRunInParallel) throws SQLException {
    if (!actionsToNotRunInParallel.isEmpty()) {
      update.setString(8, assigned.getFlowChartName()); 
      update.setString(9, SubState.FIRING.toString());
      int i = 10;
      for (Iterator it = actionsToNotRunInParallel.iterator(); it.hasNext(); ) {
        Long actionId = (Long) it.next();
        update.setLong(i, actionId.longValue());
        i++;
      }
    }
  }
  
  /**
   * Example with two ids: " AND NOT EXISTS(SELECT <pk> FROM <ready> WHERE <flowChartName>= ? AND
   * <state> = ? AND (<action> = ? OR <action> = ?))". The last action term gets no OR.
   */
  public String getSealClause(List actionsToNotRunInParallel) {
    String sealClause = "";
    if (!actionsToNotRunInParallel.isEmpty()) {
      sealClause = new StringBuffer().append(" AND NOT EXISTS(SELECT ").append(((Table) tv.READY_TABLE).pk)
          .append(" FROM ").append(tv.READY_TABLE).append(" WHERE ").append(tv.READY_TABLE.flowChartName)
          .append("= ? AND ").append(tv.READY_TABLE.state).append(" = ? AND (").toString();
      for (int i = 0; i < actionsToNotRunInParallel.size(); i++) {
        String exceptionsToTrueSplit = new StringBuffer().append(tv.READY_TABLE.action).append(" = ?").toString();
        if (i != (actionsToNotRunInParallel.size() - 1)) {
          exceptionsToTrueSplit = new StringBuffer().append(exceptionsToTrueSplit).append(" OR ").toString();
        }
        sealClause = new StringBuffer().append(sealClause).append(exceptionsToTrueSplit).toString();
      }
      sealClause = new StringBuffer().append(sealClause).append("))").toString();
    }
    return sealClause;
  }
}
