package prisato.store.sql;
import flux.EngineException;
import flux.EngineHelper;
import flux.Factory;
import flux.FlowChart;
import flux.FlowContext;
import flux.SubState;
import flux.file.FileActionException;
import flux.logging.Logger;
import prisato.FlowChartImpl;
import prisato.Master;
import prisato.core.Assigned;
import prisato.core.PublishingInfo;
import prisato.database.ConnectionPool;
import prisato.logging.audittrail.FlowChartElementForDeadlineCheck;
import prisato.runtimeconfiguration.RuntimeConfigurationNodeImpl;
import prisato.store.MessagingStore;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Builds and runs the SQL for flow charts, jobs, messages and deadlines. Database-specific
 * row-locking and read-only text is appended to the generated statements by getRowLockingText and
 * getReadOnlyText.
 */
public abstract class SqlStore {

    public StoreAdapter getStoreAdapter() {
        return storeAdapter;
    }

    public Master getMaster() {
        return master;
    }

    public SqlClusterStore getClusterStore() {
        return clusterStore;
    }

    public DatabaseInfo getDatabaseInfo() {
        return dbInfo;
    }

    public TableValidator getTableValidator() {
        return tv;
    }

    public SqlFlowChartDeleter getSqlFlowChartDeleter() {
        return sqlFlowChartDeleter;
    }

    // return List of long flowchartPks
    public List getJobsToBeRemoved(Connection con) throws SQLException {
        // Selects the distinct flow chart values of the action table that have no matching row in
        // the flow chart table.
        PreparedStatement ps =
            con.prepareStatement(
                new StringBuffer().append("SELECT distinct ").append(
                    tv.ACTION_TABLE_FLOW_CHART).append(
                    " FROM ").append(
                    tv.ACTION_TABLE).append(
                    " A WHERE NOT EXISTS ( SELECT B.").append(
                    tv.READY_TABLE.pk).append(
                    " FROM ").append(
                    tv.FLOW_CHART_TABLE).append(
                    " B WHERE B.").append(
                    tv.READY_TABLE.pk).append(
                    " = A.").append(
                    tv.ACTION_TABLE_FLOW_CHART).append(
                    ")").toString());
        ResultSet rs = ps.executeQuery();
        int running_count = 0;
        Long flowchartPk;
        List jobs = new ArrayList();
        while (rs.next()) {
            flowchartPk = new Long(rs.getLong(1));
            jobs.add(flowchartPk);
            running_count++;
            // The row is added before the check, so the list can hold up to MAX_ROWS + 1 pks,
            // which is 501.
            if (running_count > MAX_ROWS) {
                break;
            }
        }
        ps.close();
        return jobs;
    }

    // return List of long flowchartPks
    public List getJobsToBeRemoved(Connection con, Long flowChartPk)
        throws SQLException {
        // The same pk is bound to both placeholders. The result is either an empty list, when a
        // flow chart row with that pk exists, or a list holding just that pk.
        PreparedStatement ps =
            con.prepareStatement(
                new StringBuffer().append("SELECT distinct ").append(
                    tv.ACTION_TABLE_FLOW_CHART).append(
                    " FROM ").append(
                    tv.ACTION_TABLE).append(
                    " A WHERE ").append(
                    tv.ACTION_TABLE_FLOW_CHART).append(
                    " = ? AND NOT EXISTS ( SELECT B.").append(
                    tv.READY_TABLE.pk).append(
                    " FROM ").append(
                    tv.FLOW_CHART_TABLE).append(
                    " B WHERE B.").append(
                    tv.READY_TABLE.pk).append(
                    " = ? AND B.").append(
                    tv.READY_TABLE.pk).append(
                    " = A.").append(
                    tv.ACTION_TABLE_FLOW_CHART).append(
                    ")").toString());
        ps.setLong(1, flowChartPk.longValue());
        ps.setLong(2, flowChartPk.longValue());
        ResultSet rs = ps.executeQuery();
        int running_count = 0;
        Long flowchartPk;
        List jobs = new ArrayList();
        while (rs.next()) {
            flowchartPk = new Long(rs.getLong(1));
            jobs.add(flowchartPk);
            running_count++;
            if (running_count > MAX_ROWS) {
                break;
            }
        }
        ps.close();
        return jobs;
    }

    // return List of flowChartPks
    public List getFlowChartsToBeRemoved(Connection con) throws SQLException {
        // Selects non-template flow charts whose name has no row in the ready table. The template
        // flag is bound to false below.
        PreparedStatement ps =
            con.prepareStatement(
                new StringBuffer().append("SELECT distinct ").append(
                    tv.FLOW_CHART_TABLE_PK).append(
                    " FROM ").append(
                    tv.FLOW_CHART_TABLE).append(
                    " A WHERE NOT EXISTS ( SELECT ").append(
                    tv.FLOW_CHART_TABLE_NAME).append(
                    " FROM ").append(
                    tv.READY_TABLE).append(
                    " B WHERE A.").append(
                    tv.FLOW_CHART_TABLE_NAME).append(
                    " = B.").append(
                    tv.READY_TABLE.flowChartName).append(
                    ") AND A.").append(
                    tv.FLOW_CHART_TABLE_IS_TEMPLATE).append(
                    " = ?").toString());
        ps.setBoolean(1, false);
        ResultSet rs = ps.executeQuery();
        int running_count = 0;
        Long flowchartPk;
        List fcs = new ArrayList();
        while (rs.next()) {
            flowchartPk = new Long(rs.getLong(1));
            fcs.add(flowchartPk);
            running_count++;
            if (running_count > MAX_ROWS) {
                break;
            }
        }
        ps.close();
        return fcs;
    }

    // return List of flowChartPks
    public List getFlowChartsToBeRemoved(Connection con, String namespace)
        throws SQLException {
        // The name must equal the namespace exactly; no pattern matching is done. The namespace is
        // bound twice, once for the outer match and once for the ready table check.
        PreparedStatement ps =
            con.prepareStatement(
                new StringBuffer().append("SELECT distinct ").append(
                    tv.FLOW_CHART_TABLE_PK.fqColumnName()).append(
                    " FROM ").append(
                    tv.FLOW_CHART_TABLE).append(
                    " WHERE ").append(
                    tv.FLOW_CHART_TABLE_NAME.fqColumnName()).append(
                    " = ? AND NOT EXISTS ( SELECT ").append(
                    tv.READY_TABLE.flowChartName.fqColumnName()).append(
                    " FROM ").append(
                    tv.READY_TABLE).append(
                    " WHERE ").append(
                    tv.READY_TABLE.flowChartName.fqColumnName()).append(
                    " = ?) AND ").append(
                    tv.FLOW_CHART_TABLE_IS_TEMPLATE.fqColumnName()).append(
                    " = ?").toString());
        ps.setString(1, namespace);
        ps.setString(2, namespace);
        ps.setBoolean(3, false);
        ResultSet rs = ps.executeQuery();
        int running_count = 0;
        Long flowchartPk;
        List fcs = new ArrayList();
        while (rs.next()) {
            flowchartPk = new Long(rs.getLong(1));
            fcs.add(flowchartPk);
            running_count++;
            if (running_count > MAX_ROWS) {
                break;
            }
        }
        ps.close();
        return fcs;
    }

    public boolean shouldFlowChartBeLazyDeleted(
        Connection con,
        long flowChartPk)
        throws SQLException {
        // Always true in this class, whatever the pk.
        return true;
    }

    public boolean shouldFlowChartBeLazyDeleted(Long flowChartPk)
        throws SQLException {
        return true;
    }

    public void initializeForPriority(Connection con, Logger log)
        throws SQLException {
        // Fills effective priority from priority and stamps the change time in milliseconds. Rows
        // missing either value get both columns rewritten. Rows with both set are left alone.
        PreparedStatement ps =
            con.prepareStatement(
                new StringBuffer().append("UPDATE ").append(
                    tv.READY_TABLE).append(
                    " ").append(
                    getRowLockingText()).append(
                    " SET ").append(
                    tv.READY_TABLE.effectivePriority).append(
                    " = ").append(
                    tv.READY_TABLE.priority).append(
                    ", ").append(
                    tv.READY_TABLE.lastTimeEffectivePriorityChanged).append(
                    " = ? WHERE ").append(
                    tv.READY_TABLE.effectivePriority).append(
                    " IS NULL OR ").append(
                    tv.READY_TABLE.lastTimeEffectivePriorityChanged).append(
                    " IS NULL").toString());
        ps.setLong(1, System.currentTimeMillis());
        ps.executeUpdate();
    }

    public long clear(Connection con, Logger log)
        throws EngineException, SQLException {
        List tables = getTables();
        int i;
        // Up to 3 attempts with 1000 ms between them. On the third SQLException it is rethrown,
        // and storeAdapter.clear is never reached. Tables cleared on a failed attempt are cleared
        // again on the next one.
        final int RETRY_COUNT = 3;
        final int RETRY_TIME = 1000;
        int numTries = 0;
        long count = 0;
        for (i = 0; i < RETRY_COUNT; i++) {
            // Reset on every attempt. The returned count comes from the first table in getTables
            // order that is neither a permission nor a user table, or stays -1 if there is none.
            count = -1;
            try {
                Iterator it = tables.iterator();
                while (it.hasNext()) {
                    Table table = (Table) it.next();
                    if (table instanceof PermissionTable) {
                        ((PermissionTable) table).clear(con, master);
                    } else if (table instanceof UserTable) {
                        ((UserTable) table).clear(con, log);
                    } else {
                        if (count == -1) {
                            count = table.clear(con);
                        } else {
                            table.clear(con);
                        }
                    }
                }
                break;
            } catch (SQLException e) {
                numTries++;
                if (numTries == RETRY_COUNT) {
                    throw e;
                }
                try {
                    Thread.sleep(RETRY_TIME);
                } catch (java.lang.InterruptedException ie) {
                }
            }
        }
        // The adapter is cleared only after every table was cleared.
        storeAdapter.clear(log);
        return count;
    }

    public String getEscapeClause() {
        // The Java literal yields ESCAPE '\', making a backslash the LIKE escape character.
        return " ESCAPE '\\'";
    }

    public Assigned getChosen(String flowChartName, Logger log)
        throws SQLException {
        return jobSelectionStrategy.getChosen(flowChartName, log);
    }

    public Assigned buildAssign(
        String lastNamespace,
        int lastPriority,
        LinkedList assignedListCache,
        Logger log)
        throws SQLException {
        // Effective priorities are bumped before the assignment is built, so the selection sees
        // the updated values.
        jobSelectionStrategy.bumpEffectivePriority(log);
        return jobSelectionStrategy.buildAssign(
            lastNamespace,
            lastPriority,
            assignedListCache,
            log);
    }

    public JobSelectionStrategy getJobSelectionStrategy() {
        return jobSelectionStrategy;
    }

    /**
     * The IS NULL condition makes assignment claim-once: a trigger that already holds a message is
     * not overwritten and the update reports 0 rows. Bind the message pk first and the trigger pk
     * second.
     */
    public String getAssignMessageToTriggerBaseSql() {
        String baseSql =
            new StringBuffer().append("UPDATE ").append(
                tv.MESSAGE_TGR_TABLE).append(
                " ").append(
                getRowLockingText()).append(
                " SET ").append(
                tv.MESSAGE_TGR_TABLE.currentMessage).append(
                " = ? WHERE ").append(
                tv.MESSAGE_TGR_TABLE.pk).append(
                "= ? AND ").append(
                tv.MESSAGE_TGR_TABLE.currentMessage).append(
                " IS NULL ").toString();
        return baseSql;
    }

    public void removeFromCache(String flowChartName, Logger log) {
        storeAdapter.removeNode(flowChartName, log);
    }

    private final int assignMessage(
        Connection con,
        Number messagePk,
        PublishingInfo info)
        throws SQLException {
        // A no-op update of the priority column takes a write lock on the message row, held until
        // the transaction ends, so the message cannot change while it is being assigned. A return
        // of 0 means no row matched the pk.
        if (!lockMessageRow(con, messagePk)) { // lock row...we don't want this changing out from under us as we assign
            return 0;
        }
        int rows = assignMessageToMessageTrigger(con, messagePk, info.messageVariablePk);
        // A value of 0 means the trigger already held a message, because the update only matches a
        // null current message. Any value other than 1 is returned without checking the publisher.
        if (rows != 1) { // no message to assign or someone else grabbed it before I could!
            return rows;
        }
        // Returns the number of this publisher's triggers now holding the message. This can be
        // more than 1 if other triggers of the same publisher were already given it.
        return checkIfMessageAssigned(con, messagePk, info);
    }

    private final boolean lockMessageRow(Connection con, Number messagePk)
        throws SQLException {
        TableValidator tv = getTableValidator();
        PreparedStatement ps =
            con.prepareStatement(
                new StringBuffer().append("UPDATE ").append(
                    tv.MESSAGE_TABLE).append(
                    " ").append(
                    getRowLockingText()).append(
                    " SET ").append(
                    tv.MESSAGE_TABLE.priority).append(
                    " = ").append(
                    tv.MESSAGE_TABLE.priority).append(
                    " WHERE ").append(
                    tv.MESSAGE_TABLE.pk).append(
                    "= ?").toString());
        ps.setLong(1, messagePk.longValue());
        return ps.executeUpdate() > 0;
    }

    private final int checkIfMessageAssigned(
        Connection con,
        Number messagePk,
        PublishingInfo info)
        throws SQLException {
        PreparedStatement ps = con.prepareStatement(getMessageAssignedSql());
        ps.setLong(1, info.publisherPk);
        ps.setLong(2, messagePk.longValue());
        ResultSet rs = ps.executeQuery();
        int count = 0;
        // The rows are counted, not read, so the result is how many matching trigger rows exist,
        // not whether one does.
        while (rs.next()) {
            count++;
        }
        ps.close();
        return count;
    }

    private final int assignMessageToMessageTrigger(
        Connection con,
        Number messagePk,
        long messageVariablePk)
        throws SQLException {
        PreparedStatement ps =
            con.prepareStatement(getAssignMessageToTriggerBaseSql());
        // The message pk goes into the SET clause and messageVariablePk into the WHERE clause, so
        // messageVariablePk must be the message trigger row's pk.
        ps.setLong(1, messagePk.longValue());
        ps.setLong(2, messageVariablePk);
        return ps.executeUpdate();
    }

    public int lockAndAssignMessage(
        Connection con,
        Number messagePk,
        PublishingInfo info)
        throws SQLException {
        // the message row is locked before it is assigned
        return assignMessage(con, messagePk, info);
    }

    public String getMessageAssignedSql() {
        return new StringBuffer().append("SELECT ").append(
            tv.MESSAGE_TGR_TABLE.pk).append(
            " FROM ").append(
            tv.MESSAGE_TGR_TABLE).append(
            " WHERE ").append(
            tv.MESSAGE_TGR_TABLE.publisher).append(
            " = ? AND ").append(
            tv.MESSAGE_TGR_TABLE.currentMessage).append(
            " = ?").append(
            getReadOnlyText()).toString();
    }

    // Selects the sealed ready rows that are neither waiting nor failed and whose
    // heartbeat is set but older than lastGoodTime, then resets them in the ready table.

    public void checkOtherInstancesHeartbeatsAndFailOver(
        Connection con,
        long lastGoodTime,
        Logger log)
        throws SQLException {

        PreparedStatement select =
            con.prepareStatement(makeHeartbeatSelectWhereSealStateHeartbeat());
        select.setString(1, SubState.WAITING.toString());
        select.setString(2, SubState.FAILED.toString());
        // The placeholders must follow the order of makeHeartbeatSelectWhereSealStateHeartbeat:
        // two excluded states, a lower heartbeat bound, then lastGoodTime. A heartbeat equal to
        // lastGoodTime is not strictly less and is not failed over.
        select.setLong(3, 0); // heartbeat > 0
        select.setLong(4, lastGoodTime);

        resetReadyTable(con, select.executeQuery());
    }

    protected String makeHeartbeatSelectWhereSealStateHeartbeat()
    {
        return new StringBuffer().append(makeHeartbeatSelect()).append(
            " WHERE ").append(
            tv.READY_TABLE.seal.fqColumnName()).append(
            " IS NOT NULL AND ").append(
            tv.READY_TABLE.state.fqColumnName()).append(
            " <> ? AND ").append(
            tv.READY_TABLE.state.fqColumnName()).append(
            " <> ? AND ").append(
            tv.READY_TABLE.heartbeat.fqColumnName()).append(
            " > ? AND ").append(
            tv.READY_TABLE.heartbeat.fqColumnName()).append(
            " < ?").append(
            getReadOnlyText()).toString();
    }

    public Set addJob(
        Connection con,
        FlowChart flowChart,
        long flowChartPk,
        String flowChartName,
        FlowContext existingFlowContext,
        Logger log)
        throws SQLException, EngineException {
        DatabaseScript script = new DatabaseScript();
        Set readyPks =
            sqlFlowChartInserter.addJob(
                con,
                script,
                flowChart,
                flowChartPk,
                flowChartName,
                findPriorityHelper(flowChart, flowChartName),
                existingFlowContext,
                log);
        // The script is executed after the inserter has filled it. Its statements use the same
        // connection and transaction as con.
        script.execute(con);
        return readyPks;
    }

    public void addTemplate(
        Connection con,
        FlowChart flowChart,
        long flowChartPk,
        String flowChartName)
        throws SQLException, EngineException {
        DatabaseScript script = new DatabaseScript();
        sqlFlowChartInserter.addTemplate(
            con,
            script,
            flowChart,
            flowChartPk,
            flowChartName,
            findPriorityHelper(flowChart, flowChartName),
            master.getClientLogger());
        script.execute(con);
    }

    private final int findPriorityHelper(
        FlowChart flowChart,
        String flowChartName) {
        // Compares against the exact strings returned by whoHasPriority; changing either string
        // breaks this check.
        if (whoHasPriority(flowChart).equals("runtime")) {
            return RuntimeConfigurationNodeImpl.findPriority(flowChartName,
                master.getConfiguration().getRuntimeConfiguration());
        } else {
            // Reached only when the flow chart priority is non-null, so the value can be returned
            // as an int.
            return flowChart.getPriority();
        }
    }

    /**
     * A flow chart's own priority wins; the runtime configuration is used only when it is null.
     */
    public String whoHasPriority(FlowChart flowChart) {
        if (flowChart.getPriority() != null) {
            return "flowChart";
        } else {
            return "runtime";
        }
    }

    public Set getFlowChartElementsForFlowchartsWithExpiredValue(
        Connection con, Column column) throws SQLException, EngineException
    {
        Set retVal=new HashSet();
        PreparedStatement ps = con.prepareStatement(makeSelectPKNameDeadlineFromFCTable(column));
        // the deadline status threshold depends on which column is checked
        ps.setInt(1, column.toString().equalsIgnoreCase(tv.FLOW_CHART_TABLE_DEADLINE.toString())?2:1);
        // Only values strictly before now are selected. For the deadline column, rows with a
        // status below 2 qualify; for any other column, only rows with a status below 1 do.
        ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
        ResultSet rs  = ps.executeQuery();
        while(rs.next()){
                retVal.add(new FlowChartElementForDeadlineCheck(rs.getLong(1), rs.getString(2), rs.getTimestamp(3)));}
        return retVal;
    }

    /**
     * The column is pasted into the SQL text, so it must be one of the TableValidator columns. The
     * third selected value is always the deadline column, whichever column is checked.
     */
    protected String makeSelectPKNameDeadlineFromFCTable(Column column)
    {
        return new StringBuffer()
            .append("SELECT ").append(tv.FLOW_CHART_TABLE_PK).append(",")
            .append(tv.FLOW_CHART_TABLE_NAME).append(",")
            .append(tv.FLOW_CHART_TABLE_DEADLINE)
            .append(" FROM ")
            .append(tv.FLOW_CHART_TABLE)
            .append(" WHERE ")
            .append(column)
            .append(" IS NOT NULL AND ")
            .append(tv.FLOW_CHART_TABLE_DEADLINE_STATUS)
            .append(" < ? AND ")
            .append(column)
            .append(" < ?").append(getReadOnlyText()).toString();
    }

    public void resetDeadlineDateAndWindow(Connection con, String flowChartName) throws SQLException, EngineException
    {
        //in this case, if we're resetting FLOW_CHART_TABLE_DEADLINE, we need to reset DEADLINE_WINDOW as well
        //Get expressions from DB and evaluate these again as otherwise, they'll start returning the same deadline time again right away
        PreparedStatement ps = con.prepareStatement(makeSelectDeadlineExpirationWhereFCName());
        ps.setString(1, flowChartName);
        ResultSet rs  = ps.executeQuery();
        // Nothing is updated when no row has this name with a non-null deadline expression.
        if(rs.next())
        {
            String deadlineEx=rs.getString(1);
            String deadlineWindowEx=rs.getString(2);
            EngineHelper engineHelper = Factory.makeInstance().makeEngineHelper();
            Date newDeadline=engineHelper.applyTimeExpression(deadlineEx, null, null);
            Timestamp newDeadlineWindow=null;
            if(deadlineWindowEx!=null)
            {
                // The window is evaluated relative to the new deadline, not the current time.
                newDeadlineWindow=new Timestamp(engineHelper.applyTimeExpression(newDeadline, deadlineWindowEx, null, null).getTime());
            }
            PreparedStatement ps1 = con.prepareStatement(new StringBuffer()
                    .append("UPDATE ")
                    .append(tv.FLOW_CHART_TABLE)
                    .append(getRowLockingText())
                    .append(" SET ")
                    .append(tv.FLOW_CHART_TABLE_DEADLINE_STATUS)
                    .append(" = ?, ")
                    .append(tv.FLOW_CHART_TABLE_DEADLINE)
                    .append(" = ?, ")
                    .append(tv.FLOW_CHART_TABLE_DEADLINE_WINDOW)
                    .append(" = ? WHERE ")
                    .append(tv.FLOW_CHART_TABLE_NAME)
                    .append(" = ?").toString());

              // Status goes back to 0 so the new deadline is checked again. The update matches by
              // name, so every row with this name is reset.
              ps1.setInt(1, 0);
              ps1.setTimestamp(2, new Timestamp(newDeadline.getTime()));
              // Writes SQL NULL when there is no window expression.
              DatabaseUtils.setPossibleNullTimestamp(dbInfo, ps1, 3, newDeadlineWindow);
              ps1.setString(4, flowChartName);
              ps1.executeUpdate();
        }
    }

    protected String makeSelectDeadlineExpirationWhereFCName()
    {
        return new StringBuffer()
            .append("SELECT ")
            .append(tv.FLOW_CHART_TABLE_DEADLINE_EX)
            .append(",")
            .append(tv.FLOW_CHART_TABLE_DEADLINE_WINDOW_EX)
            .append(" FROM ")
            .append(tv.FLOW_CHART_TABLE)
            .append(" WHERE ")
            .append(tv.FLOW_CHART_TABLE_DEADLINE_EX)
            .append(" IS NOT NULL AND ")
            .append(tv.FLOW_CHART_TABLE_NAME)
            .append(" = ?")
            .append(getReadOnlyText()).toString();
    }

    public int updateDeadlineStatus(Connection con, long pk, int newStatus) throws SQLException
    {

        // The "<> ?" condition makes the update return 0 when the status already equals newStatus,
        // so only the call that actually changes it sees 1. Rows whose status is NULL never match,
        // because a comparison with NULL is not true.
        PreparedStatement ps = con.prepareStatement(new StringBuffer()
                                                            .append("UPDATE ")
                                                            .append(tv.FLOW_CHART_TABLE)
                                                            .append(getRowLockingText())
                                                            .append(" SET ")
                                                            .append(tv.FLOW_CHART_TABLE_DEADLINE_STATUS)
                                                            .append(" = ? WHERE ")
                                                            .append(tv.FLOW_CHART_TABLE_PK)
                                                            .append(" = ? AND ")
                                                            .append(tv.FLOW_CHART_TABLE_DEADLINE_STATUS)
                                                            .append(" <> ?").toString());
        ps.setInt(1, newStatus);
        ps.setLong(2, pk);
        ps.setInt(3, newStatus);
        return ps.executeUpdate();
    }

    public long addErrorHandler(
        Connection con,
        FlowChart originalFlowChart,
        FlowChart errorFlowChart,
        FlowContext flowContext,
        Logger log) throws SQLException, EngineException, FileActionException {
        DatabaseScript script = new DatabaseScript();
        long count =
            sqlFlowChartInserter.addErrorJob(
                con,
                script,
                originalFlowChart,
                errorFlowChart,
                flowContext,
                log);
        script.execute(con);
        // The cached node of the original flow chart, keyed by name with group, is dropped only
        // after the script has run. If the script throws, the cache is kept.
        removeFromCache(((FlowChartImpl) originalFlowChart).getNameWithGroup(),
            log);
        return count;
    }

    protected static final int MAX_ROWS = 500;
    protected static final int DEFAULT_FETCH_COUNT = 20;

    /**
     * A single shared set; any attempt to add to it throws UnsupportedOperationException.
     */
    protected static final Set UNMODIFIABLE_EMPTY_SET =
        Collections.unmodifiableSet(new HashSet());

    protected String identitySQL = null;
    private String sd1 = "branch";

    protected Master master;

    private SqlFlowChartRetriever sqlFlowChartRetriever;
    protected SqlFlowChartDeleter sqlFlowChartDeleter;
    private JobSelectionStrategy jobSelectionStrategy;
    private SqlFlowChartInserter sqlFlowChartInserter;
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

}    //end class SqlStore
