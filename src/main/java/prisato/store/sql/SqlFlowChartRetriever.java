/*
 * Loads a flow chart and its object tree (actions, flows, conditions, runtime data maps, signals,
 * checkpoints, and optionally variables, flow context statuses and the paused flag) from SQL
 * tables whose names come from the store's table validator. retrieve drives the load:
 * buildFlowChart may first rewrite the chart row's seal to lock it, loadFlowChartStructure reads
 * the chart row, then its actions, then the flows that link those already built actions, and
 * doubleCheckSeal rereads the seal so that a chart changed during the load is rebuilt. Each action
 * is instantiated by reflection from the class name stored in its row. Every method shares the
 * store, the table validator and the checkpoint store, and two static fields cache the constructor
 * parameter classes.
 */
package prisato.store.sql;

import flux.Action;
import flux.Condition;
import flux.EngineException;
import flux.ErrorResult;
import flux.Flow;
import flux.FlowChart;
import flux.SubState;
import flux.logging.Logger;

import prisato.ActionImpl;
import prisato.BusinessProcessImpl;
import prisato.ClassForName;
import prisato.ConditionImpl;
import prisato.ErrorMessages;
import prisato.FlowChartImpl;
import prisato.FlowContextStatusImpl;
import prisato.FlowImpl;
import prisato.NestedSQLException;
import prisato.VariableCache;
import prisato.VariableManagerImpl;
import prisato.dev.ActionDev;
import prisato.enginecommands.CommandUtil;
import prisato.logging.messages.GetFlowChartMessages;
import prisato.runtimedatamap.DataMapHelper;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * An object of this Class knows how to retrieve a FlowChart and any associated
 * object tree from the database.
 */
public class SqlFlowChartRetriever {
  /**
   * Attaches checkpoint objects to charts and flows; created in the constructor from the same
   * store, so it is set before any load runs.
   */
  private CheckpointStore cpStore = null;
  /**
   * Supplies every table and column name appended into the SQL below; taken from the store in the
   * constructor.
   */
  private final TableValidator tv;
  /**
   * Outcome of comparing the seal read during a load with the seal now in the database. The
   * constants are compared by identity (==), so no other instances may be used.
   */
  private static class SealStatus {
    public final static SealStatus CHANGED = new SealStatus();
    public final static SealStatus DELETED = new SealStatus();
    public final static SealStatus OK = new SealStatus();
  }

  /**
   * Source of the table validator, the dialect text fragments (read-only, update, row locking),
   * the master configuration, the variable caches and the signal loader.
   */
  private final SqlStore store;

  /**
   * Loads the chart by primary key, or by name when flowChartPk is null, and repeats the whole
   * load until the seal is unchanged. It returns null when the chart row is not found, when
   * building fails, or when the row vanished before the seal check.
   */
  public FlowChart retrieve(Connection con, Number flowChartPk,
      String flowChartName, boolean isSeal, boolean isLoadVariables, Logger log)
      throws SQLException {
    long start = 0;
    double difference = 0;
    long end = 0;
    SealStatus sealStatus;
    do {
      start = System.currentTimeMillis();
      FlowChartImpl fc = buildFlowChart(con, flowChartPk, flowChartName, isSeal,
          isLoadVariables, log);
      end = System.currentTimeMillis();
      // Elapsed milliseconds converted to seconds for the log, e.g. 250 ms gives 0.25.
      difference = (end - start) * 0.001;
      log.info(new StringBuffer("[SqlFlowChartRetriever.buildFlowChart()]")
          .append(difference).toString());

      // A null chart means no matching row or a failed build; the seal check needs a loaded id and
      // seal, so it is skipped.
      if (fc == null)
        return null;
      start = System.currentTimeMillis();
      // Rereads the seal after building; if another writer changed it meanwhile, the objects just
      // built may mix old and new rows.
      sealStatus = doubleCheckSeal(con, fc.getId(), fc.getSeal());
      end = System.currentTimeMillis();
      difference = (end - start) * 0.001;
      log.info(new StringBuffer("[SqlFlowChartRetriever.doubleCheckSeal()]")
          .append(difference).toString());
      log.info(new StringBuffer("[SealStatus]").append(sealStatus)
          .toString());
      // OK returns the chart; CHANGED falls through and the loop rebuilds from scratch; DELETED
      // ends the loop and yields null.
      if (sealStatus == SealStatus.OK)
        return fc;
    } while (sealStatus != SealStatus.DELETED);
    return null;
  }

  /**
   * Any object that is not a Flow is cast to FlowChartImpl, so callers may pass only those two
   * kinds.
   */
  public void findCheckpt(Connection con, Object obj, long ownerPk)
      throws SQLException {
    if (obj instanceof Flow)
      cpStore.find(con, (Flow) obj, ownerPk);
    else
      cpStore.find(con, (FlowChartImpl) obj, ownerPk);
  }

  /**
   * Loads the structure and then sets the chart's priority from the ready table; with isSeal set,
   * the seal update runs first so the chart row is locked before it is read.
   */
  private final FlowChartImpl buildFlowChart(Connection con,
      Number flowChartPk, String flowChartName, boolean isSeal,
      boolean isLoadVariables, Logger log) throws SQLException {

    // The update result is ignored; when no row matches, the following select also finds nothing
    // and the method returns null.
    if (isSeal) 
      updateSeal(flowChartPk, con, flowChartName);


    // Now retrieve the structure information in a consistent state of
    // modification.
    FlowChartImpl fc =
        loadFlowChartStructure(flowChartPk, con, flowChartName, log,
            isLoadVariables);

    if (fc != null) {
      // The priority lookup uses the group-qualified name, as the ready table is filtered by that
      // name.
      fc.setPriority(getPriority(con, fc.getNameWithGroup()));
    }

    return fc;
  }

  /**
   * Builds the chart from the first matching chart row, choosing BusinessProcessImpl when the
   * business process table has an entry for its pk. Returns null when no row matches or when a
   * NullPointerException occurs while building; the warning then names the pk if given, else a
   * non-empty name, else nothing.
   */
  private final FlowChartImpl loadFlowChartStructure(Number flowChartPk,
      Connection con, String flowChartName, Logger log, boolean isLoadVariables)
      throws SQLException {

    // Select by pk or by name, including the store's update text; only the first row of the result
    // is used.
    ResultSet rs =
        createPreparedStatement(flowChartPk, con, flowChartName, log)
            .executeQuery();
    FlowChartImpl fc = null;

    // Keyed by action pk as Long; filled by loadActions and used by loadFlows to resolve flow
    // endpoints.
    Map actions = new HashMap();
    if (rs.next()) {
      long pk = rs.getLong(1);

      if (isBusinessProcess(con, pk)) {
        BusinessProcessImpl impl = new BusinessProcessImpl();

        impl.setOwners(getStakeholders(con, pk));
        impl.setTemplateName(getTemplateName(con, pk));
        fc = impl;
      } else {
        fc = new FlowChartImpl();
      }

      log.finer(GetFlowChartMessages.logProperty("id", pk));
      fc.setId(pk);
      try {
        String value = rs.getString(2);
        fc.setNameWithGroup(value);
        // The full value is kept as the name with group; the group name is then stripped for the
        // plain name.
        value = CommandUtil.removeGroupName(store.getMaster(), value);
        log.finer(GetFlowChartMessages.logProperty("name", value));
        fc.setNameWithoutCheckingForDollarSign(value);

        long seal = rs.getLong(3);
        log.finer(GetFlowChartMessages.logProperty("seal", seal));
        fc.setSeal(seal);

        String runAsUser = rs.getString(4);
        log.finer(GetFlowChartMessages.logProperty("runAsUser", runAsUser));
        fc.setRunAsUser(runAsUser);

        String classpath = rs.getString(5);
        log.finer(GetFlowChartMessages.logProperty("classpath", classpath));
        fc.setListenerClasspath(classpath);
        
        // Columns are read by position, so these indexes must match the column order of the flow
        // chart table.
        boolean runAsUserSource = rs.getBoolean( 6);        
        log.finer(GetFlowChartMessages.logProperty("runAsUserSource", runAsUserSource ? "true" : "false"));
        fc.setRunAsUserSource(runAsUserSource);
        
        // Deadline columns are read only when the master configuration enables flow chart
        // deadlines.
        if( store.getMaster().getConfiguration().getFlowChartDeadlinesEnabled()) {  
                      
          try {
            
          Date deadline = rs.getTimestamp( 8);
          log.finer(GetFlowChartMessages.logProperty("deadlineDate", deadline == null?"":deadline.toString()));
          fc.setDeadline(deadline);
            
          String deadlineTimeExpression = rs.getString( 9);
          log.finer(GetFlowChartMessages.logProperty("deadlineTimeExpression", deadlineTimeExpression));
          // An invalid deadline expression raises EngineException, which is rethrown as
          // SQLException carrying only its message.
          fc.setDeadline(deadlineTimeExpression);
          } catch (EngineException ex) {
            throw new SQLException( ex.getMessage());
          }
            
          Date deadlineWindowDate = rs.getTimestamp( 10);
          log.finer(GetFlowChartMessages.logProperty("deadlineWindowDate", deadlineWindowDate == null?"":deadlineWindowDate.toString()));
          fc.setDeadlineWindowDate( deadlineWindowDate);
            
          String deadlineWindow = rs.getString( 11);
          log.finer(GetFlowChartMessages.logProperty("deadlineWindow", deadlineWindow));
          fc.setDeadlineWindow( deadlineWindow);
                      
          int deadlineStatus = rs.getInt( 12);
          log.finer(GetFlowChartMessages.logProperty("deadlineStatus", deadlineStatus));
          fc.setDeadlineStatus( deadlineStatus);
        
        }

        // Actions must be built before flows, since loadFlows looks up both ends of each flow in
        // this map.
        actions = loadActions(con, tv, fc, log);

        log.fine(GetFlowChartMessages.loadFlows());
        loadFlows(con, tv, fc.getId(), actions, log);
        
        // Without variables, the statuses and paused flag are left as the chart object was
        // constructed.
        if (isLoadVariables) {
          // Flow context statuses and the paused state are only loaded
          // together with the variables.

          log.fine(GetFlowChartMessages.flowContextStatuses());
          buildFlowContextStatuses(con, tv, fc, log);

          // Mark the flow chart as paused if any of its ready entries is in
          // the PAUSED state.
          log.fine(GetFlowChartMessages.isFlowChartPaused());
          setFlowChartPausedProperty(con, tv, fc, log);
        }

        // Attach the checkpoint objects of the flow chart
        findCheckpt(con, fc, fc.getId());

      } catch (java.lang.NullPointerException e) {
        // Identifier choice for the warning: a pk, e.g. 17, wins; otherwise a name other than the
        // empty string; otherwise the message without an identifier.
        if (flowChartPk != null)
          log.warning(ErrorMessages.makeUnableToRetrieveFlowChartFromDatabase(
              flowChartPk.longValue()));
        else if ((flowChartName != null)
            && (!flowChartName.equalsIgnoreCase("")))
          log.warning(ErrorMessages.makeUnableToRetrieveFlowChartFromDatabase(
              flowChartName));
        else
          log.warning(ErrorMessages.makeUnableToRetrieveFlowChartFromDatabase());

        /*
         * The flow chart cannot be retrieved, so return null.
         */
        return null;
      }
    }
    
    // (Now that the actions have been loaded,) Load flow chart and action
    // variables.
    if (fc != null) {
      // Variables are loaded last, after the action set exists on the chart, because
      // loadFlowChartAndActionVariables walks the chart's actions.
      if (isLoadVariables) {
        try {
          loadFlowChartAndActionVariables(log, con, fc);
        } catch (java.lang.NullPointerException e) {
          if (flowChartPk != null)
            log.warning(ErrorMessages
                .makeUnableToRetrieveFlowChartFromDatabase(flowChartPk
                    .longValue()));
          else if ((flowChartName != null)
              && (!flowChartName.equalsIgnoreCase("")))
            log.warning(ErrorMessages
                .makeUnableToRetrieveFlowChartFromDatabase(flowChartName));
          else
            log.warning(ErrorMessages
                .makeUnableToRetrieveFlowChartFromDatabase());

          /*
           * The variables cannot be retrieved, so return null.
           */
          return null;
        }
      }
    }
    return fc;
  }

  /**
   * Returns the priority of the first ready table row for the group-qualified chart name, or null
   * when the chart has no ready entries. The store's read-only text is appended to the select.
   */
  private final Integer getPriority(Connection con, String flowChartName)
      throws SQLException {

    String sql =
        new StringBuffer().append("SELECT ").append(tv.READY_TABLE.priority)
            .append(" FROM ").append(tv.READY_TABLE).append(" WHERE ")
            .append(tv.READY_TABLE.flowChartName).append(" = ?").append(
                store.getReadOnlyText()).toString();

    PreparedStatement prepstmt = null;
    prepstmt = con.prepareStatement(sql);
    prepstmt.setString(1, flowChartName);
    ResultSet rs = prepstmt.executeQuery();
    Integer priority = null;
    if (rs.next()) {
      priority = new Integer(rs.getInt(1));
    }
    return priority;
  }

  /**
   * True when the business process table has at least one row for the chart pk; an empty result
   * also yields false.
   */
  private final boolean isBusinessProcess(Connection con, long fcPk)
      throws SQLException {
    String sql =
        new StringBuffer().append("SELECT COUNT(*) FROM ").append(tv.BP_TABLE)
            .append(" WHERE ").append(tv.BP_TABLE.flowChartPk).append(" =?")
            .toString();
    PreparedStatement ps = con.prepareStatement(sql);
    ps.setLong(1, fcPk);

    ResultSet rs = ps.executeQuery();
    if (rs.next())
      return rs.getInt(1) > 0;
    else
      return false;
  }
  
  /**
   * Returns the template name of the first business process row for the chart, or null when there
   * is none.
   */
  private final String getTemplateName( Connection con, long fcPk)
  throws SQLException {
      String sql =
          new StringBuffer()
              .append( "SELECT ")
              .append( tv.BP_TABLE.templateName)
              .append( " FROM ")
              .append( tv.BP_TABLE)
              .append( " WHERE ")
              .append( tv.BP_TABLE.flowChartPk)
              .append( " = ?")
              .toString();
      PreparedStatement ps = con.prepareStatement(sql);
      ps.setLong(1, fcPk);

      ResultSet rs = ps.executeQuery();
      if( rs.next())
          return rs.getString(1);
      return null;
  }

  /**
   * Collects owner names from the business process owner table; duplicate names collapse in the
   * set and no rows give an empty set.
   */
  private final Set getStakeholders(Connection con, long id)
      throws SQLException {
    Set stakeholders = new HashSet();
    PreparedStatement ps =
        con.prepareStatement(new StringBuffer("SELECT ").append(
            tv.BP_OWNER_TABLE.name).append(" FROM ").append(tv.BP_OWNER_TABLE)
            .append(" WHERE ").append(tv.BP_OWNER_TABLE.flowChartPk).append(
                " = ?").toString());
    ps.setLong(1, id);
    ResultSet rs = ps.executeQuery();
    while (rs.next())
      stakeholders.add(rs.getString(1));
    return stakeholders;
  }

  /**
   * Loads variables into flow chart and action from database.
   * 
   * @param log
   * @param con
   * @param fc
   * @throws SQLException
   */
  public void loadFlowChartAndActionVariables(Logger log, Connection con,
      FlowChartImpl fc) throws SQLException {
    // The chart's own variables are loaded before those of each of its actions; each container
    // gets its own manager built from the store's variable cache for its id.
    log.finer(GetFlowChartMessages.loadFlowChartVariables());
    loadVariables(con, fc, log);
    Iterator it = fc.getActions().iterator();

    while (it.hasNext()) {
      // Each element of the chart's action collection must be an ActionImpl for this cast.
      ActionImpl action = (ActionImpl) it.next();

      loadVariables(con, action, log);
    }
  }

  /**
   * The pk takes precedence; the name is used only when flowChartPk is null. Returns true when
   * exactly one row was updated.
   */
  public boolean updateSeal(Number flowChartPk, Connection con,
      String flowChartName) throws SQLException {
    if (flowChartPk != null)
      return updateSealByPk(con, flowChartPk.longValue());
    else
      return updateSealByName(con, flowChartName);
  }

  /**
   * Builds the select for the chart row, filtering by pk when present and otherwise by name, never
   * both.
   */
  private final PreparedStatement createPreparedStatement(Number flowChartPk,
      Connection con, String flowChartName, Logger log) throws SQLException {
    log.fine("Get flow chart properties.");
    String sql =
        new StringBuffer().append("SELECT * FROM ")
            .append(tv.FLOW_CHART_TABLE).append(" WHERE ").toString();

    /*
     * Prepare the select statement. Use flowChartPk or name --> flow chart. Do
     * no use both!
     */
    PreparedStatement prepstmt = null;
    if (flowChartPk != null) {
      sql =
          new StringBuffer().append(sql).append(
              tv.FLOW_CHART_TABLE_PK.fqColumnName()).append(" = ? ").append(
              store.getUpdateText()).toString();
      prepstmt = con.prepareStatement(sql);
      prepstmt.setLong(1, flowChartPk.longValue());
    } else {
      // LIKE makes SQL wildcard characters in the name act as patterns, so more than one row can
      // match; the caller reads only the first.
      sql =
          new StringBuffer().append(sql).append(
              tv.FLOW_CHART_TABLE_NAME.fqColumnName()).append(" LIKE ?").append(
              store.getUpdateText()).toString();
      prepstmt = con.prepareStatement(sql);
      prepstmt.setString(1, flowChartName);
    }
    return prepstmt;
  }

  /**
   * Sets the seal column to its own value, so no data changes; the statement's effect is the row
   * lock the update takes, together with the store's row locking text, for the rest of the
   * transaction.
   */
  private final boolean updateSealByPk(Connection con, long pk)
      throws SQLException {
    PreparedStatement ps =
        con.prepareStatement(new StringBuffer("UPDATE ").append(
            tv.FLOW_CHART_TABLE).append(store.getRowLockingText()).append(
            " SET ").append(tv.FLOW_CHART_TABLE_SEAL).append(" = ").append(
            tv.FLOW_CHART_TABLE_SEAL).append(" WHERE ").append(
            tv.FLOW_CHART_TABLE_PK).append(" = ?").toString());
    ps.setLong(1, pk);
    return ps.executeUpdate() == 1;
  }

  /**
   * Same self-assignment of the seal, but matched by exact name with =, unlike the LIKE used by
   * the select.
   */
  private final boolean updateSealByName(Connection con, String name)
      throws SQLException {
    PreparedStatement ps =
        con.prepareStatement(new StringBuffer("UPDATE ").append(
            tv.FLOW_CHART_TABLE).append(store.getRowLockingText()).append(
            " SET ").append(tv.FLOW_CHART_TABLE_SEAL).append(" = ").append(
            tv.FLOW_CHART_TABLE_SEAL).append(" WHERE ").append(
            tv.FLOW_CHART_TABLE_NAME).append(" = ?").toString());
    ps.setString(1, name);
    return ps.executeUpdate() == 1;
  }

  /**
   * Reads the chart row again by pk with the store's update text. Equal seals give OK, e.g. loaded
   * 41 and current 41; loaded 41 and current 42 gives CHANGED; a missing row gives DELETED.
   */
  private final SealStatus doubleCheckSeal(Connection con, long flowChartPk,
      long seal) throws SQLException {
    String sql =
        new StringBuffer().append("SELECT ").append(tv.FLOW_CHART_TABLE_PK)
            .append(",").append(tv.FLOW_CHART_TABLE_SEAL).append(" FROM ")
            .append(tv.FLOW_CHART_TABLE).append(" WHERE ").append(
                tv.FLOW_CHART_TABLE_PK).append(" = ?").append(
                store.getUpdateText()).toString();
    PreparedStatement ps = con.prepareStatement(sql);
    ps.setLong(1, flowChartPk);

    ResultSet rs = ps.executeQuery();
    if (rs.next()) {
      if (seal == rs.getLong(2))
        return SealStatus.OK;
      else
        return SealStatus.CHANGED;
    } else
      return SealStatus.DELETED;
  }

  /**
   * Loads a single action by pk with its variables, or returns null when no row matches. The
   * action is built against a new, empty FlowChartImpl, not its real chart, and its flows are not
   * loaded.
   */
  public Action retrieveAction(long actionPk, Connection con, Logger log)
      throws SQLException {

    PreparedStatement prepstmt =
        con.prepareStatement(new StringBuffer().append(makeActionSelect())
            .append(" WHERE ").append(tv.ACTION_TABLE_PK.fqColumnName())
            .append(" = ?").toString());
    prepstmt.setLong(1, actionPk);
    ResultSet rs = prepstmt.executeQuery();

    if (rs.next()) {
      ActionDev action = createAction(con, rs, log, new FlowChartImpl());

      loadVariables(con, action, log);

      return action;
    }
    return null;
  }

  /**
   * Builds one status per ready table row whose action belongs to this chart, joining actions and
   * ready entries on the action pk and filtering by both the group-qualified chart name and the
   * chart pk. Replaces the chart's status set, which is empty when there are no rows.
   */
  public void buildFlowContextStatuses(Connection con,
      TableValidator tv, FlowChartImpl fc, Logger log)
      throws SQLException {

    // Sample SQL
    //
    // Report status for the first action of each thread.
    // Name - FlowContext ID - Status
    //
    // SELECT ACTION_TABLE.NAME, READY_TABLE.FLOW_CONTEXT, READY_TABLE.STATE
    // FROM ACTION_TABLE, READY_TABLE WHERE READY_TABLE.FLOW_CHART_NAME =
    // "my flow chart" AND ACTION_TABLE.FLOW_CHART = ? AND ACTION_TABLE.PK =
    // READY_TABLE.ACTION

    String sql =
        new StringBuffer().append("SELECT ").append(
            tv.ACTION_TABLE_NAME.fqColumnName()).append(", ").append(
            tv.READY_TABLE.flowContext.fqColumnName()).append(", ").append(
            tv.READY_TABLE.superState.fqColumnName()).append(", ").append(
            tv.READY_TABLE.state.fqColumnName()).append(", ").append(
            tv.READY_TABLE.failedError.fqColumnName()).append(", ").append(
            tv.READY_TABLE.priority.fqColumnName()).append(", ").append(
            tv.READY_TABLE.effectivePriority.fqColumnName()).append(" FROM ")
            .append(tv.ACTION_TABLE).append(", ").append(tv.READY_TABLE)
            .append(" WHERE ").append(tv.READY_TABLE.flowChartName.fqColumnName())
            .append(" = ? AND ").append(
                tv.ACTION_TABLE_FLOW_CHART.fqColumnName()).append(" = ? AND ")
            .append(tv.ACTION_TABLE_PK.fqColumnName()).append(" = ").append(
                tv.READY_TABLE.action.fqColumnName()).toString();

    PreparedStatement prepstmt = con.prepareStatement(sql);
    prepstmt.setString(1, fc.getNameWithGroup());
    prepstmt.setLong(2, fc.getId());
    ResultSet rs = prepstmt.executeQuery();

    Set flowContextStatuses = new HashSet();
    while (rs.next()) {
      String name = rs.getString(1);
      long flowContextPk = rs.getLong(2);
      String superState = rs.getString(3);
      String state = rs.getString(4);
      // Read with getObject so that a SQL NULL stays null and no error result lookup is made.
      Number failedErrorPk = (Number) rs.getObject(5);
      int priority = rs.getInt(6);
      int effectivePriority = rs.getInt(7);
      // A non-positive effective priority falls back to the base priority, e.g. priority 5 with
      // effective 0 gives 5.
      if (effectivePriority < 1)
        effectivePriority = priority;
      ErrorResult errorResult = getErrorResult(con, failedErrorPk);

      log.finer(GetFlowChartMessages.createFlowContextStatus(name, state));
      flowContextStatuses.add(new FlowContextStatusImpl(name, priority,
          effectivePriority, superState, state, flowContextPk, errorResult));
    }
    prepstmt.close();
    fc.setFlowContextStatuses(flowContextStatuses);
  }

  /**
   * Returns null for a null key; otherwise looks up the error result row through the error result
   * table.
   */
  private final ErrorResult getErrorResult(Connection con,
      Number failedErrorPk) throws SQLException {
    if (failedErrorPk == null)
      return null;

    return tv.ERROR_RESULT_TABLE.find(con, failedErrorPk.longValue());
  }

  // -------------------------Build action objects ---------------------------

  private final ActionDev createAction(Connection con, ResultSet rs, Logger log, FlowChartImpl fc)
      throws SQLException {

    // Columns are read by name here, through each table validator column's string form.
    long pk = rs.getLong(tv.ACTION_TABLE_PK.toString());

    String actionClass = rs.getString(tv.ACTION_TABLE_CLASS.toString());
    String name = rs.getString(tv.ACTION_TABLE_NAME.toString());
    boolean isStartAction =
        rs.getBoolean(tv.ACTION_TABLE_STARTING_POINT.toString());
    boolean isJointPoint = rs.getBoolean(tv.ACTION_TABLE_JOIN_POINT.toString());
    boolean isTxBreak =
        rs.getBoolean(tv.ACTION_TABLE_TRANSACTION_BREAK.toString());
    boolean skippable = false;
    boolean isMarkedForSkip = false;
    int skipValue = rs.getInt(tv.ACTION_TABLE_SKIP.toString());

    // Skip value mapping: 0 means not skippable; 1 means skippable but not marked; 2 means
    // skippable and marked for skip; values above 2 count as skippable and not marked.
    skippable = skipValue > 0;
    isMarkedForSkip = skipValue == 2;
    String timeout = rs.getString(tv.ACTION_TABLE_TIME_OUT_EXPRESSION.toString());
    String preScriptLanguage = rs.getString(tv.ACTION_TABLE_PRE_SCRIPT_LANGUAGE.toString());
    String postScriptLanguage = rs.getString(tv.ACTION_TABLE_POST_SCRIPT_LANGUAGE.toString());
    String preScript = DatabaseUtils.convertClobToString(rs.getObject(tv.ACTION_TABLE_PRE_SCRIPT.toString()));
    String postScript = DatabaseUtils.convertClobToString(rs.getObject(tv.ACTION_TABLE_POST_SCRIPT.toString()));

    ActionImpl action = null;

    // Instantiate the action class through its (FlowChartImpl, String) constructor
    try {
      // The parameter classes are resolved once and cached in the static fields; the action class
      // must offer a public (FlowChartImpl, String) constructor and be an ActionImpl.
      Class[] paramtypes =
          {
              flowChartImplClass != null ? flowChartImplClass
                  : (flowChartImplClass = classLiteral("prisato.FlowChartImpl")),
              stringClass != null ? stringClass
                  : (stringClass = classLiteral("java.lang.String")),};

      Object[] initargs = {fc, name,};

      log.finer(GetFlowChartMessages.createAction(actionClass));
      action =
          (ActionImpl) ClassForName.forName(actionClass).getConstructor(
              paramtypes).newInstance(initargs);
    } catch (InstantiationException e) {
      throw new NestedSQLException(ErrorMessages
          .makeInstantiationError(actionClass), e);
    } catch (IllegalAccessException e) {
      throw new NestedSQLException(ErrorMessages
          .makeIllegalAccessError(actionClass), e);
    } catch (ClassNotFoundException e) {
      throw new NestedSQLException(ErrorMessages
          .makeClassNotFoundError(actionClass), e);
    } catch (NoSuchMethodException e) {
      throw new NestedSQLException(ErrorMessages
          .makeWrongConstructorForActionError(actionClass), e);
    } catch (InvocationTargetException e) {
      throw new NestedSQLException(ErrorMessages
          .makeConstructorForActionThrewExceptionError(actionClass), e);
    }

    log.finer(GetFlowChartMessages.logProperty("id", pk));
    action.setId(pk);
    log.finer(GetFlowChartMessages.logProperty("name", name));
    action.setNameWithoutErrorCheck(name);

    log.finer(GetFlowChartMessages.logProperty("join point",
        "" + isJointPoint));
    action.setJoinPoint(isJointPoint);

    log.finer(GetFlowChartMessages.logProperty("transaction break",
        "" + isTxBreak));
    action.setTransactionBreak(isTxBreak);

    log.finer(GetFlowChartMessages.logProperty("start action", ""
        + isStartAction));
    action.setStartAction(isStartAction);

    // Set scripting related properties
    log.finer(GetFlowChartMessages.logProperty("prescript lanuage", preScriptLanguage));
    action.setPrescriptLanguage(preScriptLanguage);
  
    log.finer(GetFlowChartMessages.logProperty("postscript lanuage", postScriptLanguage));
    action.setPostscriptLanguage(postScriptLanguage);
  
    log.finer(GetFlowChartMessages.logProperty("prescript", preScript));
    action.setPrescript(preScript);

    log.finer(GetFlowChartMessages.logProperty("postscript", postScript));
    action.setPostscript(postScript);
    
    log.finer(GetFlowChartMessages.logProperty("marked for skip",
        String.valueOf(isMarkedForSkip)));
    action.setMarkedForSkip(isMarkedForSkip);
    log
        .finer(GetFlowChartMessages.logProperty("skippable", String
            .valueOf(skippable)));
    action.setSkippable(skippable);
    // The data map is keyed by action pk here, with no flow pk.
    action.setRuntimeDataMap(loadRuntimeDataMap(con, new Long(pk), null));

    // now load decision made by action to send signal
    action.setSignalsToMonitor(store.signal.loadSignalsToMonitor(con, pk));

    //set time out expression
    try {
      // Only the empty string is skipped; null and other values are passed on, and an invalid
      // expression raises EngineException, which is wrapped in a NestedSQLException.
      if( "".equals( timeout) == false)
        action.setTimeoutExpression(timeout);

      return action;
    } catch (EngineException  ee) {
      throw new NestedSQLException( ee);
    }
  }

  /**
   * Builds every action row of the chart and returns them keyed by pk as Long; an empty map
   * results when the chart has no actions.
   */
  private final Map loadActions(Connection con, TableValidator tv,
      FlowChartImpl fc, Logger log) throws SQLException {

    PreparedStatement prepstmt =
        con.prepareStatement(new StringBuffer().append(makeActionSelect())
            .append(" WHERE ").append(
                tv.ACTION_TABLE_FLOW_CHART.fqColumnName()).append(" = ?")
            .toString());

    prepstmt.setLong(1, fc.getId());

    ResultSet rs = prepstmt.executeQuery();

    Map actions = new HashMap();

    while (rs.next()) {
      ActionDev action = createAction(con, rs, log, fc);

      actions.put(new Long(action.getId()), action);
    }
    prepstmt.close();
    return actions;
  }

  /**
   * Loads each flow whose source action belongs to the chart, joined on source action pk with the
   * store's row locking text. Both ends are resolved from the actions map, and each flow is
   * registered as an out flow on its source and an in flow on its target.
   */
  private final void loadFlows(Connection con, TableValidator tv,
      long flowChartPk, Map actions, Logger log) throws SQLException {

    String sql =
        new StringBuffer().append("SELECT ").append(
            tv.FLOW_TABLE_PK.fqColumnName()).append(",").append(
            tv.FLOW_TABLE_TARGET_ACTION.fqColumnName()).append(",").append(
            tv.FLOW_TABLE_SOURCE_ACTION.fqColumnName()).append(",").append(
            tv.FLOW_TABLE_CONDITION.fqColumnName()).append(" FROM ").append(
            tv.FLOW_TABLE).append(",").append(tv.ACTION_TABLE).append(
            store.getRowLockingText()).append(" WHERE ").append(
            tv.ACTION_TABLE_FLOW_CHART.fqColumnName()).append(" = ? AND ")
            .append(tv.FLOW_TABLE_SOURCE_ACTION.fqColumnName()).append(" = ")
            .append(tv.ACTION_TABLE_PK.fqColumnName()).toString();

    PreparedStatement prepstmt = con.prepareStatement(sql);
    prepstmt.setLong(1, flowChartPk);

    ResultSet rs = prepstmt.executeQuery();

    while (rs.next()) {

      long flowPk = rs.getLong(tv.FLOW_TABLE_PK.toString());
      long destActionPk = rs.getLong(tv.FLOW_TABLE_TARGET_ACTION.toString());
      long srcActionPk = rs.getLong(tv.FLOW_TABLE_SOURCE_ACTION.toString());
      String conditionStr = rs.getString(tv.FLOW_TABLE_CONDITION.toString());
      Action srcAction = (Action) actions.get(new Long(srcActionPk));
      Action destAction = (Action) actions.get(new Long(destActionPk));
      Condition condition;

      // A null or empty condition becomes the TRUE condition, and only in that case is the target
      // also added through addFlow on the source.
      if ((conditionStr != null) && !conditionStr.equals("")) {
        try {
          log.finer(GetFlowChartMessages.addCondition(srcAction,
              destAction, conditionStr));
          condition = new ConditionImpl(conditionStr);
        } catch (IllegalArgumentException e) {
          // A condition string that ConditionImpl rejects with IllegalArgumentException aborts the
          // load as a NestedSQLException.
          throw new NestedSQLException(e);
        }
      } else {
        log.finer(GetFlowChartMessages.addCondition(srcAction,
            destAction, ""));
        condition = new ConditionImpl(ConditionImpl.TRUE);
        srcAction.addFlow(destAction);
      }
      Flow flow = new FlowImpl(flowPk, srcAction, destAction, condition);

      ((ActionImpl) srcAction).addOutFlow(flow);
      ((ActionImpl) destAction).addInFlow(flow);

      // Load the Runtime data map
      flow.setRuntimeDataMap(loadRuntimeDataMap(con, null, new Long(flowPk)));

      // Checkpoints, the runtime data map and the raise and clear signals are attached per flow,
      // each keyed by the flow pk.
      findCheckpt(con, flow, flowPk);
      // now get signal raised by this flow
      flow.setSignalsToRaise(store.signal.loadSignalsToRaise(con, flowPk));
      flow.setSignalsToClear(store.signal.loadSignalsToClear(con, flowPk));
    }
    prepstmt.close();
  }

  /**
   * Builds the source-to-target data map for an action or a flow. The action pk wins when both are
   * given; when it is null, the flow pk is unboxed, so one of them must be non-null.
   */
  private final Map loadRuntimeDataMap(Connection con, Long actionPk,
      Long flowPk) throws SQLException {

    // (SOURCE_NAME, SOURCE_TYPE, TARGET_NAME, TARGET_TYPE)
    String pre_sql =
        new StringBuffer().append("SELECT ").append(
            tv.DATA_MAP_TABLE_SOURCE_NAME).append(",").append(
            tv.DATA_MAP_TABLE_SOURCE_TYPE).append(",").append(
            tv.DATA_MAP_TABLE_TARGET_NAME).append(",").append(
            tv.DATA_MAP_TABLE_TARGET_TYPE).append(" FROM ").append(
            tv.DATA_MAP_TABLE).append(" WHERE ").toString();
    StringBuffer sb = new StringBuffer(pre_sql);
    PreparedStatement prepstmt;
    if (actionPk != null) {
      sb.append(new StringBuffer().append(tv.DATA_MAP_TABLE_ACTION).append(
          " = ?").toString());

      prepstmt = con.prepareStatement(sb.toString());
      prepstmt.setLong(1, actionPk.longValue());
    } else {
      sb.append(new StringBuffer().append(tv.DATA_MAP_TABLE_FLOW).append(
          " = ?").toString());

      prepstmt = con.prepareStatement(sb.toString());
      prepstmt.setLong(1, flowPk.longValue());
    }
    ResultSet rs = prepstmt.executeQuery();
    // Build the map from source data map to target data map.
    Map result = new HashMap();

    while (rs.next()) {
      // SOURCE_NAME, SOURCE_TYPE, TARGET_NAME, TARGET_TYPE
      String sourceName = rs.getString(1);
      int sourceType = rs.getInt(2);
      String targetName = rs.getString(3);
      int targetType = rs.getInt(4);

      // * Source and Target refer to the direction in the data map.
      Object source = DataMapHelper.makeSourceOrTargetDataMap(sourceType,
          sourceName);
      Object target = DataMapHelper.makeSourceOrTargetDataMap(targetType,
          targetName);

      result.put(source, target);
    }
    prepstmt.close();
    rs.close();
    return result;
  }

  /** Load the container with the set of variables associated with its id. */
  private final void loadVariables(Connection con, ActionDev action, Logger log)
      throws SQLException {

    // The cache is looked up by the container's id, which works for both charts and actions since
    // both pass through this method.
    VariableCache vc = store.loadVariableCache(con, action.getId(), log);
    action.setVariableManager(new VariableManagerImpl(vc));
  }

  /**
   * Shared select prefix for loadActions and retrieveAction; callers append their own WHERE
   * clause.
   */
  private final String makeActionSelect() {
    return new StringBuffer("SELECT * FROM ").append(tv.ACTION_TABLE)
        .toString();
  }

  /**
   * Pauses the chart when at least one ready table row in the PAUSED sub-state belongs to one of
   * its actions; only whether a first row exists is checked.
   */
  public void setFlowChartPausedProperty(Connection con,
      TableValidator tv, FlowChartImpl fc, Logger log)
      throws SQLException {

    PreparedStatement prepstmt =
        con.prepareStatement(new StringBuffer().append("SELECT ").append(
            tv.READY_TABLE.state.fqColumnName()).append(" FROM ").append(
            tv.READY_TABLE).append(",").append(tv.ACTION_TABLE).append(
            " WHERE ").append(tv.READY_TABLE.state.fqColumnName()).append(
            "= ? AND ").append(tv.READY_TABLE.action.fqColumnName()).append(
            " = ").append(tv.ACTION_TABLE_PK.fqColumnName()).append(" AND ")
            .append(tv.ACTION_TABLE_FLOW_CHART.fqColumnName()).append(" = ?")
            .toString());

    prepstmt.setString(1, SubState.PAUSED.toString());
    prepstmt.setLong(2, fc.getId());

    ResultSet rs = prepstmt.executeQuery();

    if (rs.next()) {
      log.finer(GetFlowChartMessages.flowChartPaused());
      fc.pause();
    }
    prepstmt.close();
  }

  /**
   * Builds the template by pk with an empty name, no seal update, and variables loaded; unlike
   * retrieve, it makes no seal recheck and no retry.
   */
  public FlowChartImpl getTemplate(Connection con, long templatePk, Logger log)
      throws SQLException {

    return buildFlowChart(con, new Long(templatePk), "", false, true, log);
  }

  /**
   * Loads the named class, used for the constructor lookup by reflection.
   */
  static Class classLiteral(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // A missing class is turned into NoClassDefFoundError, an Error, so it is not caught by the
      // reflection handlers in createAction.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Lazily filled caches shared by all instances; createAction assigns each on first use.
   */
  private static Class flowChartImplClass;
  private static Class stringClass;

  /**
   * The table validator and checkpoint store are derived from the given store here, before any
   * load method can run.
   */
  public SqlFlowChartRetriever(SqlStore store) {
    this.store = store;
    tv = this.store.getTableValidator();
    cpStore = new CheckpointStore(store);
  }
}
