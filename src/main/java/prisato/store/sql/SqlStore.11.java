package prisato.store.sql;

import flux.Action;
import flux.FlowChart;
import flux.SuperState;
import flux.logging.LogEntry;
import flux.logging.Logger;
import prisato.EngineInfoImpl;
import prisato.FlowchartToNamespace;
import prisato.logging.internal.InternalAuditTrailEntry;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class SqlStore {

   private final DatabaseInfo dbInfo;
   protected final TableValidator tv;
   protected String identitySQL = null;

   public Map rename(DatabaseScript script, Connection con, String oldNamespace, String newNamespace) throws SQLException {
      PreparedStatement ps = con.prepareStatement(
         new StringBuffer()
         .append("SELECT ")
         .append(tv.FLOW_CHART_TABLE_NAME)
         .append(" FROM ").append(tv.FLOW_CHART_TABLE)
         .append(" WHERE ")
         .append(tv.FLOW_CHART_TABLE_NAME)
         .append(" like ?")
         .toString()
      );
      ps.setString(1,new StringBuffer().append(oldNamespace).append("%").toString());
      ResultSet rs = ps.executeQuery();
      Map renameMap = new HashMap();
      // Returns an empty map when no flow chart name starts with oldNamespace.
      if(rs.next()) {
         do {
            String name = rs.getString(1);
            // Names were matched by prefix, so only the first occurrence is replaced; with "/a/"
            // renamed to "/b/", "/a/x/a/" becomes "/b/x/a/".
            int index = name.indexOf(oldNamespace);
            String newName = new StringBuffer()
                     .append(name.substring(0,index))
                     .append(newNamespace)
                     .append(name.substring(index+oldNamespace.length()))
                     .toString();
            // Statements are only queued on the script here, not executed, so the SELECT above
            // still sees the old names while looping.
            Statement s = new Statement(dbInfo,
                     new StringBuffer()
                     .append("UPDATE ").append(tv.FLOW_CHART_TABLE)
                     .append(getRowLockingText())
                     .append(" SET ").append(tv.FLOW_CHART_TABLE_NAME)
                     .append(" = ? WHERE ")
                     .append(tv.FLOW_CHART_TABLE_NAME)
                     .append(" = ?")
                     .toString()
            );
            s.setString(1,newName);
            s.setString(2,name);
            script.add(s);
            s = new Statement(dbInfo,
                     new StringBuffer()
                     .append("UPDATE ").append(tv.READY_TABLE)
                     .append(getRowLockingText())
                     .append(" SET ").append(tv.READY_TABLE.flowChartName)
                     .append(" = ?  WHERE ")
                     .append(tv.READY_TABLE.flowChartName)
                     .append(" = ?")
                     .toString()
            );
            s.setString(1,newName);
            s.setString(2,name);
            script.add(s);
            // This update must stay after the one above: its WHERE matches on newName because that
            // statement has already renamed the ready rows by the time the script runs.
            s = new Statement(dbInfo,
                     new StringBuffer()
                     .append("UPDATE ").append(tv.READY_TABLE)
                     .append(getRowLockingText())
                     .append(" SET ").append(tv.READY_TABLE.namespace)
                     .append(" = ? WHERE ")
                     .append(tv.READY_TABLE.flowChartName)
                     .append(" = ?")
                     .toString()
            );
            s.setString(1,FlowchartToNamespace.convert(newName));
            s.setString(2,newName);
            script.add(s);
            renameMap.put(name,newName);
         }while(rs.next());  // end do while
      }
      return renameMap;
   }

   public boolean getSource(FlowChart flowChart) {
      // True exactly when the flow chart has a priority set.
      if(flowChart.getPriority() != null)
         return true;
      else
         return false;
   }

   public Map getFlowChartPksAndNamesForFinishedFlowCharts(Connection con, Logger log) throws SQLException {
      // A flow chart counts as finished when no ready row carries its name; templates are excluded
      // by binding false below.
      PreparedStatement ps = con.prepareStatement(
         new StringBuffer()
         .append("SELECT distinct ")
         .append(tv.FLOW_CHART_TABLE_PK)
         .append(", ").append(tv.FLOW_CHART_TABLE_NAME)
         .append(" FROM ").append(tv.FLOW_CHART_TABLE)
         .append(" A WHERE NOT EXISTS ( SELECT ")
         .append(tv.FLOW_CHART_TABLE_NAME)
         .append(" FROM ").append(tv.READY_TABLE)
         .append(" B WHERE A.").append(tv.FLOW_CHART_TABLE_NAME)
         .append(" = B.").append(tv.FLOW_CHART_TABLE_NAME)
         .append(") AND A.").append(tv.FLOW_CHART_TABLE_IS_TEMPLATE)
         .append(" = ?")
         .toString()
      );
      ps.setBoolean(1, false);
      ResultSet rs = ps.executeQuery();
      int running_count = 0;
      // store at most 501 pks and names
      Map fcs = new HashMap();
      while( rs.next() ) {
         fcs.put(new Long(rs.getLong(1)),rs.getString(2));
         // The counter is bumped after the put, so the loop stops once the map holds 501 entries.
         if(++running_count > 500)
            break;
      }
      ps.close();
   return fcs;
   }

   public ResultSet findFlowChartElements(Connection con,String namespace,Logger log,Set subStates,SuperState superState,int limit) throws SQLException {
      boolean useSuperState = (superState != null) && !(superState.equals(SuperState.ANY));
      String query = null;
      PreparedStatement ps = null;
      // A negative limit means no row limit; otherwise the three limiting fragments are placed at
      // the top, middle and bottom of the query as the database requires.
      if (limit < 0) {
         query = new StringBuffer()
                 .append("SELECT ").append(((Table) tv.READY_TABLE).pk)
                 .append(" FROM ").append(tv.READY_TABLE)
                 .append(" WHERE ").append("(")
                 .append(tv.READY_TABLE.flowChartName).append(" LIKE ?) ")
                 .append(makeStateClausesWithParentheses(useSuperState, subStates))
                 .append(" ORDER BY ")
                 .append(getStateOrderByClause(superState,tv.READY_TABLE.superState))
                 .append(getStateOrderByClause(subStates,tv.READY_TABLE.state))
                 .append(tv.READY_TABLE.flowChartName)
                 .append(" ASC")
                 .toString();
      } else {
         query = new StringBuffer()
                 .append("SELECT ")
                 .append(getTopLimitingText(limit)).append(" ")
                 .append(((Table) tv.READY_TABLE).pk)
                 .append(" FROM ").append(tv.READY_TABLE)
                 .append(" WHERE ").append("(")
                 .append(tv.READY_TABLE.flowChartName).append(" LIKE ?) ")
                 .append(makeStateClausesWithParentheses(useSuperState, subStates))
                 .append(getMiddleLimitingText(limit))
                 .append(" ORDER BY ")
                 .append(getStateOrderByClause(superState,tv.READY_TABLE.superState))
                 .append(getStateOrderByClause(subStates,tv.READY_TABLE.state))
                 .append(tv.READY_TABLE.flowChartName)
                 .append(" ASC")
                 .append(" ")
                 .append(getBottomLimitingText(limit))
                 .toString();
      }

      ps = con.prepareStatement(query);
      // A namespace ending in "/" becomes a prefix pattern matching every flow chart beneath it;
      // any other value is matched as given by LIKE.
      if (namespace.endsWith("/")) {
         namespace = new StringBuffer().append(namespace).append("%").toString();
      }
      int index = 1;
      ps.setString(index,namespace);

      if (useSuperState) {
         index++;
         ps.setString(index,superState.toString());
      }
      // Parameters are bound in the same order the clauses were built: namespace, then super
      // state, then each sub-state in the set's iteration order; makeSubStateQueries only counts
      // the set, so any order binds correctly.
      if (subStates.size() > 0) {
         for (Iterator subStateIter = subStates.iterator();subStateIter.hasNext();) {
            index++;
            ps.setString(index, subStateIter.next().toString());
         }
      }
      // The statement is left open behind the returned result set, so the caller owns closing
      // both.
      return ps.executeQuery();
   }

   /**
    * Each fragment opens with "AND (" and closes with ") ", so it can follow the namespace clause
    * directly.
    */
   private final String makeStateClausesWithParentheses(boolean userSuperState, Set subStates) {
      String result = "";
      if (userSuperState) {
         result = new StringBuffer()
                  .append(result).append(" AND (")
                  .append(tv.READY_TABLE.superState).append(" = ?")
                  .append(") ")
                  .toString();
      }
      if(subStates.size() > 0) {
         result = new StringBuffer()
                  .append(result)
                  .append("AND (")
                  .append(makeSubStateQueries(subStates,tv.READY_TABLE.state)).append(") ")
                  .toString();
      } else {
         // With no sub-states the query is restricted to rows whose state is the empty string, and
         // no parameter is added for it.
         result = new StringBuffer()
                  .append(result)
                  .append("AND (")
                  .append(tv.READY_TABLE.state).append(" = '') ")
                  .toString();
      }
      return result;
   }

   private final String makeSubStateQueries(Set subStates,Column column) {
      String result = "";
      if (subStates.size() > 0) {
         // Builds one placeholder per sub-state joined by OR, so three states give "c = ? OR c = ?
         // OR c = ?"; an empty set gives "".
         result = new StringBuffer()
                  .append(result)
                  .append(column).append(" = ?")
                  .toString();
         for (int i = 1;  i < subStates.size(); i++) {
            result = new StringBuffer()
                     .append(result)
                     .append(" OR ")
                     .append(column).append(" = ?")
                     .toString();
         }
         return result;
      }
      return result;
   }

   public void addLogEntry(Connection con, LogEntry logEntry) throws SQLException {
      // Parameter positions follow the column order of the generated insert; reordering columns in
      // the table definition requires reordering these.
      PreparedStatement ps = con.prepareStatement(tv.LOGGING_TABLE.makeInsertIntoTableSqlCheckingForAutoIncrement(true));
      ps.setString(1,logEntry.getEngineName());
      ps.setString(2,logEntry.getUsername());
      ps.setString(3,logEntry.getGroupname());
      ps.setString(4,logEntry.getNamespace());
      ps.setString(5,logEntry.getLogger());
      ps.setString(6,logEntry.getLoggingLevel().toString());
      ps.setTimestamp(7,new Timestamp(logEntry.getTimestamp().getTime()));
      ps.setString(8,logEntry.getMessage());
      ps.executeUpdate();
   }

   public void addAuditTrailEntry(Connection con, InternalAuditTrailEntry internalAuditTrailEntry) throws SQLException {
      PreparedStatement ps = con.prepareStatement(tv.AUDIT_TRAIL_TABLE.makeInsertIntoTableSqlCheckingForAutoIncrement(true));
      ps.setString(1,internalAuditTrailEntry.getEngineName());
      ps.setString(2,internalAuditTrailEntry.getUser());
      ps.setString(3,internalAuditTrailEntry.getGroup());
      ps.setString(4,internalAuditTrailEntry.getNamespace());
      ps.setString(5,internalAuditTrailEntry.getEventName());
      ps.setString(6,internalAuditTrailEntry.getTransactionId());
      ps.setTimestamp(7,internalAuditTrailEntry.getTimestamp());
      ps.setString(8,internalAuditTrailEntry.getMessage());
      // setObject with an explicit SQL type lets a null action name or run history key be written
      // as a typed NULL.
      ps.setObject(9, internalAuditTrailEntry.getActionName(), Types.VARCHAR);
      ps.setObject(10, internalAuditTrailEntry.getFkRunHistoryPk(), Types.BIGINT);
      ps.executeUpdate();
   }

    public void addActionTableEntry(Connection con, Long actionPk,Action action,long flowChartPk) throws SQLException {
        PreparedStatement ps = con.prepareStatement(tv.ACTION_TABLE.makeInsertIntoTableSql());
        ps.setLong(1,actionPk.longValue());
        ps.setString(2,action.getClass().getName());
        ps.setLong(3,flowChartPk);
        ps.setString(4,action.getName());
        ps.setBoolean(5,action.isStartAction());
        ps.setBoolean(6,action.isJoinPoint());
        ps.setBoolean(7,action.isTransactionBreak());
        ps.setString(8,action.getTimeoutExpression());
        // This column is always written as NULL here.
        ps.setObject(9, null, Types.BIGINT);
        ps.setString(10,action.getPrescriptLanguage());
        ps.setString(11,action.getPostscriptLanguage());
        ps.setString(12,action.getPrescript());
        ps.setString(13,action.getPostscript());
        // Skippable is stored as 1 or 0 rather than as a boolean.
        ps.setInt(14,action.isSkippable()?1:0);
        ps.executeUpdate();
    }

    /** record the begining of execution for a flow chart
     *
     * @param con - database connection
     * @param flowChartName - name of the flow chart
     * @param startOfRunTime - time of start
     * @param log - logger
     * @return the key of the inserted row
     * @throws SQLException
     */
    public long insertRunHistoryEntryForFlowChart(Connection con,String flowChartName,long startOfRunTime,Logger log)throws SQLException {
        // The key is taken from getNextPk and bound explicitly, which is why the insert is
        // generated with false.
        long PK = getNextPk();
        PreparedStatement ps = con.prepareStatement(tv.RUN_HISTORY_TABLE.makeInsertIntoTableSqlCheckingForAutoIncrement(false));
        ps.setLong(1,PK);
        ps.setString(2,flowChartName);
        // A null action name marks this row as the flow chart's own entry rather than an action's.
        ps.setString(3,null);
        // Enter and start time are both the run's start; exit time -1 marks the run as not
        // finished.
        ps.setLong(4,startOfRunTime);
        ps.setLong(5,startOfRunTime);
        ps.setLong(6,-1L);
        ps.setTimestamp(7,new Timestamp(startOfRunTime));
        ps.setBoolean(8,true);
        ps.setBoolean(9,false);
        ps.executeUpdate();
        return PK;
    }

    /**
     * Inserts an entry into the run history table for a starting action.
     * Run histories have a uniquely generated pks. Start and exit times will be set to -1.
     * @param con The database connection
     * @param flowChartName  The name of the flow chart
     * @param actionName The current action fully qualified name
     * @param enterTime the time which the action was evoked.
     * @param log The logger
     * @return a unique pk
     * @throws SQLException
     */
    public long insertRunHistoryEntryForAction(Connection con,String flowChartName,String actionName,long enterTime,Logger log)throws SQLException {
        long PK = getNextPk();
        PreparedStatement ps = con.prepareStatement(tv.RUN_HISTORY_TABLE.makeInsertIntoTableSqlCheckingForAutoIncrement(false));
        ps.setLong(1,PK);
        ps.setString(2,flowChartName);
        ps.setString(3,actionName);
        ps.setLong(4,enterTime);
        // Start and exit stay -1 until the action actually starts and exits; the timestamp column
        // records the enter time.
        ps.setLong(5,-1L);
        ps.setLong(6,-1L);
        ps.setTimestamp(7,new Timestamp(enterTime));
        ps.setBoolean(8,true);
        ps.setBoolean(9,false);
        ps.executeUpdate();
        return PK;
    }

    /** When auto incremental pks are used, the pk for an inserted row in the database can be obtained
     * by running this method after the insert statement has executed.
     * @param con database connection
     * @param tablename table that the insert statement was run upon
     * @return the pk of the inserted row
     * @throws SQLException
     */
    public long getLastInsertId(Connection con,String tablename)throws SQLException {
        // identitySQL must be set through setIdentitySQL first, and the query has to run on the
        // same connection right after the insert.
        PreparedStatement ps = con.prepareStatement(identitySQL);
        ResultSet rs = ps.executeQuery();
        rs.next();
        long lastInsertId = rs.getLong(1);
        ps.close();
        rs.close();
        return lastInsertId;
    }

    public void setIdentitySQL(String identitySQL){this.identitySQL = identitySQL;}

    /**
     * Gets the average runtime of transaction
     * It will execute a query similar to:
     *
     *  SELECT start_time, exit_time FROM history
     *  WHERE namespace = ? AND exit_time > ?
     *  AND action_name = ? AND start_time >= ?
     *  AND exit_time < ?
     *
     * @param con - the database connection
     * @param namespace - the namespace to query for
     * @param actionName - (optional)
     * @param upperBound - upper bound exit time
     * @param lowerBound - lower bound start time
     * @return the average runtime of a transaction in milliseconds, or -1 if there is none
     * @throws SQLException
     */
    public long getAverageRuntime(Connection con, String namespace,
                                  String actionName, Date lowerBound,
                                  Date upperBound)
        throws SQLException
    {
        // Info needed for various SQL configurations
        boolean isBounded = (lowerBound != null) && (upperBound != null);
        boolean isActionNameNull = (actionName == null);
        // With no action name the namespace is matched with LIKE, so the caller may pass a
        // pattern, and "action_name IS NULL" selects the flow chart rows, which are inserted with
        // a null action name.
        String equalsOrLike = (isActionNameNull ? "LIKE" : "=");
        // Build SQL
        String sql = "SELECT "
                     + tv.RUN_HISTORY_TABLE.start_time +  ", "
                     + tv.RUN_HISTORY_TABLE.exit_time + " FROM "
                     + tv.RUN_HISTORY_TABLE + " WHERE "
                     + tv.RUN_HISTORY_TABLE.namespace + " " + equalsOrLike + " ? AND "
                     + tv.RUN_HISTORY_TABLE.exit_time + " > ? AND ";
        if(isActionNameNull) {
            sql += tv.RUN_HISTORY_TABLE.action_name + " IS NULL";
        } else {
            sql += "" + tv.RUN_HISTORY_TABLE.action_name + " = ?";
        }
        if(isBounded) {
            sql += " AND " + tv.RUN_HISTORY_TABLE.start_time + " >= ? AND "
                   + tv.RUN_HISTORY_TABLE.exit_time + " < ?";
        }
        // Fill in parameters
        PreparedStatement ps = con.prepareStatement(sql);
        int i = 1;
        ps.setString(i++,namespace);
        // Run history rows start with exit time -1, so "exit_time > -1" keeps only runs that have
        // finished.
        ps.setLong(i++, -1L);
        if(actionName != null) {
            ps.setString(i++,actionName);
        }
        if(isBounded) {
            ps.setLong(i++,lowerBound.getTime());
            ps.setLong(i++,upperBound.getTime());
        }
        // Run query
        ResultSet rs = ps.executeQuery();
        long total = 0L, count = 0L;
        while(rs.next()) {
            total += rs.getLong(tv.RUN_HISTORY_TABLE.exit_time.toString())
                     - rs.getLong(tv.RUN_HISTORY_TABLE.start_time.toString());
            count += 1L;
        }
        if(count > 0L) {
            // Integer division truncates: runtimes of 100 and 151 ms give 251 / 2 = 125.
            return (total/count);
        } else {
            return -1L;
        }
    }

    /**
     * Finds the average wait time that an action waited until it started
     * It will execute a query similar to:
     *
     *  SELECT enter_time, start_time FROM history
     *  WHERE namespace = ? AND action_name = ?
     *  AND exit_time > ? AND enter_time >= ?
     *  AND start_time < ?
     *
     * @param con - the database connection
     * @param namespace - the namespace to query for
     * @param actionName - action name to query for
     * @param upperBound - upper bound start time
     * @param lowerBound - lower bound enter time
     * @return the average wait time, or -1 if there is none
     * @throws SQLException
     */
    public long getAverageWaitTime(Connection con, String namespace,
                                   String actionName, Date lowerBound,
                                   Date upperBound)
        throws SQLException
    {
        // Build SQL
        String sql = "SELECT " + tv.RUN_HISTORY_TABLE.enter_time + ", "
                     + tv.RUN_HISTORY_TABLE.start_time + " FROM "
                     + tv.RUN_HISTORY_TABLE + " WHERE "
                     + tv.RUN_HISTORY_TABLE.namespace + " = ? AND "
                     + tv.RUN_HISTORY_TABLE.action_name + " = ? AND "
                     + tv.RUN_HISTORY_TABLE.exit_time + " > ?";
        // Add the fourth and fifth conditions (if needed)
        boolean isBounded = (lowerBound != null) && (upperBound != null);
        if(isBounded) {
            sql += " AND " + tv.RUN_HISTORY_TABLE.enter_time + " >= ? AND "
                   + tv.RUN_HISTORY_TABLE.start_time + " < ?";
        }
        // Fill in parameters
        PreparedStatement ps = con.prepareStatement(sql);
        ps.setString(1,namespace);
        ps.setString(2,actionName);
        // Unlike the runtime queries, the action name is required here, so parameter positions are
        // fixed.
        ps.setLong(3, -1L);
        if(isBounded) {
            ps.setLong(4,lowerBound.getTime());
            ps.setLong(5,upperBound.getTime());
        }
        // Run query
        ResultSet rs = ps.executeQuery();
        long total = 0L, count = 0L;
        while(rs.next()) {
            // Wait time is start minus enter, so enter 1000 and start 1250 give 250 ms.
            total += rs.getLong(tv.RUN_HISTORY_TABLE.start_time.toString())
                     - rs.getLong(tv.RUN_HISTORY_TABLE.enter_time.toString());
            count += 1L;
        }
        if(count > 0L) {
            return (total/count);
        } else {
            return -1L;
        }
    }

    /**
     * Finds the longest runtime of a certain action or flow chart with the
     * specified name and namespace.
     * It will execute a query similar to:
     *
     * SELECT MAX(exit_time - start_time)
     * FROM history WHERE namespace = ? AND exit_time > ?
     * AND action_name = ?
     * AND start_time >= ? AND exit_time < ?
     *
     * @param con - the database connection
     * @param namespace - the namespace to query for
     * @param actionName - (optional)
     * @param upperBound - upper bound exit time
     * @param lowerBound - lower bound start time
     * @return the longest runtime of the specified action or flow chart, or -1 if there is none
     * @throws SQLException
     */
    public long getLongestRuntime(Connection con, String namespace,
                                  String actionName, Date lowerBound,
                                  Date upperBound)
        throws SQLException
    {
        // Info needed for various SQL configurations
        boolean isBounded = (lowerBound != null) && (upperBound != null);
        boolean isActionNameNull = (actionName == null);
        String equalsOrLike = (isActionNameNull ? "LIKE" : "=");
        // Build SQL
        String sql = "SELECT MAX(" + tv.RUN_HISTORY_TABLE.exit_time + " - "
                     + tv.RUN_HISTORY_TABLE.start_time + ") FROM "
                     + tv.RUN_HISTORY_TABLE + " WHERE "
                     + tv.RUN_HISTORY_TABLE.namespace + " " + equalsOrLike + " ? AND "
                     + tv.RUN_HISTORY_TABLE.exit_time + " > ? AND ";
        if(isActionNameNull) {
            sql += tv.RUN_HISTORY_TABLE.action_name + " IS NULL";
        } else {
            sql += tv.RUN_HISTORY_TABLE.action_name + " = ?";
        }
        if(isBounded) {
            sql += " AND " + tv.RUN_HISTORY_TABLE.start_time + " >= ? AND "
                   + tv.RUN_HISTORY_TABLE.exit_time + " < ?";
        }
        // Fill in parameters
        PreparedStatement ps = con.prepareStatement(sql);
        int i = 1;
        ps.setString(i++,namespace);
        ps.setLong(i++, -1L);
        if(actionName != null) {
              ps.setString(i++,actionName);
        }
        if(isBounded) {
            ps.setLong(i++,lowerBound.getTime());
            ps.setLong(i++,upperBound.getTime());
        }
        // Parse result set
        ResultSet rs = ps.executeQuery();
        long maxRuntime = -1L;
        if(rs.next()) {
            maxRuntime = rs.getLong(1);
        }
        // MAX over no rows yields SQL NULL, which getLong reads as 0, so 0 is mapped to -1 for
        // "none"; a real longest runtime of 0 ms also comes back as -1.
        if(maxRuntime == 0) {
            maxRuntime = -1L;
        }
        return maxRuntime;
    }

    /**
     * Queries the database and returns a set of the engines registered
     * in the cluster.
     */
    public Set getAllEnginesInTheCluster(Connection con) throws SQLException {
        Set retVal = new HashSet();
        PreparedStatement ps = con.prepareStatement("SELECT " + tv.CLUSTER_TABLE.instance + " FROM " + tv.CLUSTER_TABLE);
        ResultSet rs = ps.executeQuery();
        while(rs.next()) {
            // buildEngineInfo returns null if the engine row is gone by the time it runs, so the
            // set may hold a null entry; two queries run per engine.
            retVal.add(buildEngineInfo(con,rs.getLong(1)));
        }
        return retVal;
    }

    /**
     * Builds the engine info for an engine based on its instance
     */
    public EngineInfoImpl buildEngineInfo(Connection con,long instance) throws SQLException {
        EngineInfoImpl retVal = null;
        // Only the first row of the cluster name table is read; it is expected to hold a single
        // row.
        PreparedStatement ps = con.prepareStatement("SELECT * FROM " + tv.CLUSTER_NAME_TABLE);
        ResultSet rs = ps.executeQuery();
        rs.next();
        String clusterID = rs.getString(tv.CLUSTER_NAME_TABLE.id.toString());
        String cluserName = rs.getString(tv.CLUSTER_NAME_TABLE.name.toString());
        ps = con.prepareStatement(
          new StringBuffer()
                .append("SELECT ").append(tv.CLUSTER_TABLE.name)
                .append(",").append(tv.CLUSTER_TABLE.host).append(",")
                .append(tv.CLUSTER_TABLE.bindName).append(",")
                .append(tv.CLUSTER_TABLE.port).append(" FROM ")
                .append(tv.CLUSTER_TABLE).append(" WHERE ")
                .append(tv.CLUSTER_TABLE.instance).append(" = ?").toString());
        ps.setLong(1,instance);
        rs = ps.executeQuery();
        // Returns null when no engine row has this instance.
        if(rs.next()) {
            String name = rs.getString(1);
            String host = rs.getString(2);
            String bindName = rs.getString(3);
            int port = rs.getInt(4);
            retVal = new EngineInfoImpl(name,host,bindName,port,clusterID,cluserName,instance);
        }
        return retVal;
    }
}
