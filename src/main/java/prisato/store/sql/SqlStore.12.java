package prisato.store.sql;
import flux.CacheType;
import flux.SubState;
import flux.audittrail.server.ExecutingActionEvent;
import flux.logging.Level;
import flux.logging.Logger;
import prisato.ClassForName;
import prisato.ErrorMessages;
import prisato.Master;
import prisato.MetricReport;
import prisato.StringUtil;
import prisato.database.ConnectionPool;
import prisato.enginecommands.CommandUtil;
import prisato.store.MessagingStore;
import prisato.xml.five_zero_converter.ElementNames;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public abstract class SqlStore {

  protected Master master;

  private SqlFlowChartRetriever sqlFlowChartRetriever;

  protected SqlFlowChartDeleter sqlFlowChartDeleter;

  private JobSelectionStrategy jobSelectionStrategy;

  private SqlFlowChartInserter  sqlFlowChartInserter;

  private SqlFlowChartModify sqlModify;

  private MessagingStore message;

  private ThreadedPkGen pkGen;

  private SignalHandlerThread signalHandler;

  private final DatabaseInfo dbInfo;

  protected final TableValidator tv;

  private final SqlClusterStore clusterStore;

  private final ConnectionPool connectionPool;

  public final Signal signal;

  private StoreAdapter storeAdapter;


  /**
   * An Xml document that models the states in an EventMessagesElement
   * 
   * @param con the database connection
   * @param flowChartName the namespace of the flowchart
   * @param fk the run_history_table pk that the requested action is in
   * @param log the logger
   */
  public String getActionHistoryDetails(Connection con, String flowChartName, long fk,
      Logger log) throws SQLException {

    // Find the pk range and the first action name of the run.
    PreparedStatement psRange = con.prepareStatement(new StringBuffer().append("SELECT ")
        .append(tv.AUDIT_TRAIL_TABLE.pk).append(", ").append(tv.AUDIT_TRAIL_TABLE.actionName)
        .append(" FROM ").append(tv.AUDIT_TRAIL_TABLE).append(" WHERE ")
        .append(tv.AUDIT_TRAIL_TABLE.fkRunHistoryPk).append(" = ? ").toString());

    psRange.setLong(1, fk);
    ResultSet rangeResults = psRange.executeQuery();

    // Sentinels outside any real pk range; if no audit row matches the run, they stay unchanged
    // and the method returns null.
    long lowPk = Long.MAX_VALUE;
    long highPk = -1;
    String actionName = null;
    while (rangeResults.next()) {
      long pk = rangeResults.getLong(tv.AUDIT_TRAIL_TABLE.pk.toString());
      if (pk < lowPk) {
        lowPk = pk;
      }
      if (pk > highPk) {
        highPk = pk;
      }
      // The action name comes from the first row read and is never overwritten, even if later rows
      // name other actions.
      if (actionName == null) {
        actionName = rangeResults.getString(tv.AUDIT_TRAIL_TABLE.actionName.toString());
      }
    }
    // Null means the run has no audit trail rows, so callers must handle a missing result rather
    // than an empty element.
    if (lowPk == Long.MAX_VALUE || highPk == -1 || actionName == null) {
      return null;
    }
    // Rows are narrowed by the pk range found above plus namespace, action name and event type,
    // and ordered by creation time.
    PreparedStatement psDetails = con.prepareStatement(new StringBuffer().append("SELECT ")
        .append(tv.AUDIT_TRAIL_TABLE.creation).append(", ")
        .append(tv.AUDIT_TRAIL_TABLE.message).append(" FROM ")
        .append(tv.AUDIT_TRAIL_TABLE).append(" WHERE ").append(tv.AUDIT_TRAIL_TABLE.pk)
        .append(" >= ? AND ").append(tv.AUDIT_TRAIL_TABLE.pk).append(" <= ? AND ")
        .append(tv.AUDIT_TRAIL_TABLE.namespace).append(" = ? AND ")
        .append(tv.AUDIT_TRAIL_TABLE.actionName).append(" = ? ")
        .append("AND ").append(tv.AUDIT_TRAIL_TABLE.event).append(" = ? ")
        .append("ORDER BY ").append(tv.AUDIT_TRAIL_TABLE.creation).toString());

    psDetails.setLong(1, lowPk);
    psDetails.setLong(2, highPk);
    psDetails.setString(3, flowChartName);
    psDetails.setString(4, actionName);
    // The event column holds the event's class name, so only ExecutingActionEvent rows are
    // returned.
    psDetails.setString(5, ExecutingActionEvent.class.getName());

    ResultSet rsDetails = psDetails.executeQuery();

    // With no matching rows the result is still a well-formed empty event-messages element.
    StringBuffer result = new StringBuffer(ElementNames.open("event-messages"));

    while (rsDetails.next()) {
      result.append(ElementNames.open("event-message"));
      result.append(ElementNames.open("time"));
      // Time is written as epoch milliseconds.
      result.append(rsDetails.getTimestamp(tv.AUDIT_TRAIL_TABLE.creation.toString()).getTime());
      result.append(ElementNames.close("time"));
      result.append(DatabaseUtils.convertClobToString(rsDetails.getObject(tv.AUDIT_TRAIL_TABLE.message.toString())));
      result.append(ElementNames.close("event-message"));
    }

    result.append(ElementNames.close("event-messages"));

    return result.toString();
  }

  /**
   * Builds a metric report from the run history of the flow charts matching the namespace,
   * optionally restricted to runs active within the given time bounds.
   */
  public MetricReport getMetricReport(Master master, Connection con, String groupName,
                                      String namespace, Date lowerBound, Date upperBound, int limit)
      throws SQLException {
    // Both bounds must be non-null to filter by time; if either is null the whole run history for
    // the namespace is returned.
    boolean bounded = (lowerBound != null && upperBound != null);

    RunHistoryTable table = tv.RUN_HISTORY_TABLE;

    StringBuffer searchStr = new StringBuffer(namespace);

    StringBuffer sql = new StringBuffer(new StringBuffer().append("SELECT ").append(table.pk)
        .append(", ").append(table.namespace).append(", ").append(table.exit_time).append(", ")
        .append(table.success_status).append(", ").append(table.premature).append(" FROM ")
        .append(table).append(" WHERE ").append(table.namespace).toString());

    // A trailing slash means "everything under this path": "/a/" becomes the LIKE pattern "/a/%".
    if (namespace.endsWith("/")) {
      sql.append(" LIKE ?");
      searchStr.append("%");
    } else if (isWildCardQuery(namespace)) {
      sql.append(" LIKE ?");
    } else {
      sql.append(" = ?");
    }

    // Only rows with no action name are read.
    sql.append(new StringBuffer().append(" AND ").append(table.action_name).append(" IS NULL")
        .toString());

    // A run matches if it entered, started or exited within [lower, upper), or entered before
    // lower and either exited at or after lower or has an exit time of -1.
    if (bounded) {
      sql.append(" AND (");
      sql.append(new StringBuffer().append("(").append(table.enter_time).append(" >= ? AND ")
          .append(table.enter_time).append(" < ? )").toString());
      sql.append(" OR ");
      sql.append(new StringBuffer().append("(").append(table.start_time).append(" >= ? AND ")
          .append(table.start_time).append(" < ? )").toString());
      sql.append(" OR ");
      sql.append(new StringBuffer().append("(").append(table.exit_time).append(" >= ? AND ")
          .append(table.exit_time).append(" < ? )").toString());
      sql.append(" OR ");
      sql.append(new StringBuffer().append("(").append(table.enter_time).append(" < ? AND (")
          .append(table.exit_time).append(" >= ? OR ").append(table.exit_time).append(" = ? ))")
          .toString());
      sql.append(")");
    }

    sql.append(new StringBuffer().append(" ORDER BY ").append(table.namespace).append(", ")
        .append(table.pk).toString());

    PreparedStatement ps = con.prepareStatement(makeDatabaseSpecificMaxResultsQuery(
        sql.toString(), limit));

    // The namespace pattern is always parameter 1; the time parameters exist only when bounded.
    ps.setString(1, searchStr.toString());

    // Indexes 2 to 10 follow the placeholder order of the bounded clause; reordering that clause
    // requires reordering these.
    if (bounded) {
      ps.setLong(2, lowerBound.getTime());
      ps.setLong(3, upperBound.getTime());
      ps.setLong(4, lowerBound.getTime());
      ps.setLong(5, upperBound.getTime());
      ps.setLong(6, lowerBound.getTime());
      ps.setLong(7, upperBound.getTime());
      ps.setLong(8, lowerBound.getTime());
      ps.setLong(9, lowerBound.getTime());
      // An exit time of -1 marks a run that has not exited, so such runs count as active in the
      // window.
      ps.setLong(10, -1);
    }
    ResultSet rs = ps.executeQuery();

    MetricReport report = new MetricReport(namespace, lowerBound, upperBound);

    while (rs.next()) {
      // The third argument is true when the run has not exited (exit time -1).
      report.add(rs.getLong(table.pk.toString()), CommandUtil.removeGroupName(groupName, rs
          .getString(table.namespace.toString())), rs.getLong(table.exit_time.toString()) == -1,
          rs.getBoolean(table.success_status.toString()), rs.getBoolean(table.premature
              .toString()));
    }
    return report;
  }

  public String getIsValidSqlStatement() {
    return new StringBuffer().append("SELECT ")
        .append(master.getStore().getTableValidator().PK_TABLE_PK).append(" FROM ")
        .append(master.getStore().getTableValidator().PK_TABLE).toString();
  }
  
  protected abstract String getLockingText();
    
  protected abstract String getTopLimitingText(int limit);

  protected abstract String getMiddleLimitingText(int limit);

  protected abstract String getBottomLimitingText(int limit);

  public abstract String getReadOnlyText();

  public abstract String getUpdateText();
  
  protected abstract String getRowLockingText();

  /**
   * This method returns the query with which the deadlock priority of the
   * current transaction can be set
   * @return The query text, or null or empty if none is needed
   */
  protected abstract String getDeadlockPriorityQuery();
  
  /**
   * This method sets the deadlock priority which will determine if this transaction
   * should be preferred as a victim when Deadlock occurs or not. 
   * @param con database connection
   * @throws SQLException
   */
  public void setDeadlockPriority(Connection con) throws SQLException {
    // The query is taken from the master's store, not necessarily this instance.
    String deadlockPriorityQuery = master.getStore().getDeadlockPriorityQuery();
    // Databases needing no deadlock priority return null or empty, and no statement is run.
    if(!StringUtil.isNullOrEmpty(deadlockPriorityQuery)){
      PreparedStatement ps = con.prepareStatement(deadlockPriorityQuery);
      ps.execute();
      ps.close();
    }
  }
  
  /**
   * This method makes the syntax which finds the lowest effective priority that is greater
   * than the given one among the waiting or finished ready rows due before the given time
   * @return the query text
   */
  public String makeMaxPriorityFinderSyntax(){
    // Parameter 1 is the effective priority to exceed, parameter 2 the execution time cutoff; the
    // result is null when no row qualifies.
    return new StringBuffer().append("SELECT MIN(").append(tv.READY_TABLE.effectivePriority)
      .append(") FROM ").append(tv.READY_TABLE).append(" WHERE ").append(tv.READY_TABLE.effectivePriority)
      .append(" > ? AND ").append(tv.READY_TABLE.executionTime).append(" < ? AND (")
      .append(tv.READY_TABLE.state).append(" = '")
      .append(SubState.WAITING).append("' OR ").append(tv.READY_TABLE.state)
      .append(" = '").append(SubState.FINISHED).append("')").append(
          getReadOnlyText())
      .toString();
    
  }


  public Long getFlowChartSeal(Connection con, String name) throws SQLException {
    Long retVal = null;
    PreparedStatement ps = con
        .prepareStatement(new StringBuffer().append("SELECT ")
            .append(tv.FLOW_CHART_TABLE_SEAL).append(" FROM ").append(tv.FLOW_CHART_TABLE)
            .append(" WHERE lower(").append(tv.FLOW_CHART_TABLE_NAME).append(") = ?").toString());
    // The match is case-insensitive because both the column and the argument are lowercased.
    ps.setString(1, name.toLowerCase());
    ResultSet rs = ps.executeQuery();
    // Null means no flow chart has this name.
    if (rs.next()) {
      retVal = Long.valueOf(rs.getLong(1));
    }
    return retVal;
  }
  
  public String buildChosenSqlStatement() {
    // The single parameter is the flow chart name. The READY_PK and FLOW_CHART_PK aliases keep the
    // two pk columns apart in the result.
    return new StringBuffer().append("SELECT ").append(as("r", ((Table) tv.READY_TABLE).pk))
        .append(" READY_PK, ").append(as("r", tv.READY_TABLE.action)).append(", ").append(
            as("r", tv.READY_TABLE.flowContext)).append(", ").append(
            as("r", tv.READY_TABLE.superState)).append(", ")
        .append(as("r", tv.READY_TABLE.state)).append(", ").append(
            as("r", tv.READY_TABLE.expedited)).append(", ").append(
            as("r", tv.READY_TABLE.resumeAction)).append(", ").append(
            as("r", tv.READY_TABLE.resumeFlowContext)).append(", ").append(
            as("f", tv.FLOW_CHART_TABLE_PK)).append(" FLOW_CHART_PK, ").append(
            as("r", tv.READY_TABLE.flowChartName)).append(", ").append(
            as("r", tv.READY_TABLE.executionTime)).append(", ").append(
            as("r", tv.READY_TABLE.effectivePriority)).append(", ").append(
            as("r", tv.READY_TABLE.priority)).append(" FROM ").append(tv.FLOW_CHART_TABLE).append(
                " f ").append(getLockingText()).append(", ").append(tv.READY_TABLE).append(" r ").append(getLockingText()).append(" WHERE ").append(
            as("r", tv.READY_TABLE.flowChartName)).append(" = ? AND ").append(
            as("r", tv.READY_TABLE.flowChartName)).append(" = ").append(
            as("f", tv.FLOW_CHART_TABLE_NAME)).append(getReadOnlyText()).toString();
  }


  /**
   * Qualifies a column with a table alias, e.g. as("r", pk) gives "r.<pk column>".
   */
  public String as(String pre, Column column) {
    return new StringBuffer().append(pre).append(".").append(column).toString();
  }    

  
  public String makeSelectStartTimeFromFCName(RunAverageTable runAverageTable) {
    return new StringBuffer().append("SELECT ").append(runAverageTable.start_time).append(", ").append(
        runAverageTable.average_run_time).append(", ").append(runAverageTable.average_wait_time).append("  FROM ")
        .append(runAverageTable).append(" WHERE ").append(runAverageTable.namespace).append(" like ?").append(
            getReadOnlyText())
        .toString();
  }
  
  /**
   * Parameters in order: effective priority ceiling, last namespace (only when non-null),
   * execution time upper bound, pk lower bound (exclusive), execution time lower bound.
   */
  public String buildSelectSqlStatement(String lastNamespace) {
    
    String sql = new StringBuffer().append("SELECT ").append(as("r", ((Table) tv.READY_TABLE).pk)).append(
        " READY_PK, ")
     .append(as("r", tv.READY_TABLE.action)).append(", ")
        .append(as("r", tv.READY_TABLE.flowContext)).append(
            ", ").append(as("r", tv.READY_TABLE.superState)).append(", ").append(
            as("r", tv.READY_TABLE.state)).append(", ").append(as("r", tv.READY_TABLE.expedited))
        .append(", ").append(as("r", tv.READY_TABLE.resumeAction)).append(", ").append(
            as("r", tv.READY_TABLE.resumeFlowContext)).append(", ").append(
            as("a",tv.FLOW_CHART_TABLE_PK)).append(" FLOW_CHART_PK, ").append(
            as("r", tv.READY_TABLE.flowChartName)).append(", ").append(as("r", tv.READY_TABLE.executionTime)).append(
            ", ").append(as("r", tv.READY_TABLE.effectivePriority)).append(", ").append(
            as("r", tv.READY_TABLE.priority)).append(" FROM ")
        .append(tv.FLOW_CHART_TABLE).append(" a, ").append(tv.READY_TABLE).append(" r ").append(
            " WHERE ").append(as("r", tv.READY_TABLE.effectivePriority)).append(" <= ? AND ").toString();
    // When lastNamespace is null this placeholder is left out, so every later parameter index
    // shifts down by one.
    if ( lastNamespace != null ) {
      sql = new StringBuffer().append(sql).append(
          as("r",tv.READY_TABLE.namespace)).append(" > ? AND ").toString();
    }
    // The final pk sort key makes the order total, so "pk > ?" can resume after the last row
    // taken.
    sql = new StringBuffer().append(sql).append(
          as("r",tv.READY_TABLE.executionTime)).append(" <= ? AND ").append(
          as("r",((Table) tv.READY_TABLE).pk)).append(
          " > ? AND ").append(
          as("r",tv.READY_TABLE.executionTime)).append(
          " >= ? AND (").append(as("r", tv.READY_TABLE.state)).append("='").append(
          SubState.WAITING).append("' OR ").append(as("r", tv.READY_TABLE.state)).append(
          "='").append(SubState.PARENTING_FINISHED).append("' OR ").append(
          as("r", tv.READY_TABLE.state)).append("='").append(
          SubState.AGENT_FINISHED).append("' OR ").append(as("r", tv.READY_TABLE.state)).append(
          "='").append(SubState.FINISHED).append("') AND ").append(
          as("r", tv.READY_TABLE.flowChartName)).append(" = ").append(
          as("a",tv.FLOW_CHART_TABLE_NAME)).append(" ORDER BY ").append(
          as("r", tv.READY_TABLE.effectivePriority)).append(" ASC, ").append(
          as("r", tv.READY_TABLE.executionTime)).append(" ASC, ").append(
          as("r", ((Table) tv.READY_TABLE).pk)).append(" ASC ").append(getLockingText())
        .toString();
    return sql;
  }  
  
  public String makeSelectParticipantsOfBpTrigger() {
    return new StringBuffer().append("SELECT ").append(tv.BPT_CONFIRM_TABLE.participant).append(
        ", ").append(tv.BPT_CONFIRM_TABLE.confirmationType).append(", ").append(
        tv.BPT_CONFIRM_TABLE.externalParticipant).append(" FROM ").append(
        tv.BPT_CONFIRM_TABLE).append(" WHERE ").append(tv.BPT_CONFIRM_TABLE.bpTriggerVariable)
        .append(" = ? ").append(getUpdateText()).toString();
  }

  private static class FailOverInfo {
    public final long pk;
    public final String state;

    public FailOverInfo(long pk, String state) {
      this.pk = pk;
      this.state = state;
    }
  }

  public SqlStore(Master m, ConnectionPool pool, DatabaseInfo dbInfo,
      JobSelectionStrategy jobSelectionStrategy, String tablePrefix, boolean isRenameColumnNeeded) {
    this.connectionPool = pool;
    this.master = m;
    this.dbInfo = dbInfo;

    // The table validator is built before the parts below, several of which receive this store.
    tv = new TableValidator(master.getConfiguration(), tablePrefix, dbInfo, master.getSystemLogger(), isRenameColumnNeeded);

    this.signal = new SignalsEnabled(this);

    this.message = new MessagingStore(new SqlPublisherAdminStore(master, this),
        new SqlMessageAdminStore(master, this));
    
    sqlFlowChartInserter = new SqlFlowChartInserter(this);
    
    sqlFlowChartRetriever = new SqlFlowChartRetriever(this);
    sqlFlowChartDeleter = new SqlFlowChartDeleter(master, this);
    sqlModify = new SqlFlowChartModify(this);

    this.jobSelectionStrategy = jobSelectionStrategy;
    // The strategy is handed a back-reference to this store.
    jobSelectionStrategy.setStore(this);

    pkGen = new ThreadedPkGen(master);

    signalHandler = new SignalHandlerThread(master);

    this.clusterStore = new SqlClusterStore(this, tv);

    // setup storeAdapter
    if (!master.getConfiguration().getCacheType().equals(CacheType.NONE)) {

      try {
        Class cachedStoreAdapter;
        // LOCAL selects the local cached adapter; every other non-NONE type selects the network
        // one.
        if (master.getConfiguration().getCacheType().equals(CacheType.LOCAL)) {

          cachedStoreAdapter =
              ClassForName.forName("prisato.store.sql.LocalCachedStoreAdapter");

        } else {
          // Any other cache type uses the network cached adapter.
          cachedStoreAdapter =
              ClassForName.forName("prisato.store.sql.NetworkCachedStoreAdapter");
        }

        @SuppressWarnings("unchecked")
        Constructor constructor = cachedStoreAdapter.getConstructor(Master.class);
        // The loaded class must have a public constructor taking a Master.
        this.storeAdapter = (StoreAdapter) constructor.newInstance(this.master);

      } catch (Exception e) {
        // Any failure to load or create the cached adapter is logged and falls back to the
        // database adapter, so construction never fails on this step.
        this.master.getSystemLogger().log(Level.SEVERE, ErrorMessages.unableToInstantiateCache(),
            e);
        this.storeAdapter = new DatabaseStoreAdapter(this.master);
      }

    } else {
      this.storeAdapter = new DatabaseStoreAdapter(this.master);
    }
  }

  /**
   * Creates a store without renaming columns.
   */
  public SqlStore(Master m, ConnectionPool pool, DatabaseInfo dbInfo, JobSelectionStrategy jobSelectionStrategy, String tablePrefix) {
    // Columns are not renamed.
    this(m,pool,dbInfo, jobSelectionStrategy, tablePrefix, false);
  }

  /**
   * Throws any throwable, checked or not, without declaring or wrapping it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    // Generic casts are erased at run time, so the original throwable propagates unchanged. The
    // RuntimeException return type lets callers write "throw rethrow$(e)" where the compiler needs
    // a throw.
    throw (T) thrown;
  }
}
