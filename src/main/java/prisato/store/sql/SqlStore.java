/*
 * Persists the workflow engine's state in a relational database. Most methods build SQL from the
 * table and column objects of the TableValidator field, bind parameters in text order, and run the
 * statement on a Connection the caller supplies, leaving commit to the caller. The ready table is
 * central: rows are held through a seal column, moved between SubState values by updates that
 * match key and seal, and reset on heartbeat failover. Multi-step writes are queued in a
 * DatabaseScript and executed together. Abstract methods supply the dialect's locking, paging and
 * read-only text, and collaborators built in the constructor handle inserts, retrieval, deletion
 * and caching.
 */
package prisato.store.sql;
import flux.Action;
import flux.ActionHistoryIterator;
import flux.CacheType;
import flux.EngineException;
import flux.EngineHelper;
import flux.ErrorResult;
import flux.Factory;
import flux.FlowChart;
import flux.FlowChartElement;
import flux.FlowChartIterator;
import flux.FlowChartRunIterator;
import flux.FlowContext;
import flux.SubState;
import flux.SuperState;
import flux.TimeExpression;
import flux.audittrail.AuditTrailIterator;
import flux.audittrail.client.FlowChartRemovedEvent;
import flux.audittrail.server.ExecutingActionEvent;
import flux.bpm.BusinessProcess;
import flux.bpm.BusinessProcessTrigger;
import flux.file.FileActionException;
import flux.logging.Level;
import flux.logging.LogEntry;
import flux.logging.LogIterator;
import flux.logging.Logger;
import flux.repository.RepositoryAdministrator;
import flux.repository.RepositoryElement;
import flux.repository.RepositoryElementType;
import flux.repository.RepositoryIterator;
import flux.security.GroupIterator;
import flux.security.User;
import flux.security.UserIterator;
import javax.security.auth.Subject;
import prisato.ActionHistoryIteratorImpl;
import prisato.ActionImpl;
import prisato.ClassForName;
import prisato.EngineInfoImpl;
import prisato.ErrorMessages;
import prisato.FlowChartElementImpl;
import prisato.FlowChartImpl;
import prisato.FlowChartResultImpl;
import prisato.FlowChartRunIteratorImpl;
import prisato.FlowContextImpl;
import prisato.FlowchartToNamespace;
import prisato.Master;
import prisato.MetricReport;
import prisato.NestedSQLException;
import prisato.StringUtil;
import prisato.Util;
import prisato.VariableCache;
import prisato.agent.AgentAdministratorImpl;
import prisato.audittrail.AuditTrailNetworkBroadcaster;
import prisato.audittrail.FlowChartInfo;
import prisato.audittrail.FlowContextInfo;
import prisato.core.Assigned;
import prisato.core.PublishingInfo;
import prisato.core.heartbeat.FlowContextDetailImpl;
import prisato.core.heartbeat.MessageInformationImplPublisher;
import prisato.core.superstate.AbstractSuperState;
import prisato.database.ConnectionPool;
import prisato.dev.FlowChartDev;
import prisato.enginecommands.CommandUtil;
import prisato.enginecommands.NamespaceCommand;
import prisato.logging.audittrail.AuditTrailPkId;
import prisato.logging.audittrail.AuditTrailTransactionId;
import prisato.logging.audittrail.FlowChartElementForDeadlineCheck;
import prisato.logging.audittrail.client.FlowChartRemovedEventImpl;
import prisato.logging.internal.InternalAuditTrailEntry;
import prisato.logging.messages.JobMessages;
import prisato.logging.messages.action.VariableCacheMessages;
import prisato.messaging.PublisherImpl;
import prisato.net.NetworkPublisher;
import prisato.repository.RepositoryIteratorImpl;
import prisato.repository.commands.GetRepositoryIterator;
import prisato.runtimeconfiguration.RuntimeConfigurationNodeImpl;
import prisato.store.ActionHistoryRetrievalStrategy;
import prisato.store.AuditTrailResultCollectionIterator;
import prisato.store.AuditTrailRetrievalStrategy;
import prisato.store.ConcurrencyConstraintChecker;
import prisato.store.FlowChartResultCollectionIterator;
import prisato.store.FlowChartRunRetrievalStrategy;
import prisato.store.GroupCollectionIterator;
import prisato.store.LogResultCollectionIterator;
import prisato.store.LogRetrievalStrategy;
import prisato.store.MessagingStore;
import prisato.store.RepositoryRetrievalStrategy;
import prisato.store.UserResultCollectionIterator;
import prisato.store.sql.persist.TimerTriggerStrategy;
import prisato.store.sql.persist.VariableFinder;
import prisato.store.sql.persist.VariableInserter;
import prisato.variables.businessprocessmanagement.FileDataImpl;
import prisato.variables.messaging.Message_Trigger;
import prisato.xml.five_zero_converter.ElementNames;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * Concrete subclasses supply one database dialect. The abstract locking, limiting, paging and
 * read-only text methods are spliced into nearly every statement built here, and the paging
 * builders decide how a last-seen key limits a page.
 */
public abstract class SqlStore {


    /**
     * Returns the adapter chosen in the constructor from the configured cache type. Flow chart and
     * flow context reads and cache evictions in this class all go through it.
     */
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


    /**
     * Returns the validator whose Table and Column fields name every table and column that the SQL
     * in this class is built from.
     */
    public TableValidator getTableValidator() {
        return tv;
    }


    public SqlFlowChartDeleter getSqlFlowChartDeleter() {
        return sqlFlowChartDeleter;
    }


    // return List of long flowchartPks
    public List getJobsToBeRemoved(Connection con) throws SQLException {
        // Collects the distinct flow chart references of action rows for which the NOT EXISTS
        // subquery finds no row in the flow chart table whose key column, named through
        // READY_TABLE.pk, equals that reference. Each key is returned as a Long.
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
        // running_count is raised after each add and checked afterwards, so the loop stops once
        // MAX_ROWS + 1 keys are held. With MAX_ROWS at 500 the list carries at most 501 entries,
        // and the rest are left for a later call.
        while (rs.next()) {
            flowchartPk = new Long(rs.getLong(1));
            jobs.add(flowchartPk);
            running_count++;
            if (running_count > MAX_ROWS) {
                break;
            }
        }
        // Under JDBC rules, closing the statement also closes its current result set, so rs needs
        // no separate close.
        ps.close();
        return jobs;
    }


    // return List of long flowchartPks
    public List getJobsToBeRemoved(Connection con, Long flowChartPk)
        throws SQLException {
        // Same search as the method above, narrowed to one flow chart key. Because of DISTINCT,
        // the list holds that key at most once.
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
        // The key fills both placeholders in the order they appear in the SQL: first the outer
        // filter on the action table, then the inner filter on the flow chart table.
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
        // Finds non-template flow chart rows whose name no longer appears in any ready row, so
        // nothing of that flow chart is left to run. Their keys are returned, capped like the job
        // lists above.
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
        // false restricts the result to non-template rows, so this query never offers stored
        // templates for removal.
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
        // Checks one flow chart by exact name (= rather than LIKE), so the namespace argument is
        // treated as a single name. The result holds that name's key when no ready row carries the
        // name, and is empty otherwise.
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
        // Placeholders follow the SQL order: the outer name match, the name inside NOT EXISTS,
        // then the template flag.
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


    /**
     * Returns true unconditionally; neither the connection nor the key is read.
     */
    public boolean shouldFlowChartBeLazyDeleted(
        Connection con,
        long flowChartPk)
        throws SQLException {
        return true;
    }


    /**
     * Same answer as the overload above, without a connection.
     */
    public boolean shouldFlowChartBeLazyDeleted(Long flowChartPk)
        throws SQLException {
        return true;
    }


    /**
     * Fills in priority bookkeeping for ready rows that lack it. Effective priority is copied from
     * the base priority and the change time is set to now, but only where either column is NULL,
     * so rows whose values are already set keep them.
     */
    public void initializeForPriority(Connection con, Logger log)
        throws SQLException {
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
        // The change time is stored as epoch milliseconds in a long, not as a SQL timestamp.
        ps.setLong(1, System.currentTimeMillis());
        ps.executeUpdate();
    }


    /**
     * Empties every table returned by getTables, then the store adapter's cache. The returned
     * count is the value reported by the first table in that list that is neither a permission
     * table nor a user table; getTables places the flow chart table first.
     */
    public long clear(Connection con, Logger log)
        throws EngineException, SQLException {
        List tables = getTables();
        int i;
        // An SQLException anywhere in the table loop restarts the whole loop after a one-second
        // pause, up to three attempts in total. Tables already emptied on an earlier attempt are
        // cleared again.
        final int RETRY_COUNT = 3;
        final int RETRY_TIME = 1000;
        int numTries = 0;
        long count = 0;
        for (i = 0; i < RETRY_COUNT; i++) {
            // Reset on every attempt, so a retried pass reports the count of its own first table
            // rather than a stale value from the failed pass.
            count = -1;
            try {
                Iterator it = tables.iterator();
                while (it.hasNext()) {
                    Table table = (Table) it.next();
                    // Permission and user tables need extra arguments to clear (the master and the
                    // logger respectively), so they bypass the generic Table.clear call.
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
                // On the third failure the exception escapes, and the adapter cache is left
                // untouched.
                if (numTries == RETRY_COUNT) {
                    throw e;
                }
                try {
                    // An interrupt during the pause is swallowed, and the next attempt starts at
                    // once.
                    Thread.sleep(RETRY_TIME);
                } catch (java.lang.InterruptedException ie) {
                }
            }
        }
        // Reached only after a full pass succeeds, so cached data is dropped only once the rows
        // behind it are gone.
        storeAdapter.clear(log);
        return count;
    }


    /**
     * LIKE escape clause using a backslash, so a caller can match a literal % or _ by prefixing
     * it. Subclasses may override it for dialects with other escape syntax.
     */
    public String getEscapeClause() {
        return " ESCAPE '\\'";
    }


    public Assigned getChosen(String flowChartName, Logger log)
        throws SQLException {
        // Choosing which ready row to run is delegated entirely to the strategy given to the
        // constructor.
        return jobSelectionStrategy.getChosen(flowChartName, log);
    }


    public Assigned buildAssign(
        String lastNamespace,
        int lastPriority,
        LinkedList assignedListCache,
        Logger log)
        throws SQLException {
        // Effective priorities are bumped first, so the assignment built on the next line already
        // sees the adjusted priorities.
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
     * Builds the statement that attaches a message to a message trigger row. Parameter 1 is the
     * message key and parameter 2 the trigger key. The IS NULL guard means only a trigger with no
     * current message changes, so when two engines race for the same trigger one gets 1 row and
     * the other 0.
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


    /**
     * Assigns a message in three steps that must run in this order: lock the message row, claim an
     * idle trigger, then count this publisher's triggers that now hold the message. Returns 0 if
     * the message row is gone, and the raw update count if the claim did not change exactly one
     * row. Otherwise it returns that count, which is 1 when only this trigger holds the message.
     */
    private final int assignMessage(
        Connection con,
        Number messagePk,
        PublishingInfo info)
        throws SQLException {
        if (!lockMessageRow(con, messagePk)) { // lock row...we don't want this changing out from under us as we assign
            return 0;
        }
        // messageVariablePk is the trigger row's key; the claim only succeeds when that trigger
        // has no current message.
        int rows = assignMessageToMessageTrigger(con, messagePk, info.messageVariablePk);
        if (rows != 1) { // no message to assign or someone else grabbed it before I could!
            return rows;
        }
        return checkIfMessageAssigned(con, messagePk, info);
    }


    /**
     * Takes a row lock on the message through a no-op update (priority = priority) and reports
     * whether any row matched. A deleted message gives 0 rows and false.
     */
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


    /**
     * Counts matching rows by stepping through the result set rather than with COUNT(*). The bind
     * order, publisher then message, follows getMessageAssignedSql.
     */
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
        while (rs.next()) {
            count++;
        }
        ps.close();
        return count;
    }


    /**
     * Runs the claim statement from getAssignMessageToTriggerBaseSql and returns how many trigger
     * rows took the message: 1 on success, 0 when the trigger already holds a message or does not
     * exist.
     */
    private final int assignMessageToMessageTrigger(
        Connection con,
        Number messagePk,
        long messageVariablePk)
        throws SQLException {
        PreparedStatement ps =
            con.prepareStatement(getAssignMessageToTriggerBaseSql());
        ps.setLong(1, messagePk.longValue());
        ps.setLong(2, messageVariablePk);
        return ps.executeUpdate();
    }


    /**
     * Public entry for message assignment; see assignMessage for the meaning of the returned
     * count.
     */
    public int lockAndAssignMessage(
        Connection con,
        Number messagePk,
        PublishingInfo info)
        throws SQLException {
        // the message row is locked before it is assigned
        return assignMessage(con, messagePk, info);
    }


    /**
     * Selects the triggers of one publisher whose current message is the given one, with the
     * dialect's read-only suffix appended. Placeholder 1 is the publisher key and placeholder 2
     * the message key.
     */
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

        // The statement comes from an overridable builder, so a dialect can change the select as
        // long as it keeps this placeholder order.
        PreparedStatement select =
            con.prepareStatement(makeHeartbeatSelectWhereSealStateHeartbeat());
        // Parameters are two states to exclude, a lower heartbeat bound of 0, and an upper bound
        // of lastGoodTime. A heartbeat of 0, as written by updateReadyTableToJoining,
        // updateReadyTableWithError and resetReadyTable, therefore never qualifies. With
        // lastGoodTime 10000, a row stamped 9000 is reset and one stamped 12000 is not.
        select.setString(1, SubState.WAITING.toString());
        select.setString(2, SubState.FAILED.toString());
        select.setLong(3, 0); // heartbeat > 0
        select.setLong(4, lastGoodTime);

        // resetReadyTable reads every row of this result into memory before issuing any update.
        resetReadyTable(con, select.executeQuery());
    }


    /**
     * Builds the failover select: sealed rows whose state is neither of two bound values and whose
     * heartbeat lies strictly between two bound values, ending with the read-only suffix. Column 1
     * is the ready key and column 2 the state, as resetReadyTable expects.
     */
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


    /**
     * Inserts a runnable instance of a flow chart. The inserter only queues statements into the
     * script and returns the ready keys it allocated. Nothing from this call reaches the database
     * until script.execute, so a failure inside the inserter leaves the connection unchanged.
     */
    public Set addJob(
        Connection con,
        FlowChart flowChart,
        long flowChartPk,
        String flowChartName,
        FlowContext existingFlowContext,
        Logger log)
        throws SQLException, EngineException {
        DatabaseScript script = new DatabaseScript();
        // The priority is resolved before insertion: the flow chart's own value if it has one,
        // otherwise the runtime configuration's value for the name.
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
        script.execute(con);
        return readyPks;
    }


    /**
     * Stores a flow chart as a template using the same queue-then-execute pattern as addJob,
     * logging to the client logger.
     */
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


    /**
     * Resolves the priority stored with new ready rows. A flow chart with no priority of its own,
     * whose runtime configuration sets 5, gets 5. One that sets its own priority of 2 gets 2,
     * whatever the configuration says.
     */
    private final int findPriorityHelper(
        FlowChart flowChart,
        String flowChartName) {
        // whoHasPriority answers "runtime" exactly when the flow chart's priority is null, so the
        // else branch never reads a null priority.
        if (whoHasPriority(flowChart).equals("runtime")) {
            return RuntimeConfigurationNodeImpl.findPriority(flowChartName,
                master.getConfiguration().getRuntimeConfiguration());
        } else {
            return flowChart.getPriority();
        }
    }


    /**
     * Returns the marker string "flowChart" when the flow chart carries its own priority and
     * "runtime" otherwise; findPriorityHelper compares against "runtime".
     */
    public String whoHasPriority(FlowChart flowChart) {
        if (flowChart.getPriority() != null) {
            return "flowChart";
        } else {
            return "runtime";
        }
    }


    /**
     * Finds flow charts whose deadline or deadline-window column (passed as column) is set and
     * already in the past, and whose deadline status is below a threshold. Each result carries the
     * key, the name and the deadline column, even when the window column is the one checked.
     */
    public Set getFlowChartElementsForFlowchartsWithExpiredValue(
        Connection con, Column column) throws SQLException, EngineException
    {
        Set retVal=new HashSet();
        PreparedStatement ps = con.prepareStatement(makeSelectPKNameDeadlineFromFCTable(column));
        // the deadline status threshold depends on which column is checked
        ps.setInt(1, column.toString().equalsIgnoreCase(tv.FLOW_CHART_TABLE_DEADLINE.toString())?2:1);
        // The current time is the cut-off; only values strictly earlier than now count as expired.
        ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
        ResultSet rs  = ps.executeQuery();
        while(rs.next()){
                retVal.add(new FlowChartElementForDeadlineCheck(rs.getLong(1), rs.getString(2), rs.getTimestamp(3)));}
        return retVal;
    }


    /**
     * Placeholders are the status threshold first, then the cut-off time, matching the binding
     * order in the method above.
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
        // Only the first matching row is used. Nothing happens when the flow chart has no deadline
        // expression, because the select requires one.
        ps.setString(1, flowChartName);
        ResultSet rs  = ps.executeQuery();
        if(rs.next())
        {
            String deadlineEx=rs.getString(1);
            String deadlineWindowEx=rs.getString(2);
            EngineHelper engineHelper = Factory.makeInstance().makeEngineHelper();
            // The engine helper computes the new deadline from the stored expression. The window,
            // when one is stored, is then applied on top of the new deadline, so it is measured
            // from the deadline.
            Date newDeadline=engineHelper.applyTimeExpression(deadlineEx, null, null);
            Timestamp newDeadlineWindow=null;
            // A NULL window expression leaves newDeadlineWindow null, which
            // setPossibleNullTimestamp writes as SQL NULL.
            if(deadlineWindowEx!=null)
            {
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

              // Status goes back to 0, so getFlowChartElementsForFlowchartsWithExpiredValue can
              // report the new deadline once it expires in turn.
              ps1.setInt(1, 0);
              ps1.setTimestamp(2, new Timestamp(newDeadline.getTime()));
              DatabaseUtils.setPossibleNullTimestamp(dbInfo, ps1, 3, newDeadlineWindow);
              ps1.setString(4, flowChartName);
              ps1.executeUpdate();
        }
    }


    /**
     * Reads the deadline expression and the window expression for one flow chart name, skipping
     * rows without a deadline expression.
     */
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


    /**
     * Moves a flow chart's deadline status and returns the number of rows changed. The "<> ?"
     * guard makes repeated calls harmless: moving status 0 to 1 returns 1, and a second call with
     * 1 returns 0, so a caller can act only on the transition.
     */
    public int updateDeadlineStatus(Connection con, long pk, int newStatus) throws SQLException
    {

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


    /**
     * Inserts an error-handling flow for a failed flow chart. After the queued statements run, the
     * original flow chart's cache entry is removed under its group-qualified name, so the next
     * read loads the state just written.
     */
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
        removeFromCache(((FlowChartImpl) originalFlowChart).getNameWithGroup(),
            log);
        return count;
    }


    /**
     * Row cap for the removal scans in this class. The loops check it after adding, so each
     * returns at most MAX_ROWS + 1 rows.
     */
    protected static final int MAX_ROWS = 500;

    protected static final int DEFAULT_FETCH_COUNT = 20;


    /**
     * Shared read-only empty set, returned by addPrincipalNameToConfirmationList when no
     * confirmation was added.
     */
    protected static final Set UNMODIFIABLE_EMPTY_SET = Collections.unmodifiableSet(new HashSet());


    protected String identitySQL = null;

    /**
     * Marker checked by getDatabaseInfo. While it holds "branch", each loaded flow chart's actions
     * are scanned; once a business process trigger is found it becomes "unbranch", and later loads
     * skip the scan.
     */
    private String sd1 = "branch";


    /**
     * Engine context, used for configuration, loggers, the engine itself and the audit trail
     * broadcaster.
     */
    protected Master master;


    private SqlFlowChartRetriever sqlFlowChartRetriever;

    /**
     * Deleter that queues removal statements into a DatabaseScript; exposed to subclasses and
     * through getSqlFlowChartDeleter.
     */
    protected SqlFlowChartDeleter sqlFlowChartDeleter;

    /**
     * Strategy that picks ready rows to run; the constructor hands it this store through setStore.
     */
    private JobSelectionStrategy jobSelectionStrategy;


  /**
   * Inserter that queues inserts of flow charts, templates, ready rows and flow contexts into a
   * DatabaseScript.
   */
  private SqlFlowChartInserter  sqlFlowChartInserter;

    private SqlFlowChartModify sqlModify;

    /**
     * Messaging store pairing the publisher and message admin stores created in the constructor.
     */
    private MessagingStore message;

    /**
     * Key generator behind getNextPk and getAlwaysIncreasingPk; disposePkGenerator interrupts it.
     */
    private ThreadedPkGen pkGen;

    /**
     * Signal handler behind getFileContents and findRaisedSignals; disposeSignalHandler interrupts
     * it.
     */
    private SignalHandlerThread signalHandler;

    /**
     * Database description used to map SQL types when binding NULLs, so each dialect gets a type
     * it accepts.
     */
    private final DatabaseInfo dbInfo;


    // List of tables that we manage
    protected final TableValidator tv;


    /**
     * Cluster store built over this store and its table validator.
     */
    private final SqlClusterStore clusterStore;

    private final ConnectionPool connectionPool;


    /**
     * Signal facility; doTimeout raises timeout signals through it.
     */
    public final Signal signal;


    /**
     * Cache or direct-database adapter chosen in the constructor. It is assigned last there, so
     * collaborators built earlier in the constructor must not use it while being constructed.
     */
    private StoreAdapter storeAdapter;


    /**
     * Determines whether exactly one ready entry refers to an action whose
     * name begins with the given error action preface.
     * @param errorActionPreface is the prefix of the error action names
     * @param flowChartPk is the primary key of the flow chart
     * @return boolean - true if the count is one or could not be read,
     * false otherwise
     * @throws SQLException if some problem occurs with data access
     */
    public boolean isLastErrorEntryInReady(Connection con,
        String errorActionPreface,
        long flowChartPk)
        throws SQLException {
        // TODO: THIS METHOD POLLS THE ACTION TABLE, INSTEAD OF JUST STORING THE TYPE
        // IN THE READY TABLE

        PreparedStatement ps = con.prepareStatement("SELECT COUNT(" + ((Table) tv.READY_TABLE).pk.fqColumnName() + ") FROM " + tv.READY_TABLE + "," + tv.ACTION_TABLE +
            " WHERE " + tv.ACTION_TABLE_NAME.fqColumnName() + " LIKE ?" +
            " AND " + tv.ACTION_TABLE_PK.fqColumnName() + "=" + tv.READY_TABLE.action.fqColumnName() + getReadOnlyText());
        // The prefix becomes a LIKE pattern by appending %, so any % or _ inside the prefix also
        // acts as a wildcard. The count covers every ready row joined to an action whose name
        // matches.
        ps.setString(1,
            errorActionPreface + "%");
        ResultSet rs = ps.executeQuery();
        // COUNT yields one row, so the answer is true exactly when the count is 1. The final
        // return true is reached only if no row comes back.
        if (rs.next()) {
            return rs.getInt(1) == 1;
        }
        return true;
    }


    /**
     * Removes the error handler line from the ready table
     * @param flowChartPk is the primary key from the flow chart table
     * @param readyPk is the ready primary key to remove
     * @param seal is the seal of the flow chart inside which this is occurring
     * @param flowContextPk is needed for deleting the context associated with this ready instance
     * @throws SQLException if some problem occurs with data access
     * @throws EngineException if the deleter fails
     */
    public void removeErrorHandler(Connection con, long flowChartPk, long readyPk, long seal,
        long flowContextPk, Logger log)
        throws SQLException, EngineException {
        // The deleter queues the removal, which is then executed in one go on this connection.
        DatabaseScript script = new DatabaseScript();
        sqlFlowChartDeleter.removeErrorHandler(con, script, flowChartPk, readyPk, seal, flowContextPk, log);
        script.execute(con);
    }


    /**
     * Adds an action entry to the ready table
     * @param flowChart is the flow chart that owns the action
     * @param flowContextPk is the context to be associated
     * @param actionPk is the action key to put into the table
     * @param superState is the superstate of the new entry
     * @param state is the substate of the new entry
     * @param resumeActionPk is the action to resume at. May be null.
     * @param resumeFlowContext is the context to resume with. May be null.
     * @return the primary key of the new ready entry
     */
    public long addActionToReadyTable(Connection con,
        FlowChart flowChart,
        long flowContextPk,
        FlowContext flowContext,
        long actionPk,
        String superState,
        String state,
        Number resumeActionPk,
        FlowContext resumeFlowContext,
        boolean source,
        Logger log)
        throws SQLException, EngineException {

        DatabaseScript script = new DatabaseScript();
        // The group-qualified name is used both as the stored flow chart name and for the runtime
        // priority lookup.
        String flowChartName = ((FlowChartImpl) flowChart).getNameWithGroup();

        // Execution time is set to now. The source flag from getSource is true only when the flow
        // chart carries its own priority, matching the choice made in findPriorityHelper.
        long pk = sqlFlowChartInserter.addActionToReadyTable(con, script, flowChart, flowChartName, flowContextPk, actionPk, superState, state, resumeActionPk, resumeFlowContext, new Date(), null,
            findPriorityHelper(flowChart, flowChartName), getSource(flowChart), log);

        script.execute(con);
        return pk;
    }


    /**
     * Adds an entry to the joining table
     */
    public void addFlowToJoiningTable(Connection con, long flowChartPk, long readyPk, long inFlowPk, long queueNum, Logger log)
        throws SQLException {
        // Each joining row gets a fresh key from the key generator; the ready key, inbound flow
        // key and queue number are stored as given.
        tv.JOINING_TABLE.insert(con, getNextPk(), readyPk, inFlowPk, queueNum);
    }


    /**
     * Removes the flow context with this key
     * @param con is the connection associated with this transaction
     * @param flowContextPk is the key to the context
     * @param log is a reference to the logger
     */
    public void removeFlowContext(Connection con, long flowContextPk, Logger log)
        throws SQLException {
        // Queues deletion of the flow context through removeFlowContextVariable; the sibling
        // method below uses removeSingleFlowContextVariable instead.
        DatabaseScript script = new DatabaseScript();
        sqlFlowChartDeleter.removeFlowContextVariable(con, script, flowContextPk, log);
        script.execute(con);
    }


    /**
     * Removes the flow context variables with this key.
     * @param con is the connection associated with this transaction
     * @param flowContextPk is the key to the context
     * @param log is a reference to the logger
     */
    public void removeFlowContextVariables(Connection con, long flowContextPk, Logger log)
        throws SQLException {
        DatabaseScript script = new DatabaseScript();
        sqlFlowChartDeleter.removeSingleFlowContextVariable(con, script, flowContextPk, log);
        script.execute(con);
    }


    /**
     * Determines whether this flow chart isn't in the flow chart table any longer,
     * which indicates that it has been deleted. The row is selected with locking.
     */
    public boolean isFlowChartDeleted(Connection con, long flowChartPk, Logger log)
        throws SQLException {
        // The dialect's locking text and update text are attached so the select can lock the flow
        // chart row for the rest of the transaction. No row means the flow chart has been deleted,
        // and true is returned.
        PreparedStatement ps = con.prepareStatement("SELECT " + tv.FLOW_CHART_TABLE_PK + " FROM " + tv.FLOW_CHART_TABLE + getLockingText() +
            " WHERE " + tv.FLOW_CHART_TABLE_PK + " = ?" + getUpdateText());
        ps.setLong(1, flowChartPk);
        ResultSet rs = ps.executeQuery();
        boolean returnValue = true;
        if (rs.next()) {
            returnValue = false;
        }

        ps.close();
        return returnValue;
    }


    /**
     * Determines whether the ready entry with the given key and seal is marked
     * as interrupted.
     */
    public boolean isFlowChartInterrupted(Connection con, long flowChartPk, long readyPk, long seal, Logger log)
        throws SQLException {
        // Both the ready key and the seal must match, so a row resealed by another engine reads as
        // not interrupted, as does a missing row.
        PreparedStatement ps = con.prepareStatement("SELECT " + tv.READY_TABLE.interrupted.fqColumnName() + " FROM " + tv.READY_TABLE + " WHERE " + ((Table) tv.READY_TABLE).pk.fqColumnName() + " = ? AND " + tv.READY_TABLE.seal.fqColumnName() + " = ?" + getUpdateText());
        ps.setLong(1, readyPk);
        ps.setLong(2, seal);

        ResultSet rs = ps.executeQuery();
        boolean returnValue = false;
        if (rs.next()) {
            returnValue = rs.getBoolean(1);
        }

        ps.close();
        return returnValue;
    }


    /**
     * Determines whether the stored seal of this flow chart differs from the
     * seal of the given flow chart, or the flow chart is no longer stored.
     */
    public boolean isFlowChartModified(Connection con, long flowChartPk, FlowChart contextFlowChart, Logger log)
        throws SQLException {
        // Returns false only when the stored row exists and its seal equals the seal of the
        // in-memory flow chart. A missing row or any other seal returns true, which lets a caller
        // detect a concurrent change.
        PreparedStatement ps = con.prepareStatement("SELECT " + tv.FLOW_CHART_TABLE_SEAL + " FROM " + tv.FLOW_CHART_TABLE + " WHERE " + tv.FLOW_CHART_TABLE_PK + " = ?" + getReadOnlyText());
        ps.setLong(1, flowChartPk);
        ResultSet rs = ps.executeQuery();
        if (rs.next() && ((FlowChartDev) contextFlowChart).getSeal() == rs.getLong(1)) {
            ps.close();
            return false;
        }
        ps.close();
        return true;
    }


    /**
     * Returns a suffix for statements that lock matching rows.
     * @return the suffix, empty by default
     */
    protected String forUpdateSuffix() {
        // Subclasses whose dialect needs a trailing lock clause override this; the default adds
        // nothing.
        return "";
    }


    /**
     * Moves a PAUSED entry in the ready table to the next action, clearing its
     * seal and instance.
     * <p>
     * @param con is the connection instance
     * @param nextActionPk is the action key to set
     * @param assigned provides the ready key, seal and expedite flag
     * @param log is the process log
     * @return boolean true if exactly one row was updated
     * @throws SQLException if some problem occurs with data access
     */
    public boolean isPaused(Connection con, long nextActionPk, Assigned assigned, Logger log)
        throws SQLException {

        // Matches the row only when its key and seal are the caller's and its state is PAUSED. The
        // action advances, the expedite flag is copied, and seal and instance are cleared, so the
        // row is released while it stays paused. false means the row was not paused or the seal
        // changed.
        PreparedStatement ps = con.prepareStatement("UPDATE " + tv.READY_TABLE + getRowLockingText() + " SET " + tv.READY_TABLE.action + " = ?, " + tv.READY_TABLE.seal + " = ?, " + tv.READY_TABLE.expedited + " = ?, " + tv.READY_TABLE.instance + " = ? WHERE " + ((Table) tv.READY_TABLE).pk + " = ? AND " + tv.READY_TABLE.seal + " = ? AND " + tv.READY_TABLE.state + " = ?");
        ps.setLong(1, nextActionPk);
        // The mapped BIGINT type lets each dialect choose the type it accepts when binding a NULL
        // key.
        ps.setNull(2, dbInfo.getMappedSqlType(Types.BIGINT));
        ps.setBoolean(3, assigned.isExpedite());
        ps.setNull(4, dbInfo.getMappedSqlType(Types.BIGINT));
        ps.setLong(5, assigned.getReadyPk());
        ps.setLong(6, assigned.getSeal());
        ps.setString(7, SubState.PAUSED.toString());
        return (ps.executeUpdate() == 1);
    }


    /**
     * Gets the flow context with this key from the store adapter
     * @return the flow context object
     */
    public FlowContextImpl makeFlowContextImpl(long flowContextPk, Master master, Connection con, FlowChartImpl fc, Logger log)
        throws SQLException {
        // Loads through the store adapter, so with a cache configured the context may come from
        // the cache rather than a fresh query.
        return storeAdapter.getFlowContext(con, flowContextPk, fc, log);
    }


    /**
     * Gets the primary key from the pkgen
     * 
     * @return long is the next pk in the database
     * @throws SQLException if some problem occurs with data access
     */
    public long getNextPk()
        throws SQLException {
        // Keys for the inserts in this class come from this generator, so callers can allocate a
        // key before queuing an insert into a script.
        return pkGen.getNextPk();
    }


    /**
     * Gets the next always increasing pk from the pkgen
     * 
     * @return long is the next pk
     * @throws SQLException if some problem occurs with data access
     */
    public long getAlwaysIncreasingPk()
        throws SQLException {
        return pkGen.getAlwaysIncreasingPk();
    }


    /**
     * Find the ready pk which corresponds to this join
     */
    public Number getReadyPkFromJoining(Connection con, long flowChartPk, long flowPk)
        throws SQLException {
        return tv.JOINING_TABLE.getReadyPkForThisJoin(con, flowChartPk, flowPk);
    }


    /**
     * Seals the joining rows for this flow
     */
    public int updateJoiningTableReadyPk(Connection con, long flowPk, Logger log)
        throws SQLException {
        // Returns the count the joining table reports for sealing the rows of that flow.
        return tv.JOINING_TABLE.sealFlowRowsForFlow(con, flowPk);
    }


    /**
     * Get the joins to this Job
     */
    public int getJoinCount(Connection con, long flowChartPk, long readyPk)
        throws SQLException {
        return tv.JOINING_TABLE.getCount(con, flowChartPk, readyPk);
    }


    /**
     * Signal the primary key generator thread to interrupt
     */
    public void disposePkGenerator() {
        pkGen.interrupt();
    }


    /**
     * Signal the signal handler thread to interrupt
     */
    public void disposeSignalHandler() {
        signalHandler.interrupt();
    }


    public void disposeStoreAdapter() {
        storeAdapter.dispose();
    }


    /**
     * Gets the names of the users subordinate to the given user or role.
     * @param con is the connection instance
     * @param userOrRolename is the name of the user or role
     * @param groupname is the group for which this lookup is occurring
     * @return Set consisting of the subordinate user names
     * @throws SQLException if some problem occurs with data access
     * @throws EngineException if the user or role given was not found
     */
    public Set getSubordinateUsernames(Connection con, String userOrRolename, String groupname)
        throws EngineException, SQLException {
        // Same lookup with no role filter.
        return getSubordinateUsernames(con, userOrRolename, null, groupname);
    }


    /**
     * Gets the names of the users subordinate to the given user or role,
     * optionally limited to subordinates with the given role. The name is
     * looked up as a user first and then as a role.
     * @param con is the connection instance
     * @param userOrRolename is the name of the user or role
     * @param filteredRoleName is the role which the subordinate should possess, or null
     * @param groupname is the group for which this lookup is occurring
     * @return Set consisting of the subordinate user names
     * @throws SQLException if some problem occurs with data access
     * @throws EngineException if the user, role or filtered role given was not found
     */
    public Set getSubordinateUsernames(Connection con, String userOrRolename, String filteredRoleName, String groupname)
        throws EngineException, SQLException {
        Set retVal = new HashSet();
        Long rolePk = null;
        boolean isRole = false;
        // The name is tried as a user first. Only when no user has it is it looked up as a role in
        // the given group, and isRole records which one matched.
        Long superFk = tv.USER_TABLE.getUserPk(con, userOrRolename);
        if (superFk == null) {
            isRole = true;
            superFk = tv.ROLE_TABLE.getRolePk(con, master, userOrRolename, groupname);
        }
        // Neither a user nor a role of that name exists.
        if (superFk == null) {
            throw new EngineException(ErrorMessages.makeUserOrRoleDoesNotExist(userOrRolename));
        }

        // A filter role that does not exist is an error rather than an empty result.
        if (filteredRoleName != null) {
            rolePk = tv.ROLE_TABLE.getRolePk(con, master, filteredRoleName, groupname);
            if (rolePk == null) {
                throw new EngineException(ErrorMessages.makeRoleDoesNotExist(filteredRoleName));
            }
        }
        // Supervisor rows are matched by the supervisor key and the isRole flag, optionally
        // restricted to subordinates holding the filter role.
        Iterator it = tv.USER_SUPERVISOR_TABLE.getSubordinateUserPks(con, superFk, isRole, rolePk).iterator();
        while (it.hasNext()) {
            // Keys are turned back into names one query at a time; the set removes duplicate
            // names.
            String subordinateName = tv.USER_TABLE.getUserNameByPk(con, (Long) it.next());
            retVal.add(subordinateName);
        }

        return retVal;
    }


    /**
     * Sets the expedite boolean to true for the given action, if it is in
     * the waiting, triggering or paused state
     * @param con is the connection instance
     * @param flowChartName is the flow chart name
     * @param actionId is the action to be expedited
     * @throws SQLException if some problem occurs with data access
     */
    public void expediteForConfirm(Connection con, String flowChartName, long actionId)
        throws SQLException {
        // Waiting or triggering rows of the action become WAITING, expedited and due now, so a
        // TRIGGERING row turns into a due WAITING row.
        PreparedStatement ps = con.prepareStatement("UPDATE " + tv.READY_TABLE + getRowLockingText() + " SET " + tv.READY_TABLE.expedited + " = ?, " + tv.READY_TABLE.executionTime + " = ?, " + tv.READY_TABLE.state + "= ? WHERE " + tv.READY_TABLE.action + "= ? AND " + "(" + tv.READY_TABLE.state + " = ? OR " + tv.READY_TABLE.state + " = ?)");
        ps.setBoolean(1, true);
        ps.setLong(2, System.currentTimeMillis());
        ps.setString(3, SubState.WAITING.toString());
        ps.setLong(4, actionId);
        ps.setString(5, SubState.WAITING.toString());
        ps.setString(6, SubState.TRIGGERING.toString());
        ps.executeUpdate();

        // Need to expedite paused steps also
        PreparedStatement expeditePaused = con.prepareStatement("UPDATE " + tv.READY_TABLE + getRowLockingText() + " SET " + tv.READY_TABLE.expedited + " = ?, " + tv.READY_TABLE.executionTime + " = ? WHERE " + tv.READY_TABLE.state + " = ? AND " + tv.READY_TABLE.action + " = ? ");
        expeditePaused.setBoolean(1, true);
        expeditePaused.setLong(2, System.currentTimeMillis());
        expeditePaused.setString(3, SubState.PAUSED.toString());
        expeditePaused.setLong(4, actionId);
        expeditePaused.executeUpdate();

    }


    /**
     * Sets the expedite boolean to true for the given process, if it is in a
     * waiting state
     * @param con is the connection instance
     * @param namespace is the namespace of the flow chart to expedite, or the directory
     * of flow charts
     * @param log for writing messages about events in the process
     * @return long is the number of affected rows
     * @throws SQLException if some problem occurs with data access
     */
    public long expedite(Connection con, String namespace, Logger log)
        throws SQLException {
        // Counts ready rows changed by the expedite updates. A name ending in / is a directory:
        // each non-failed top-level flow chart below it is expedited in turn. Any other name goes
        // straight to expediteFlowChartNormally.
        long rows_affected = 0;
        if (isDirectory(namespace)) {
            namespace = namespace + "%";
            // Names come from the ready table and exclude FAILED rows; a name appears once per
            // matching ready row.
            Iterator rs = retrieveFlowChartNamesFromNamespace(con, namespace).iterator();
            while (rs.hasNext()) {
                String name = (String) rs.next();
                // Sub flow chart names contain '$'. They are skipped here because expediting their
                // parent also expedites them.
                if (isSubFlowChart(name)) {
                    // already expedited in top level of flow chart
                    continue;
                }
                rows_affected += expediteFlowChartNormally(con, name);
            }
            return rows_affected;
        }
        return expediteFlowChartNormally(con, namespace);
    }


    /**
     * Locks the flow chart row, expedites the sub flow charts of a top-level name, then updates
     * this name's rows. The name is used with LIKE, so a pattern updates every matching flow
     * chart.
     */
    private final long expediteFlowChartNormally(Connection con, String namespace)
        throws SQLException {
        boolean wereSubFlowChartsExpedited = false;
        // alter the seal to block others
        updateFlowChartSealToBlockOthers(con, namespace);

        if (!isSubFlowChart(namespace)) {
            wereSubFlowChartsExpedited = expediteAllSubFlowCharts(con, namespace);
        }

        // Waiting and triggering rows become WAITING, expedited and due now.
        PreparedStatement ps = con.prepareStatement("UPDATE " + tv.READY_TABLE + getRowLockingText() + " SET " + tv.READY_TABLE.expedited + " = ?, " + tv.READY_TABLE.executionTime + " = ?, " + tv.READY_TABLE.state + "= ? WHERE " + "(" + tv.READY_TABLE.state + " = ? OR " + tv.READY_TABLE.state + " = ?)" + " AND " + tv.READY_TABLE.flowChartName + " LIKE ?");
        ps.setBoolean(1, true);
        ps.setLong(2, System.currentTimeMillis());
        ps.setString(3, SubState.WAITING.toString());
        ps.setString(4, SubState.WAITING.toString());
        ps.setString(5, SubState.TRIGGERING.toString());
        ps.setString(6, namespace);
        int result = ps.executeUpdate();

        // Also need to expedite paused steps
        PreparedStatement expeditePaused = con.prepareStatement("UPDATE " + tv.READY_TABLE + getRowLockingText() + " SET " + tv.READY_TABLE.expedited + " = ?, " + tv.READY_TABLE.executionTime + " = ? WHERE " + tv.READY_TABLE.state + " = ? AND " + tv.READY_TABLE.flowChartName + " LIKE ?");
        expeditePaused.setBoolean(1, true);
        expeditePaused.setLong(2, System.currentTimeMillis());
        expeditePaused.setString(3, SubState.PAUSED.toString());
        expeditePaused.setString(4, namespace);
        // Paused rows are counted too, although they stay PAUSED.
        result += expeditePaused.executeUpdate();

        // If only sub flow charts changed, 1 is reported so the caller still counts this flow
        // chart as expedited. A parent with 0 changed rows and one sub with 2 returns 1; a parent
        // with 3 returns 3 whatever its subs did.
        if (result == 0 && wereSubFlowChartsExpedited) {
            result = 1;
        }
        return result;
    }


    /**
     * Expedites all of the sub flow charts in the ready table underneath the
     * top level
     */
    private final boolean expediteAllSubFlowCharts(Connection con, String namespace)
        throws SQLException {
        // Expedites every ready name matching namespace$%, which covers nested levels such as a$b
        // and a$b$c. Each of those names contains '$', so expediteFlowChartNormally does not
        // recurse further. true means at least one row changed.
        long num_expedited = 0;
        Iterator sub_flow_iterator = retrieveAllSubFlowChartNamesInNamespaceFromReadyTable(con, namespace).iterator();
        while (sub_flow_iterator.hasNext()) {
            String sub_flow_name = (String) sub_flow_iterator.next();
            num_expedited += expediteFlowChartNormally(con, sub_flow_name);
        }
        if (num_expedited > 0) {
            return true;
        }
        return false;
    }


    /**
     * Interrupts all flowCharts in the namespace given
     * @param con is the connection instance
     * @param namespace is the namespace affected
     * @param log for writing messages about events in the process
     * @param net publishes the interrupt messages
     * @return long is the number of interrupted flow charts
     * @throws SQLException if some problem occurs with data access
     */
    public long interrupt(Connection con, String namespace, Logger log, NetworkPublisher net)
        throws SQLException, EngineException {
        // A directory name becomes a prefix pattern; the same pattern then locks and selects the
        // flow chart rows.
        if (isDirectory(namespace)) {
            namespace = namespace + "%";
        }
        // alter the seal to block others
        updateFlowChartSealToBlockOthers(con, namespace);

        // Selects all flow chart rows matching the pattern, templates included; each name is then
        // interrupted separately.
        PreparedStatement select = con.prepareStatement("SELECT " + tv.FLOW_CHART_TABLE_PK + "," + tv.FLOW_CHART_TABLE_NAME + " FROM " + tv.FLOW_CHART_TABLE + " WHERE " + tv.FLOW_CHART_TABLE_NAME + " LIKE ?");
        select.setString(1, namespace);
        ResultSet rs = select.executeQuery();
        // Every ready row of the name whose state is not WAITING is marked interrupted; WAITING
        // rows are left unmarked.
        PreparedStatement ps = con.prepareStatement("UPDATE " + tv.READY_TABLE + getRowLockingText() + " SET " + tv.READY_TABLE.interrupted + " = ? WHERE " + tv.READY_TABLE.state + " <> ? AND " + tv.READY_TABLE.flowChartName + " = ?");
        long count = 0;
        Set flowChartsToBeInterrupted = new HashSet();
        while (rs.next()) {
            ps.setBoolean(1, true);
            ps.setString(2, SubState.WAITING.toString());
            String flowChartName = rs.getString(2);
            flowChartsToBeInterrupted.add(flowChartName);
            ps.setString(3, flowChartName);
            // Only flow charts with at least one marked row are interrupted on the engines and
            // counted, so the count is of flow charts, not rows.
            if (ps.executeUpdate() > 0) {
                long pk = rs.getLong(1);
                // first attempt to interrupt the flow chart locally
                try {
                    master.getEngine().interruptLocally(pk);
                } catch (EngineException e) {
                }
                // but also, whether it took place here or not, send an interrupt
                // message to the other cogs in case it is running in one of them
                net.publishInterruptMessage(pk);
                count++;
            }
        }

        ps.close();
        // The ready key of each matched name, as READY_TABLE.getPk returns it, is collected for
        // the agents, whether or not the name had rows marked above.
        Set readyPks = new HashSet();
        Iterator iterator = flowChartsToBeInterrupted.iterator();
        while (iterator.hasNext()) {
            String flowChartName = (String) iterator.next();
            Long readyPk = tv.READY_TABLE.getPk(con, flowChartName);
            readyPks.add(readyPk);
        }

        // then interrupt the agents working on these ready entries
        AgentAdministratorImpl agentAdmin = (AgentAdministratorImpl) master.getEngine().getAgentAdministratorInternally();
        // Agents are interrupted only when an agent administrator is available.
        if (agentAdmin != null) {
            agentAdmin.interrupt(readyPks);
        }
        return count;
    }


    /**
     * Builds a clause that matches any of the given states, with one
     * placeholder per state.
     * @param stateList the states to match
     * @return the clause text
     */
    protected String buildStates(List stateList) {
        // Builds " AND (state = ? OR state = ?) AND " for two states, with one placeholder per
        // entry, and just " AND " for an empty list. Callers bind the states in list order.
        StringBuffer sb = new StringBuffer();
        sb.append(" AND ");
        if (stateList.size() > 0) {
            sb.append("(");
            Iterator it = stateList.iterator();
            while (it.hasNext()) {
                it.next();
                sb.append(tv.READY_TABLE.state.fqColumnName());
                sb.append(" = ?");
                if (it.hasNext()) sb.append(" OR ");
            }
            sb.append(") AND ");
        }
        return sb.toString();
    }


    /**
     * Gets the size of the queue of processes.
     * @param con is the connection instance
     * @param namespace is the namespace under which the search is limited
     * @param log for writing messages about events in the process
     * @return long is the number of instances matching the pattern
     * @throws SQLException if some problem occurs with data access
     */
    public long size(Connection con, String namespace, Logger log)
        throws SQLException {

        // Counts ready rows, not flow charts: a flow chart with three ready rows adds 3. Without a
        // trailing / the LIKE pattern is the name itself and acts as equality, unless the name
        // contains % or _.
        PreparedStatement ps = con.prepareStatement("SELECT COUNT(" + tv.READY_TABLE.flowChartName + ") FROM " + tv.READY_TABLE + " WHERE " + tv.READY_TABLE.flowChartName + " LIKE ?" + getReadOnlyText());
        if (isDirectory(namespace)) {
            namespace += "%";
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


    /**
     * Gets the size of the queue of processes which have a given state. Useful if you
     * want to know what is in the wait state, for example.
     * 
     * @param superState Superstate in which this process is located.
     * @param subState State which the process must be in in order to be counted.
     * @return long is the number of matching processes in the ready table
     * @throws SQLException if some problem occurs with data access
     */
    public long sizeByState(Connection conn, String namespace, SuperState superState, SubState subState, Logger log)
        throws EngineException, SQLException {
        // Counts the distinct combinations of flow chart, super state and state returned by
        // executeByStateWithNameSpace, by stepping through the rows.
        long returnValue = 0L;
        ResultSet rs = executeByStateWithNameSpace(conn, namespace, superState, subState);
        while (rs.next()) {
            returnValue++;
        }
        return returnValue;
    }


    /**
     * Gets a flow chart by its name and optionally seals the table where the flow chart is being taken from
     * 
     * @param con is the connection instance
     * @param namespace is the flow chart name
     * @param isSeal boolean is whether or not to lock the table for UPDATE
     * @param isLoadVariables The flow chart loads their variables upon being retrieved
     * @param log for writing messages about events in the process
     * @return a FlowChart that is associated with this name
     * @throws SQLException if some problem occurs with data access
     */
    public FlowChart getOneFlowChart(Connection con, String namespace, boolean isSeal, boolean isLoadVariables, Logger log)
        throws SQLException {
        // A null key tells the retriever to look the flow chart up by name; listener class loading
        // is then configured on the result.
        FlowChart fc = sqlFlowChartRetriever.retrieve(con, null, namespace, isSeal, isLoadVariables, log);
        setFlowChartListenerClasspath(fc);
        return fc;
    }


    /**
     * Gets a flow chart by its primary key and optionally seals the table where the flow chart is being taken from
     * 
     * @param con is the connection instance
     * @param flowChartPk long is the flow chart pk to be sought
     * @param isSeal boolean is whether or not to lock the table for UPDATE
     * @param isLoadVariables The flow chart loads their variables upon being retrieved
     * @param log for writing messages about events in the process
     * @return a FlowChart that is associated with this key
     * @throws SQLException if some problem occurs with data access
     */
    public FlowChart getOneFlowChart(Connection con, long flowChartPk, boolean isSeal, boolean isLoadVariables, Logger log)
        throws SQLException {
        // Same retrieval by key, with the name left null.
        FlowChart fc = sqlFlowChartRetriever.retrieve(con, new Long(flowChartPk), null, isSeal, isLoadVariables, log);
        setFlowChartListenerClasspath(fc);
        return fc;
    }


    /**
     * Finds the checkpoint associated with the given owner
     * 
     * @param con is the connection instance
     * @param obj to which the checkpoint is attached
     * @param ownerPk is the primary key of the owner
     */
    public void getCheckpt(Connection con, Object obj, long ownerPk)
        throws SQLException {
        sqlFlowChartRetriever.findCheckpt(con, obj, ownerPk);
    }


    /**
     * Caches flow chart
     * 
     * @param con is the connection instance
     * @param fc is a parsed FlowChart
     * @param log for writing messages about events in the process
     * @throws SQLException if some problem occurs with data access
     */
    public void setFlowChartToCache(Connection con, FlowChart fc, Logger log)
        throws SQLException {
        storeAdapter.putFlowChart(con, fc, log);
    }


    /**
     * Gets a flow chart from the flow chart cache.
     * 
     * @param con is the connection instance
     * @param flowChartName is the name of this flow chart
     * @param log for writing messages about events in the process
     * @return a FlowChart that is associated with this name
     * @throws SQLException if some problem occurs with data access
     */
    public FlowChart getFlowChart(Connection con, String flowChartName, Logger log)
        throws SQLException {
        return storeAdapter.getFlowChart(con, flowChartName, log);
    }


    /**
     * Gets a flow chart from the flow chart cache using the namespace from an assigned.
     * @param con Connection
     * @param assigned Assigned
     * @param log Logger
     * @throws SQLException
     * @return Cached FlowChart
     */
    public FlowChart getFlowChartToExamine(Connection con, Assigned assigned, Logger log)
        throws SQLException {
        return storeAdapter.getFlowChartToExamine(con, assigned, log);
    }

	
	/**
	 * Increments a per-owner counter variable and returns its previous value: a stored 7 returns 7
	 * and writes 8. When the owner has no such variable, one is inserted with value 1 and null is
	 * returned, so the caller can tell a first use from a later one.
	 */
	public Long updateTokenInDatabase(Connection con, long ownerPk, String varName) throws SQLException {
		Long oldToken = null;
		
		//first check if already exists in database
		PreparedStatement getVariablePk = con.prepareStatement(
			new StringBuffer("SELECT ").append(tv.VARIABLE_TABLE_USER_VARIABLE)
				.append(" FROM ").append(tv.VARIABLE_TABLE)
				.append(" WHERE ").append(tv.VARIABLE_TABLE_OWNER)
				.append(" = ? AND ").append(tv.VARIABLE_TABLE_NAME)
				.append(" = ?").toString());
		getVariablePk.setLong(1, ownerPk);
		getVariablePk.setString(2, varName);
		ResultSet pkResultSet = getVariablePk.executeQuery();
		// The variable row stores the key of its value row in the user-variable column.
		if(pkResultSet.next()) {
			long pk = pkResultSet.getLong(1);
			// Long values live in the basic type table mapped from Long.class; the token is read
			// and written there by the value row's key.
			BasicTypeTable basicTypeTable = (BasicTypeTable)tv.typeToTableMap.get(Long.class);
			//The variable already exists. Get the old value.
			PreparedStatement getOldValue = 
				con.prepareStatement(
					new StringBuffer("SELECT ").append(basicTypeTable.value)
						.append(" FROM ").append(basicTypeTable)
						.append(" WHERE ").append(basicTypeTable.pk.fqColumnName())
						.append(" = ?").toString());
			getOldValue.setLong(1, pk);
			ResultSet oldResultSet = getOldValue.executeQuery();
			// If the value row is missing, nothing is written and null is returned, the same
			// result as a first use.
			if(oldResultSet.next()) {
				oldToken = new Long(oldResultSet.getLong(1));
			
				//update to be oldToken+1
				PreparedStatement setNewValue = con.prepareStatement(
						new StringBuffer("UPDATE ").append(basicTypeTable)
							.append(getRowLockingText()).append(" SET ")
							.append(basicTypeTable.value.fqColumnName())
							.append(" = ? WHERE ").append(basicTypeTable.pk.fqColumnName())
							.append(" = ?").toString());
				setNewValue.setLong(1, oldToken.longValue()+1);
				setNewValue.setLong(2, pk);
				setNewValue.executeUpdate();
			}
		} else { //variable does not exist. Begin cache from token 1.
			// The first value is inserted through the regular variable inserter, and its script
			// runs at once on this connection.
			DatabaseScript script = new DatabaseScript();
			VariableInserter inserter = new VariableInserter(this);
			inserter.insert(con, script, ownerPk, varName, new Long(1), new ArrayList());
			script.execute(con);
		}

		return oldToken;
	}


	public void updateCache(String flowChartName, FlowChart flowChart, FlowContextImpl fcimpl, Logger log) throws SQLException{
		storeAdapter.updateCacheForCommit(flowChartName, flowChart, fcimpl, log);
	}

	
	/**
	 * Reads the owner's named variable through the variable finder and casts it to Long; a value
	 * of another type fails the cast.
	 */
	public Long getTokenFromDB(Connection con, long ownerPk, String varName) throws SQLException {
		return (Long)(new VariableFinder(this)).retrieve(con, this, ownerPk, varName, new LinkedList());
	}

	
	/**
	 * Token stored under a fixed variable name owned by the flow chart row.
	 */
	public Long getFlowChartTokenFromDB(Connection con, long flowChartPk) throws SQLException{
		return getTokenFromDB(con, flowChartPk, 
			"FLUX_FLOW_CHART_CACHE_TOKEN");
	}

	
	/**
	 * Token stored under a fixed variable name owned by the flow context row.
	 */
	public Long getFlowContextTokenFromDB(Connection con, long flowContextPk) throws SQLException{
		return getTokenFromDB(con, flowContextPk, 
			"FLUX_FLOW_CONTEXT_CACHE_TOKEN");
	}

	/**
	 * Applies the configured listener class loader flag to any non-null flow chart. When the flag
	 * is on and the chart names no listener classpath, the runtime configuration's reloadable
	 * classes directory for its name is used. A classpath set on the chart itself is left as is.
	 */
	private final void setFlowChartListenerClasspath(FlowChart fc){
		if(fc != null){
			((FlowChartImpl)fc).setListenerClassLoaderEnabled(master.getConfiguration().getListenerClassLoaderEnabled());
			if (master.getConfiguration().getListenerClassLoaderEnabled() && fc.getListenerClasspath() == null) {
				((FlowChartImpl)fc).setRuntimeListenerClasspath(
					RuntimeConfigurationNodeImpl.findReloadableClassesDirectory(
						fc.getName(), master.getConfiguration().getRuntimeConfiguration()));
			}
		}
	}

	
	public boolean updateFlowChartSeal(Number flowChartPk, Connection con, 
			String flowChartName) throws SQLException  {
		return sqlFlowChartRetriever.updateSeal(flowChartPk, con, flowChartName);
	}


	/**
	 * Completes a flow chart loaded from the database. Flow context statuses and the paused
	 * property are read first, then variables are loaded through the store adapter; the object the
	 * adapter returns replaces the argument and is what this method returns.
	 */
	public FlowChart getDatabaseInfo(Logger log, Connection con, FlowChartImpl flowChart, 
			boolean loadAllVariables, boolean forRuntime) throws SQLException {
		sqlFlowChartRetriever.buildFlowContextStatuses(con, tv, flowChart, log);
		sqlFlowChartRetriever.setFlowChartPausedProperty(con, tv, flowChart, log);
		flowChart=(FlowChartImpl)storeAdapter.
			loadFlowChartAndActionVariables(con, flowChart, log, loadAllVariables);
		// The action scan below runs only while sd1 still holds "branch".
		if(sd1.equals("branch")){
			Set actions = flowChart.getActions();
			Iterator iterator = actions.iterator();
			while(iterator.hasNext()){
				Action action = (Action)iterator.next();
				// Each business process trigger found calls bpLicenseCheck and sets sd1 to
				// "unbranch", so later calls skip the scan; the remaining actions of this flow
				// chart are still scanned.
				if(action instanceof BusinessProcessTrigger){
					bpLicenseCheck();
					sd1 = "unbranch";
				}
			}
			return flowChart;
		}
		return flowChart;
	}


	/**
	 * Unlike getDatabaseInfo, this loads variables through the retriever directly and returns the
	 * same object it was given.
	 */
	public FlowChart loadFlowChartAndActionVariables(Logger log, Connection con, FlowChartImpl flowChart) throws SQLException {
    sqlFlowChartRetriever.loadFlowChartAndActionVariables(log, con, flowChart);
    return flowChart;
  }

	
	/**
	 * Uses reflection on a checker class loaded by name. It sets the static field a to TRUE,
	 * invokes the no-argument method a on the object held in static field one, and does the same
	 * for the object in two when that is not null. Any exception in this sequence leads to the
	 * fallback branch.
	 */
	private final void bpLicenseCheck() {
		if(sd1 != null){
			try{
				Class clazz = ClassForName.forName("prisato.util.LicenseChecker");
				Field field = clazz.getDeclaredField("a");
				field.set(null, Boolean.TRUE);
				field = clazz.getDeclaredField("one");
				Object object = field.get(clazz);
				Method m = clazz.getMethod("a");
				m.invoke(object);  
				field = clazz.getDeclaredField("two");
				object = field.get(clazz);
				if(object != null){
					m = clazz.getMethod("a");
					m.invoke(object);
				}
			}catch(Exception e){
				// Fallback: prints a message to standard error through Util, asks the security
				// manager (if one is installed) for permission to exit with status 0, then calls
				// System.exit(0).
				try{
					Class util = Class.forName("prisato.Util");
					Method utilMethod = util.getMethod("printToStandartError", String.class);
					utilMethod.invoke(null,"Your Flux license has expired. Please contact help@vendor.example for an updated license key. 4503");
					Class system = Class.forName("java.lang.System");
					Object[] args = new Object[0];
					Class[] argClass = new Class[0];
					Method m = system.getMethod("getSecurityManager", argClass);
					Object manager = m.invoke(null, args);
					args = new Object[1];
					args[0] = new Integer(0);
					argClass = new Class[1];
					argClass[0] = Integer.TYPE;
					if(manager != null){
						m = manager.getClass().getMethod("checkExit",argClass);
					    // A refusal from checkExit arrives as an exception from invoke, which
					    // skips the exit call and reaches the inner catch.
					    m.invoke(manager,args);
					}
		   			m = system.getMethod("exit", argClass);
		   			m.invoke(null, args);
				}catch(Exception e1){
				    // If exiting fails, the master is disposed with argument false through
				    // reflection, and any error from that is swallowed.
				    try {
				    	Method dispose = master.getClass().getMethod("dispose", Boolean.TYPE);
				    	dispose.invoke(master, Boolean.FALSE);
				    } catch (Exception e2) {
				    }
				}
			}
		}		
	}


	/**
	 * Templates are read with the system logger, not a caller-supplied one.
	 */
	public FlowChartImpl getTemplate(Connection con, long templatePk) throws SQLException {
		return sqlFlowChartRetriever.getTemplate(con, templatePk, master.getSystemLogger());
	}

	/**
	 * Finds the earliest waiting execution time whose concurrency constraints are satisfied
	 * and the earliest timeout of a waiting or triggering action.
	 * 
	 * @return The earliest time the next action must be triggered, or null if there is none
	 */
	public Date getNextExecutionTime(Connection con) throws SQLException {
		// The dialect's deadlock priority is set first, so it applies to the locking reads that
		// follow in this transaction.
		setDeadlockPriority(con);
		Date retVal = null;
		Date nextMinTriggerDate = null;
		Date nextMinTimeoutDate = null;
		Number minimumExecutionTime = null; 
		long baseValue = -1;
		// Walks waiting execution times upward from -1. Each pass fetches the smallest time above
		// the previous one and stops at the first whose ready rows satisfy concurrency
		// constraints. With rows at 1000 (blocked) and 2000 (allowed), the first pass gets 1000
		// and fails the check, and the second gets 2000. If every time is blocked, the loop ends
		// when MIN returns null and no trigger date is set.
		while ((minimumExecutionTime = getMinimumExecutionTime(con, baseValue)) != null) {
			baseValue = minimumExecutionTime.longValue();
			if (isConcurrencyConstraintSatisfiedForAnyFlowChartWithMinExecutionTime(con, minimumExecutionTime)) {
				nextMinTriggerDate = new Date(minimumExecutionTime.longValue());
				break;
			}
		}
		// Timeouts are taken from waiting and triggering rows without any concurrency check.
		PreparedStatement timeoutps = con.prepareStatement(
			new StringBuffer("SELECT MIN(").append(tv.READY_TABLE.timeOut)
				.append(") FROM ").append(tv.READY_TABLE)
				.append(getLockingText()).append(" WHERE ")
				.append(tv.READY_TABLE.state).append(" = ? OR ")
				.append(tv.READY_TABLE.state).append(" = ?").toString());
		timeoutps.setString(1, SubState.WAITING.toString());
		timeoutps.setString(2, SubState.TRIGGERING.toString());
		ResultSet rs = timeoutps.executeQuery();
		if (rs.next()) {
			Timestamp timestamp = rs.getTimestamp(1);
			// MIN over no rows returns one row holding NULL, so the timestamp is checked for null.
			if (timestamp != null) {
				nextMinTimeoutDate = new Date(timestamp.getTime());
			}
		}
		timeoutps.close();
		// Takes the earlier of the two dates, either one alone when the other is missing, or null
		// when both are missing. A timeout at 1500 and a trigger at 2000 give 1500. Equal dates
		// give the trigger date, because before is strict.
		if (nextMinTimeoutDate == null && nextMinTriggerDate == null) {
			retVal = null;
		} else if (nextMinTimeoutDate == null && nextMinTriggerDate != null) {
			retVal = nextMinTriggerDate;
		} else if (nextMinTimeoutDate != null && nextMinTriggerDate == null) {
			retVal = nextMinTimeoutDate;
		} else if (nextMinTimeoutDate.before(nextMinTriggerDate)) { 
			retVal = nextMinTimeoutDate;
		} else {
			retVal = nextMinTriggerDate;
		}
		return retVal;
	}

	
	/**
	 * Returns the smallest execution time strictly above baseValue among WAITING rows, or null.
	 * getObject keeps the SQL NULL of an empty MIN as null, which ends the caller's loop.
	 * Execution times are epoch milliseconds.
	 */
	private final Number getMinimumExecutionTime(Connection con, long baseValue) throws SQLException {
		Number retVal = null;
		PreparedStatement ps = con.prepareStatement(
			new StringBuffer("SELECT MIN(")
				.append(tv.READY_TABLE.executionTime).append(") FROM ")
					.append(tv.READY_TABLE).append(getLockingText())
					.append(" WHERE ").append(tv.READY_TABLE.state).append(" = ? AND ")
					.append(tv.READY_TABLE.executionTime).append(" > ?").toString());
		ps.setString(1, SubState.WAITING.toString());
		ps.setLong(2, baseValue);
		ResultSet rs = ps.executeQuery();
		if (rs.next()) {
			retVal = (Number)rs.getObject(1);
		} 
		return retVal;
	}

	
	/**
	 * Checks every ready row with exactly this execution time, in any state. Returns true as soon
	 * as one namespace satisfies its concurrency constraints against the engine pool's running
	 * jobs.
	 */
	private final boolean isConcurrencyConstraintSatisfiedForAnyFlowChartWithMinExecutionTime(Connection con, Number minTime) throws SQLException {
		PreparedStatement ps1 = con.prepareStatement(
			new StringBuffer("SELECT ").append(tv.READY_TABLE.namespace)
				.append(" FROM ").append(tv.READY_TABLE).append(" WHERE ")
				.append(tv.READY_TABLE.executionTime).append(" = ?").toString());
		ps1.setLong(1, minTime.longValue());
		ResultSet rs1 = ps1.executeQuery();
		ConcurrencyConstraintChecker concurrencyConstraintChecker = new ConcurrencyConstraintChecker();
		while(rs1.next()){
			String namespace = rs1.getString(1);
			if (concurrencyConstraintChecker.concurrencyConstraintsSatisfied(con, master,
					namespace, master.getConfiguration().getRuntimeConfiguration(), 
					master.getEngine().getPool().getRunningJobs())) {
				return true;
			}
		}
		return false;
	}

		
	/**
	 * LIKE is used, so % or _ in the name act as wildcards, and the answer is true if any flow
	 * chart row matches, templates included. The finally block closes both objects on every path.
	 */
	public boolean isFlowChartExist(Connection con, String flowChartName, Logger log) throws EngineException, SQLException {
		PreparedStatement ps = con.prepareStatement(
			new StringBuffer("SELECT ").append(tv.FLOW_CHART_TABLE_PK)
				.append(" FROM ").append(tv.FLOW_CHART_TABLE)
				.append(" WHERE ").append(tv.FLOW_CHART_TABLE_NAME)
				.append(" LIKE ?").append(getReadOnlyText()).toString());
		ps.setString(1, flowChartName);
		ResultSet rs = ps.executeQuery();
		try {
			return rs.next();
		} finally {
			ps.close();
			rs.close();
		}
	}


	/**
	 * Finds an action key by action name alone, across all flow charts, returning the first row
	 * found or null. The flow chart argument is not consulted.
	 */
	public Number getActionPk(Connection con, FlowChartDev originalFlowChart, String actionName, Logger log) throws EngineException, SQLException {
		PreparedStatement ps = con.prepareStatement(makeSelectActionPKWhereActionName());
		ps.setString(1,actionName);
		ResultSet rs = ps.executeQuery();
		Long returnValue = null;
		if (rs.next()){
			returnValue = new Long(rs.getLong(1));
		}
		ps.close();
		return returnValue;
	}

	
	protected String makeSelectActionPKWhereActionName(){
		return new StringBuffer("SELECT ").append(tv.ACTION_TABLE_PK)
			.append(" FROM ").append(tv.ACTION_TABLE).append(" WHERE ")
			.append(tv.ACTION_TABLE_NAME).append(" = ?").append(getReadOnlyText()).toString();	
	}

			
	/**
	 * Runs caller-supplied SQL with at most one string parameter, bound only when param is not
	 * null. The statement stays open with the returned result set, so the caller owns both.
	 */
	public ResultSet makeFlowChartResultImplGET(Connection con, String sql, String param) throws SQLException{
		PreparedStatement ps = con.prepareStatement(sql);
		if(param != null){
			ps.setString(1, param);
		}
		return ps.executeQuery();
	}

	
	/**
	 * Modification is handled by the modify collaborator; canOnlyEditVariables is passed through.
	 */
	public void modify(Connection con, FlowChart modifiedFlowChart, FlowChart original, Logger log, boolean canOnlyEditVariables) throws EngineException, SQLException {
		sqlModify.modify(con, modifiedFlowChart, original, log, canOnlyEditVariables);
	}

	
	
	/**
	 * Queues one insert per owner name into the script, each with a fresh key; an empty set queues
	 * nothing. Nothing runs until the caller executes the script.
	 */
	public void insertBusinessProcessOwnerTable(DatabaseScript script, 
			long flowChartPk, Set bpowners) throws SQLException {
		String insertString = tv.BP_OWNER_TABLE.makeInsertIntoTableSql();
		for(Iterator it = bpowners.iterator();it.hasNext();){
			String bpowner = (String)it.next();
			Statement s = new Statement(getDatabaseInfo(), insertString, 1);
			script.add(s);
			s.setLong(1, getNextPk());
			s.setLong(2, flowChartPk);
			s.setString(3, bpowner);
		}
	}

	
	/**
	 * Queues one business process row holding a fresh key, the flow chart key, the template name
	 * and the creation time.
	 */
	public void insertBusinessProcessTable(DatabaseScript script, 
			long flowChartPk, String templateName, Timestamp creation) throws SQLException {
		String insertString = tv.BP_TABLE.makeInsertIntoTableSql();
		Statement s = new Statement(getDatabaseInfo(), insertString, 1);
		script.add(s);
		s.setLong(1, getNextPk());
		s.setLong(2, flowChartPk);
		s.setString(3, templateName);
		s.setTimestamp(4, creation);
	}


	/**
	 * Insert the business-process-specific database for a BusinessProcess.
	 */
	public void insertBusinessProcessData(DatabaseScript script, 
			FlowChart flowChart, long flowChartPk) throws EngineException, SQLException {
		// Only BusinessProcess instances get business process rows; for any other flow chart this
		// does nothing. The creation time is now.
		if (flowChart instanceof BusinessProcess) {
			BusinessProcess bp = (BusinessProcess)flowChart;
			insertBusinessProcessTable(script, flowChartPk, bp.getTemplateName(), 
				new Timestamp(System.currentTimeMillis()));
			insertBusinessProcessOwnerTable(script, flowChartPk, bp.getOwners());
		}
	}

	/**
	 * Update the business-process-specific database for a BusinessProcess.
	 */
	public void updateBusinessProcessData(DatabaseScript script, Connection con,
			FlowChart flowChart, long flowChartPk) throws EngineException, SQLException {
		// Brings the business process rows in line with a modified flow chart. If a business
		// process row exists, its template name is updated and its creation time kept; otherwise a
		// new row with creation time now is queued. Owners are replaced wholesale: all existing
		// owner rows are deleted and the current owner set is re-inserted.
		if (flowChart instanceof BusinessProcess) {
			BusinessProcess bp = (BusinessProcess)flowChart;
			BusinessProcessTable bpTable = tv.BP_TABLE;
			PreparedStatement getOldCreationTimestamp = con.prepareStatement(
				new StringBuffer("SELECT COUNT(*) FROM ").append(bpTable)
					.append(" WHERE ").append(bpTable.flowChartPk).append("= ?").toString());
			try {
				getOldCreationTimestamp.setLong(1, flowChartPk);
				ResultSet creationQueryResultSet = getOldCreationTimestamp.executeQuery();
				try {
					if (creationQueryResultSet.next()) {
						// The query is a COUNT(*), so a value above zero means the row already
						// exists.
						if (creationQueryResultSet.getLong(1) > 0) {
							bpTable.updateTemplateName(script, flowChartPk, bp.getTemplateName());
						} else {
							insertBusinessProcessTable(script, flowChartPk, bp.getTemplateName(), new Timestamp(System.currentTimeMillis()));
						}
					}
					// Deleting before inserting means an owner present both before and after ends
					// up once, and removed owners disappear.
					tv.BP_OWNER_TABLE.deleteByFlowChartPk(con, script, flowChartPk);
					insertBusinessProcessOwnerTable(script, flowChartPk, bp.getOwners());
				} finally {
					creationQueryResultSet.close();
				}
			} finally {
				getOldCreationTimestamp.close();
			}
		}
	}


	
	
	/**
	 * Removes the flow charts in the given namespace, together with the sub flow charts
	 * they call, and audits each removal.
	 * @param con
	 * @param namespace
	 * @param log
	 * @return the count reported by the flow chart deleter
	 * @throws EngineException
	 * @throws SQLException
	 */
	public long remove(Connection con, String namespace, Logger log) throws EngineException, SQLException{
		// getFlowChartsPkAndName returns only non-template flow charts. The map is a HashMap, so
		// removal order is not name order.
		Map pkAndName = getFlowChartsPkAndName(con,namespace,log);
		long count = 0;
		for (Iterator iterator = pkAndName.entrySet().iterator(); iterator.hasNext();) {
			java.util.Map.Entry entry = (java.util.Map.Entry) iterator.next();
			// Each flow chart gets its own script, executed at the end of its iteration.
			DatabaseScript script = new DatabaseScript();
			long flowChartPk 	= ((Long) entry.getKey()).longValue(); 
			String flowChartName         = (String) entry.getValue();
			// If this flow chart's ready row is a caller in the call stack, the callee's flow
			// chart is removed first, by recursion on its name.
			Long flowChartReadyPk = tv.READY_TABLE.getPk(con, flowChartName);
			if (flowChartReadyPk != null) {
				Long subFlowChartReadyPk = tv.CALLSTACK_TABLE.getCalleePk(con, flowChartReadyPk, log);
				if (subFlowChartReadyPk != null) {
					String subFlowChartName = tv.READY_TABLE.getFlowChartNameByPk(con, subFlowChartReadyPk);
					remove(con, subFlowChartName, log);
				}
			}
			// The removed event is built from the flow chart, variables included, loaded before
			// script.execute runs the deletes queued for this flow chart.
			FlowChartRemovedEvent event = new FlowChartRemovedEventImpl(master,master.getStore().getOneFlowChart(con, flowChartPk,false, true, log));
			// The count sums what the deleter reports for each flow chart in this map; counts from
			// recursive calls are discarded.
			count = count + sqlFlowChartDeleter.removeFlowChart(con, script, flowChartPk, log, flowChartName);
			master.getAuditTrailLogger().audit(event);
			// The audit event and the network broadcast are issued before script.execute; a
			// broadcast failure is only logged.
			broadcastNetworkAuditForFlowChartDeletion(flowChartName);
			script.execute(con);				
		}
		return count;
	}

	
	/**
	 * Removes a finished action entry from the ready table when the flow chart still has
	 * actions there; otherwise removes the whole flow chart.
	 * @param con
	 * @param flowChartName
	 * @param readyPk
	 * @param flowContextPk 
	 * @param log
	 * @param flowChartPk
	 * @param removeFlowContext 
	 * @param hasActionsInReadyTable
	 * @return 1 if only the ready table entry was removed, otherwise the count reported by the flow chart deleter
	 * @throws SQLException
	 * @throws EngineException 
	 */
	public long removeFlowContextEntryAndIfLastEntryRemoveFlowChart(Connection con, String flowChartName,
		long readyPk, long flowContextPk, Logger log, long flowChartPk, boolean removeFlowContext, boolean hasActionsInReadyTable) throws EngineException, SQLException {
		DatabaseScript script = new DatabaseScript();
		// When other rows of the flow chart remain in the ready table, only this entry (and, if
		// asked, its flow context) is removed and 1 is returned. Otherwise the whole flow chart is
		// removed.
		if (hasActionsInReadyTable) {
			sqlFlowChartDeleter.removeFinishedActionFromReadyTable(con, script, readyPk, flowContextPk, log, removeFlowContext);
			script.execute(con);
			return 1;
		}
		long count = sqlFlowChartDeleter.removeFlowChart(con, script, flowChartPk, log, flowChartName, removeFlowContext);
		script.execute(con);
		return count;
	}

	
	/**
	 * This method returns whether actions belonging to the corresponding flow chart 
	 * still remain in ready list or not.
	 * @param con
	 * @param flowChartName
	 * @return
	 * @throws SQLException 
	 */
	public boolean isActionsInReadyTableForFlowChart(Connection con, String flowChartName) throws SQLException {
		// True when at least one ready row has exactly this name; the statement is closed in
		// finally on both paths.
		PreparedStatement ps = con.prepareStatement(makeSelectPKFromReadyWhereFCName());
		ps.setString(1, flowChartName);
		ResultSet rs = ps.executeQuery();
		long count = 0;
		try {
			if (rs.next()) {
				return true;
			}
		} finally {
			ps.close();
		}
		return false;
	}

	
	/**
	 * Selects ready keys by exact flow chart name, with the dialect's read-only suffix.
	 */
	protected String makeSelectPKFromReadyWhereFCName(){
		return new StringBuffer("SELECT ").append(((Table)tv.READY_TABLE).pk)
			.append(" FROM ").append(tv.READY_TABLE).append(" WHERE ")
			.append(tv.READY_TABLE.flowChartName).append(" = ?").append(getReadOnlyText()).toString();	
	}

	
	public long removeFlowFromJoiningTable(Connection con, long readyPk, long flowPk) throws SQLException {
    return tv.JOINING_TABLE.deleteFlowForReadyPk(con, readyPk, flowPk);
	}


  /*
  * A store that uses raw sql to store and retrieve data.
  */


    public long removeFromReadyTable(Connection con, long flowChartPk, long readyPk, Logger log) throws SQLException {
        // first remove the flowcontext
        String selectSql = new StringBuffer().append("SELECT ").append(tv.READY_TABLE.flowContext).append(" FROM ")
                .append(tv.READY_TABLE).append(" WHERE ").append(((Table) tv.READY_TABLE).pk).append(" = ?")
                .append(getUpdateText()).toString();
        // Reads the flow context of the ready row with the dialect's update text, then queues
        // removal of each context's variables.
        PreparedStatement selectPs = con.prepareStatement(selectSql);
        selectPs.setLong(1, readyPk);
        ResultSet rs = selectPs.executeQuery();
        DatabaseScript script = new DatabaseScript();
        while (rs.next()) {
            sqlFlowChartDeleter.removeFlowContextVariable(con, script, rs.getLong(1), log);
        }

        // The select is closed before the script runs. The ready-row delete is then set as the
        // script's last statement, so the context removals and the delete run together in one
        // execute call, whose result is returned.
        selectPs.close();
        // then remove any from the ready table

        script.setLastStatement(tv.READY_TABLE.getDeleteStatement(readyPk));
        return script.execute(con);
    }


    public Action retrieveAction(Connection con, long flowChartPk, long actionPk, boolean forRuntime, Logger log)
        throws SQLException {

        // Only the action key is used; the flow chart key and the runtime flag are not read.
        return sqlFlowChartRetriever.retrieveAction(actionPk, con, log);
    }


    public boolean isSealStillOurs(Connection con, long readyPk, long seal, long jobId) throws SQLException {
        // A COUNT over key and seal, so true means the row still carries the caller's seal; a
        // missing row or a different seal gives false.
        String selectSql = new StringBuffer().append("SELECT COUNT(").append(((Table) tv.READY_TABLE).pk.fqColumnName())
                .append(") FROM ").append(tv.READY_TABLE).append(" WHERE ").append(((Table) tv.READY_TABLE).pk.fqColumnName())
                .append(" = ? AND ").append(tv.READY_TABLE.seal.fqColumnName()).append(" = ?").toString();
        PreparedStatement ps = con.prepareStatement(selectSql);
        ps.setLong(1, readyPk);
        ps.setLong(2, seal);
        ResultSet rs = ps.executeQuery();
        boolean returnType = false;
        if (rs.next()) {
            returnType = rs.getLong(1) > 0;
        }
        ps.close();
        return returnType;
    }


    public void unsealWithEngineStopPolicy(Connection con, long flowChartPk, boolean expedite, long seal, long readyPk,
            long nextExecutionTime, SubState state, Logger log) throws SQLException {
        // Releases a row the caller still holds: seal and instance are cleared, and state,
        // execution time and expedite flag are set, but only where the seal matches. If another
        // engine has taken the row nothing changes, and no count is returned.
        PreparedStatement readyAction = con.prepareStatement(new StringBuffer().append("UPDATE ")
                .append(tv.READY_TABLE).append(getRowLockingText()).append(" SET ").append(tv.READY_TABLE.seal)
                .append(" = ?, ").append(tv.READY_TABLE.state).append(" = ?, ").append(tv.READY_TABLE.instance)
                .append(" = ?, ").append(tv.READY_TABLE.executionTime).append(" = ?, ")
                .append(tv.READY_TABLE.expedited).append(" = ? WHERE ").append(tv.READY_TABLE.seal).append(" = ? AND ")
                .append(((Table) tv.READY_TABLE).pk).append(" = ?").toString());
        readyAction.setNull(1, dbInfo.getMappedSqlType(Types.BIGINT));
        readyAction.setString(2, state.toString());
        readyAction.setNull(3, dbInfo.getMappedSqlType(Types.BIGINT));
        readyAction.setLong(4, nextExecutionTime);
        readyAction.setBoolean(5, expedite);
        readyAction.setLong(6, seal);
        readyAction.setLong(7, readyPk);
        readyAction.executeUpdate();
    }


    public void unseal(Connection con, long readyTablePk) throws SQLException {
        // Clears the seal by key alone, whoever holds it. Unlike most updates here, it binds NULL
        // through setObject with BIGINT rather than the dialect's mapped type.
        PreparedStatement ps = con.prepareStatement(new StringBuffer().append("UPDATE ").append(tv.READY_TABLE)
                .append(getRowLockingText()).append(" SET ").append(tv.READY_TABLE.seal).append(" = ? WHERE ")
                .append(((Table) tv.READY_TABLE).pk).append(" = ?").toString());
        ps.setObject(1, null, Types.BIGINT);
        ps.setLong(2, readyTablePk);
        ps.executeUpdate();
    }


    public boolean updateReadyTable(Connection con, long nextActionPk, Assigned assigned, Logger log)
        throws SQLException {

        // Advances the row to the next action while the caller holds it; false means the key and
        // seal no longer match.
        PreparedStatement readyAction = con.prepareStatement(new StringBuffer().append("UPDATE ")
                .append(tv.READY_TABLE).append(getRowLockingText()).append(" SET ").append(tv.READY_TABLE.action)
                .append(" = ?, ").append(tv.READY_TABLE.expedited).append(" = ? WHERE ").append(((Table) tv.READY_TABLE).pk)
                .append(" = ? AND ").append(tv.READY_TABLE.seal).append(" = ?").toString());

        readyAction.setLong(1, nextActionPk);
        readyAction.setBoolean(2, assigned.isExpedite());
        readyAction.setLong(3, assigned.getReadyPk());
        readyAction.setLong(4, assigned.getSeal());

        return readyAction.executeUpdate() == 1;
    }


    public void updateHeartbeat(Connection con, long readyPk, long seal, long time) throws SQLException {

        // Stamps the heartbeat only while the seal matches. A heartbeat at or after the
        // lastGoodTime used by checkOtherInstancesHeartbeatsAndFailOver keeps the row out of that
        // failover pass.
        PreparedStatement ps = con.prepareStatement(new StringBuffer().append("UPDATE ").append(tv.READY_TABLE)
                .append(getRowLockingText()).append(" SET ").append(tv.READY_TABLE.heartbeat).append(" = ? WHERE ")
                .append(((Table) tv.READY_TABLE).pk).append(" = ? AND ").append(tv.READY_TABLE.seal).append("= ?").toString());
        ps.setLong(1, time);
        ps.setLong(2, readyPk);
        ps.setLong(3, seal);
        ps.executeUpdate();

    }


    public void triggerPolicyUpdateReadyTableForTrigger(Connection con, long nextActionId, Assigned assigned,
            Date executionDate, Timestamp timeoutDate, Logger log, boolean updateTimeoutInDatabase)
        throws SQLException {

        // Parks the row at a trigger and releases it: seal and instance are cleared in the same
        // update that moves the action.
        PreparedStatement readyAction = con.prepareStatement(new StringBuffer().append("UPDATE ")
                .append(tv.READY_TABLE).append(getRowLockingText()).append(" SET ").append(tv.READY_TABLE.action)
                .append(" = ?, ").append(tv.READY_TABLE.state).append(" = ?, ").append(tv.READY_TABLE.executionTime)
                .append(" = ?, ").append(tv.READY_TABLE.seal).append(" = ?, ").append(tv.READY_TABLE.instance)
                .append(" = ?, ").append(tv.READY_TABLE.expedited).append(" = ? WHERE ").append(((Table) tv.READY_TABLE).pk)
                .append(" = ? AND ").append(tv.READY_TABLE.seal).append(" = ?").toString());

        readyAction.setLong(1, nextActionId);
        // No execution date gives state TRIGGERING with a NULL execution time, which the
        // WAITING-only minimum query in getNextExecutionTime does not consider. A date makes the
        // row WAITING and due at that epoch millisecond.
        if (executionDate == null) {
            readyAction.setString(2, SubState.TRIGGERING.toString());
            readyAction.setNull(3, dbInfo.getMappedSqlType(Types.BIGINT));
        } else {
            readyAction.setString(2, SubState.WAITING.toString());
            readyAction.setLong(3, executionDate.getTime());
        }
        readyAction.setNull(4, dbInfo.getMappedSqlType(Types.BIGINT));
        readyAction.setNull(5, dbInfo.getMappedSqlType(Types.BIGINT));
        readyAction.setBoolean(6, assigned.isExpedite());
        readyAction.setLong(7, assigned.getReadyPk());
        readyAction.setLong(8, assigned.getSeal());

        // The timeout update matches by key only, because the first update has just cleared the
        // seal and a seal condition could no longer match.
        String sql = new StringBuffer().append("UPDATE ").append(tv.READY_TABLE).append(getRowLockingText())
                .append(" SET ").append(tv.READY_TABLE.timeOut).append(" = ? WHERE ").append(((Table) tv.READY_TABLE).pk)
                .append(" = ? ").toString();

        // When the caller does not want the stored timeout replaced, the timeout is only filled in
        // where none is set, and an existing one is kept.
        if (!updateTimeoutInDatabase) {
            sql = new StringBuffer().append(sql).append("AND ").append(tv.READY_TABLE.timeOut).append(" IS NULL")
                    .toString();
        }

        // The timeout is written only if the main update hit exactly one row, so a row taken by
        // another engine is left alone.
        if (readyAction.executeUpdate() == 1) {

            PreparedStatement ps = con.prepareStatement(sql);
            ps.setTimestamp(1, timeoutDate);
            ps.setLong(2, assigned.getReadyPk());
            ps.executeUpdate();
        }

    }


    public boolean updateReadyTableToFinished(Connection con, Assigned assigned, String superState, Logger log)
        throws SQLException {

        // Marks the held row FINISHED; the superState argument is not used in the statement.
        StringBuffer sb = new StringBuffer();
        sb.append(new StringBuffer().append("UPDATE ").append(tv.READY_TABLE).append(getRowLockingText())
                .append(" SET ").toString());

        sb.append(new StringBuffer().append(tv.READY_TABLE.state).append(" = ? WHERE ").append(((Table) tv.READY_TABLE).pk)
                .append(" = ? AND ").append(tv.READY_TABLE.seal).append(" = ?").toString());

        PreparedStatement readyAction = con.prepareStatement(sb.toString());

        readyAction.setString(1, SubState.FINISHED.toString());

        readyAction.setLong(2, assigned.getReadyPk());
        readyAction.setLong(3, assigned.getSeal());

        return readyAction.executeUpdate() == 1;
    }


    public boolean updateReadyTableWithErrorSuperStateChange(Connection con, long nextActionPk, long errorResultPk,
            FlowContext nextFlowContext, Assigned assigned, AbstractSuperState superState, String errorActionName,
            String flowChartName, Logger log) throws SQLException, EngineException {

        Long errorActionPk = null;
        // The error action's key is stored only for skippable actions, so recover can later change
        // its skip flag; otherwise errorAction is written as NULL.
        Action action = assigned.getFlowChart().getAction(errorActionName);

        if (action.isSkippable()) {
            errorActionPk = getActionPk(con, flowChartName, errorActionName);
        }

        String sql = new StringBuffer().append("UPDATE ").append(tv.READY_TABLE).append(getRowLockingText())
                .append(" SET ").append(tv.READY_TABLE.action).append(" = ?, ").append(tv.READY_TABLE.flowContext)
                .append(" = ?, ").append(tv.READY_TABLE.resumeAction).append(" = ?, ")
                .append(tv.READY_TABLE.resumeFlowContext).append(" = ?, ").append(tv.READY_TABLE.superState)
                .append(" = ?, ").toString();

        sql = new StringBuffer().append(sql).append(tv.READY_TABLE.failedError).append(" = ? ").toString();
        sql = new StringBuffer().append(sql).append(",").append(tv.READY_TABLE.errorAction).append(" = ? ").toString();

        sql = new StringBuffer().append(sql).append("  WHERE ").append(((Table) tv.READY_TABLE).pk).append(" = ? AND ")
                .append(tv.READY_TABLE.seal).append(" = ?").toString();

        PreparedStatement readyAction = con.prepareStatement(sql);

        // colCount follows the placeholder order: action, flow context, resume action, resume flow
        // context, super state, failed error, error action, then key and seal in the WHERE clause.
        int colCount = 1;

        readyAction.setLong(colCount++, nextActionPk);
        readyAction.setLong(colCount++, nextFlowContext.getId());

        // The resume action may be absent and is then written as NULL; the resume flow context is
        // always bound by id.
        DatabaseUtils.setPossibleNullLong(dbInfo, readyAction, colCount++, superState.getResumeActionPk());
        readyAction.setLong(colCount++, superState.getResumeFlowContext().getId());
        readyAction.setString(colCount++, superState.getName());

        readyAction.setLong(colCount++, errorResultPk);
        DatabaseUtils.setPossibleNullLong(dbInfo, readyAction, colCount++, errorActionPk);
        readyAction.setLong(colCount++, assigned.getReadyPk());
        readyAction.setLong(colCount++, assigned.getSeal());

        return readyAction.executeUpdate() == 1;

    }


    /**
     * Finds an action key by flow chart name and action name through a join, with the dialect's
     * update text; null when not found. Unlike the public getActionPk, it is limited to one flow
     * chart.
     */
    private final Long getActionPk(Connection con, String flowChart, String action) throws SQLException {

        PreparedStatement ps = con.prepareStatement(new StringBuffer().append("SELECT ")
                .append(tv.ACTION_TABLE_PK.fqColumnName()).append(" FROM ").append(tv.ACTION_TABLE).append(",")
                .append(tv.FLOW_CHART_TABLE).append(" WHERE ").append(tv.ACTION_TABLE_FLOW_CHART.fqColumnName())
                .append(" = ").append(tv.FLOW_CHART_TABLE_PK.fqColumnName()).append(" AND ")
                .append(tv.FLOW_CHART_TABLE_NAME.fqColumnName()).append(" = ? AND ")
                .append(tv.ACTION_TABLE_NAME.fqColumnName()).append(" = ?").append(getUpdateText()).toString());
        ps.setString(1, flowChart);
        ps.setString(2, action);
        ResultSet rs = ps.executeQuery();

        if (rs.next()) {
            return new Long(rs.getLong(1));
        } else {
            return null;
        }
    }


    public boolean updateReadyTableWithSuperStateChange(Connection con, long nextActionPk,
            FlowContext nextFlowContext, Assigned assigned, AbstractSuperState superState, Logger log)
        throws SQLException {

        // Switches the held row into a super state and saves where to resume: the resume action
        // (possibly NULL) and the resume flow context come from the super state object.
        PreparedStatement readyAction = con.prepareStatement(new StringBuffer().append("UPDATE ")
                .append(tv.READY_TABLE).append(getRowLockingText()).append(" SET ").append(tv.READY_TABLE.action)
                .append(" = ?, ").append(tv.READY_TABLE.flowContext).append(" = ?, ")
                .append(tv.READY_TABLE.resumeAction).append(" = ?, ").append(tv.READY_TABLE.resumeFlowContext)
                .append(" = ?, ").append(tv.READY_TABLE.superState).append(" = ? ").append("  WHERE ")
                .append(((Table) tv.READY_TABLE).pk).append(" = ? AND ").append(tv.READY_TABLE.seal).append(" = ?").toString());

        int colCount = 1;

        readyAction.setLong(colCount++, nextActionPk);
        readyAction.setLong(colCount++, nextFlowContext.getId());

        DatabaseUtils.setPossibleNullLong(dbInfo, readyAction, colCount++, superState.getResumeActionPk());
        readyAction.setLong(colCount++, superState.getResumeFlowContext().getId());
        readyAction.setString(colCount++, superState.getName());
        readyAction.setLong(colCount++, assigned.getReadyPk());
        readyAction.setLong(colCount++, assigned.getSeal());

        return readyAction.executeUpdate() == 1;

    }


    public boolean updateReadyTableWithAgentError(Connection con, long nextActionPk, long errorResultPk,
            FlowContext nextFlowContext, long readyPk, String superState, Long resumeFlowContextId, Logger log)
        throws SQLException {

        // Copies the current action into the resume column before the next statement overwrites
        // it. Swapping the two statements would make the resume action the new action.
        PreparedStatement ps = con
            .prepareStatement(new StringBuffer().append("UPDATE ").append(tv.READY_TABLE).append(getRowLockingText())
                    .append(" SET ").append(tv.READY_TABLE.resumeAction).append(" = ").append(tv.READY_TABLE.action)
                    .append(" WHERE ").append(((Table) tv.READY_TABLE).pk).append(" = ?").toString());
        ps.setLong(1, readyPk);
        ps.executeUpdate();

        // Sets the next action, flow context, resume context, super state and error result, and
        // puts the row in WAITING; the row is matched by key alone, not by seal.
        PreparedStatement readyAction = con
            .prepareStatement(new StringBuffer().append("UPDATE ").append(tv.READY_TABLE).append(getRowLockingText())
                    .append(" SET ").append(tv.READY_TABLE.action).append(" = ?, ").append(tv.READY_TABLE.flowContext)
                    .append(" = ?, ").append(tv.READY_TABLE.resumeFlowContext).append(" = ?, ")
                    .append(tv.READY_TABLE.superState).append(" = ?, ").append(tv.READY_TABLE.state).append(" = ?, ")
                    .append(tv.READY_TABLE.failedError).append(" = ? ").append("  WHERE ").append(((Table) tv.READY_TABLE).pk)
                    .append(" = ?").toString());

        int colCount = 1;

        readyAction.setLong(colCount++, nextActionPk);
        readyAction.setLong(colCount++, nextFlowContext.getId());

        DatabaseUtils.setPossibleNullLong(dbInfo, readyAction, colCount++, resumeFlowContextId);
        readyAction.setString(colCount++, superState);
        readyAction.setString(colCount++, SubState.WAITING.toString());
        readyAction.setLong(colCount++, errorResultPk);
        readyAction.setLong(colCount++, readyPk);

        return readyAction.executeUpdate() == 1;

    }


    public boolean updateReadyTableForFailedNoCurrentAction(Connection con, long nextActionPk,
            FlowContext nextFlowContext, Assigned assigned, AbstractSuperState superState, Logger log)
        throws SQLException {

        // Moves the held row into the ERROR super state with state FAILED, recording the resume
        // point from the super state object.
        PreparedStatement readyAction = con.prepareStatement(new StringBuffer().append("UPDATE ")
                .append(tv.READY_TABLE).append(getRowLockingText()).append(" SET ").append(tv.READY_TABLE.action)
                .append(" = ?, ").append(tv.READY_TABLE.flowContext).append(" = ?, ")
                .append(tv.READY_TABLE.resumeAction).append(" = ?, ").append(tv.READY_TABLE.resumeFlowContext)
                .append(" = ?, ").append(tv.READY_TABLE.superState).append(" = ?, ").append(tv.READY_TABLE.state)
                .append(" = ? ").append("  WHERE ").append(((Table) tv.READY_TABLE).pk).append(" = ? AND ")
                .append(tv.READY_TABLE.seal).append(" = ?").toString());

        int colCount = 1;

        readyAction.setLong(colCount++, nextActionPk);
        readyAction.setLong(colCount++, nextFlowContext.getId());

        DatabaseUtils.setPossibleNullLong(dbInfo, readyAction, colCount++, superState.getResumeActionPk());
        readyAction.setLong(colCount++, superState.getResumeFlowContext().getId());
        readyAction.setString(colCount++, SuperState.ERROR.toString());
        readyAction.setString(colCount++, SubState.FAILED.toString());

        readyAction.setLong(colCount++, assigned.getReadyPk());
        readyAction.setLong(colCount++, assigned.getSeal());

        return readyAction.executeUpdate() == 1;

    }


    /**
     * The JOINING state is written as a literal in the SQL. Heartbeat 0 and NULL seal and instance
     * release the row and keep it out of heartbeat failover, whose query needs a heartbeat above
     * 0.
     */
    public boolean updateReadyTableToJoining(Connection con, Assigned assigned, Logger log) throws SQLException {
        StringBuffer sb = new StringBuffer();

        sb.append(new StringBuffer().append("UPDATE ").append(tv.READY_TABLE).append(getRowLockingText())
                .append(" SET ").append(tv.READY_TABLE.state).append(" = '").append(SubState.JOINING).append("' ")
                .toString());

        sb.append(new StringBuffer().append(", ").append(tv.READY_TABLE.heartbeat).append(" = 0, ")
                .append(tv.READY_TABLE.seal).append(" = ? ").toString());

        sb.append(new StringBuffer().append(", ").append(tv.READY_TABLE.instance).append(" = ? ").toString());

        sb.append(new StringBuffer().append(" WHERE ").append(((Table) tv.READY_TABLE).pk).append(" = ?").toString());

        String updateSql = sb.toString();

        PreparedStatement updatePs = con.prepareStatement(updateSql);

        updatePs.setNull(1, dbInfo.getMappedSqlType(Types.BIGINT));
        updatePs.setNull(2, dbInfo.getMappedSqlType(Types.BIGINT));

        updatePs.setLong(3, assigned.getReadyPk());

        return updatePs.executeUpdate() == 1;
    }


    /**
     * The substate is inlined as a literal and the error result key is recorded. As in
     * updateReadyTableToJoining, the row is released with heartbeat 0 and NULL seal and instance,
     * matched by key alone.
     */
    public boolean updateReadyTableWithError(Connection con, long readyPk, long errorResultPk, Logger log,
            SubState substate) throws SQLException {

        StringBuffer sb = new StringBuffer();

        sb.append(new StringBuffer().append("UPDATE ").append(tv.READY_TABLE).append(getRowLockingText())
                .append(" SET ").append(tv.READY_TABLE.state).append(" = '").append(substate.toString()).append("'")
                .toString());

        sb.append(new StringBuffer().append(", ").append(tv.READY_TABLE.failedError).append(" = ? ").toString());

        sb.append(new StringBuffer().append(", ").append(tv.READY_TABLE.heartbeat).append(" = 0, ")
                .append(tv.READY_TABLE.seal).append(" = ?").toString());

        sb.append(new StringBuffer().append(", ").append(tv.READY_TABLE.instance).append("= ?").toString());

        sb.append(new StringBuffer().append(" WHERE ").append(((Table) tv.READY_TABLE).pk).append(" = ?").toString());

        PreparedStatement updatePs = con.prepareStatement(sb.toString());

        updatePs.setLong(1, errorResultPk);
        updatePs.setNull(2, dbInfo.getMappedSqlType(Types.BIGINT));
        updatePs.setNull(3, dbInfo.getMappedSqlType(Types.BIGINT));

        updatePs.setLong(4, readyPk);

        return updatePs.executeUpdate() == 1;
    }


    /**
     * Rewrites the seal with its own value where it still equals seal, which both locks the row
     * and proves nobody changed it. Any count other than 1, from a missing row or a changed seal,
     * throws and aborts the caller's commit.
     */
    public void updateSealForRuntimeCommit(Connection con, long flowChartPk, String flowChartName, long seal)
        throws SQLException {

        PreparedStatement ps = con
            .prepareStatement(new StringBuffer().append("UPDATE ").append(tv.FLOW_CHART_TABLE).append(getRowLockingText())
                    .append(" SET ").append(tv.FLOW_CHART_TABLE_SEAL).append(" = ? WHERE ")
                    .append(tv.FLOW_CHART_TABLE_PK).append(" = ? AND ").append(tv.FLOW_CHART_TABLE_SEAL)
                    .append(" = ?").toString());
        ps.setLong(1, seal);
        ps.setLong(2, flowChartPk);
        ps.setLong(3, seal);

        if (ps.executeUpdate() != 1) {
            throw new SQLException(ErrorMessages.makeRuntimeSealUpdateFailed(flowChartName, flowChartPk));
        }
    }


  /**
   * Snapshot of one selected ready row's key and state, so resetReadyTable can read the whole
   * result set before issuing updates.
   */
  private static class FailOverInfo {
    public final long pk;
    public final String state;

    public FailOverInfo(long pk, String state) {
      this.pk = pk;
      this.state = state;
    }
  }


  /**
   * Points the ready row at another flow context; true when exactly one row changed.
   */
  public boolean updateFlowContextInReady(Connection con, long readyPk, long flowContextId, Logger log) throws SQLException {
    PreparedStatement updatePs = con.prepareStatement(
        new StringBuffer().append("UPDATE ").append(tv.READY_TABLE).append(getRowLockingText())
            .append(" SET ").append(tv.READY_TABLE.flowContext).append(" = ?").append(" WHERE ").append(((Table) tv.READY_TABLE).pk).append(" = ?")
            .toString());
    updatePs.setLong(1, flowContextId);
    updatePs.setLong(2, readyPk);
    return updatePs.executeUpdate() == 1;
  }



  /**
   * Decides whether the finishing job's flow context should be removed, updating the call stack
   * along the way. A callee is removed from the stack, and its caller becomes PARENTING_FINISHED
   * once it has no other callees. The context goes when the caller is no longer an unfinished
   * ready row or this callee was not primary. A job with no caller keeps its context only while it
   * is itself a caller.
   */
  public boolean updateCallStackAndReadyEntry(Connection con, long readyPk, Logger log) throws SQLException {

    boolean removeFlowContext = false;
    //look up this job in the call stack
    Long callerPk = tv.CALLSTACK_TABLE.getCallerPk(con, readyPk, log);

    if (callerPk != null) {

      //remove this entry from the call stack, remembering whether it was primary
      //if the caller has no other entries in the stack, set the caller entry in ready to PARENTING_FINISHED
      boolean isPrimary = tv.CALLSTACK_TABLE.isPrimary(con, readyPk, log);
      tv.CALLSTACK_TABLE.remove(con, readyPk, log);
      if (!tv.CALLSTACK_TABLE.isInStackAsCaller(con, callerPk, log)) {
        updateReadyTableState(con, callerPk, SubState.PARENTING_FINISHED.toString(), log);
      } else {
        //the caller still has other entries in the stack, so remove the variables of the caller's flow context
        Number flowContextPk = getFlowContextFromReady(con, callerPk, log, false);
        // This fetches the caller's own flow context, not its resume context, because the last
        // argument is false.
        removeFlowContextVariables(con, flowContextPk.longValue(), log);
      }
      //if this job has been removed already, we must get rid of our variables
      //otherwise, if this WAS primary, we wouldn't want to delete the
      //flowContext variables because the other threads need it even if they
      //were primarily started by the current thread
      if (!isJobInReadyTable(con, callerPk, log) || !isPrimary) {
        removeFlowContext = true;
      }
    } else {
      // A top-level job that still has callees in the stack keeps its context.
      if (!tv.CALLSTACK_TABLE.isInStackAsCaller(con, readyPk, log)) {
        removeFlowContext = true;
      }
    }
    return removeFlowContext;

  }


  /**
   * At startup, rows left sealed in FIRING are reset through resetReadyTable to WAITING, unsealed
   * and with heartbeat 0. getUpdateText is appended to the select.
   */
  public void initialSweep(Connection con, Logger log) throws SQLException {
    PreparedStatement ps =
        con.prepareStatement(
            new StringBuffer().append(makeHeartbeatSelect()).append(" WHERE ").append(tv.READY_TABLE.seal).append(" IS NOT NULL AND ")
                .append(tv.READY_TABLE.state).append("= ?").append(getUpdateText()).toString()
        );
    ps.setString(1, SubState.FIRING.toString());
    resetReadyTable(con, ps.executeQuery());
  }


  /**
   * Column 1 is the ready key and column 2 the state. resetReadyTable reads them by position, so
   * keep this order.
   */
  public String makeHeartbeatSelect() {
    return new StringBuffer().append("SELECT ").append(((Table) tv.READY_TABLE).pk.fqColumnName()).append(", ")
        .append(tv.READY_TABLE.state.fqColumnName()).append(" FROM ").append(tv.READY_TABLE).toString();
  }


  protected void resetReadyTable(Connection con, ResultSet rs) throws SQLException {
    List infos = new LinkedList();
    // All rows are read first, so the updates below do not run while the select's result set is
    // still being read.
    while (rs.next()) {
      infos.add(new FailOverInfo(rs.getLong(1), rs.getString(2)));
    }

    for (Iterator it = infos.iterator(); it.hasNext();) {
      PreparedStatement update =
          con.prepareStatement(
              new StringBuffer().append("UPDATE ").append(tv.READY_TABLE).append(getRowLockingText())
                  .append(" SET ").append(tv.READY_TABLE.heartbeat).append(" = ?, ")
                  .append(tv.READY_TABLE.state).append(" = ?, ").append(tv.READY_TABLE.seal).append(" = ?, ").append(tv.READY_TABLE.instance).append(" = ?")
                  .append(" WHERE ").append(((Table) tv.READY_TABLE).pk).append(" = ?")
                  .toString()
          );
      FailOverInfo info = (FailOverInfo) it.next();
      // Heartbeat 0 keeps the reset row out of the next failover pass until a new heartbeat is
      // stamped.
      update.setLong(1, 0);
      //entries that already finished stay finished
      if (info.state.equals(SubState.FINISHED.toString())) {
        update.setString(2, SubState.FINISHED.toString());
      } else {
        update.setString(2, SubState.WAITING.toString());
      }
      // Seal and instance are cleared, so any engine can pick the row up again.
      update.setNull(3, dbInfo.getMappedSqlType(Types.BIGINT));
      update.setNull(4, dbInfo.getMappedSqlType(Types.BIGINT));
      update.setLong(5, info.pk);
      update.executeUpdate();
    }
  }


  /**
   * Returns key to name for non-template flow charts matching the name rules of
   * buildQueryStringAndNameParameter. The SQL orders by name, but the HashMap does not keep that
   * order.
   */
  public Map getFlowChartsPkAndName(Connection con, String nameSpace, Logger log) throws SQLException {
    ResultSet rs = getFlowChartResultSet(con, nameSpace, new StringBuffer().append(tv.FLOW_CHART_TABLE_PK).append(", ").append(tv.FLOW_CHART_TABLE_NAME).toString());
    Map result = new HashMap();
    while (rs.next()) {
      result.put(new Long(rs.getLong(1)), rs.getString(2));
    }
    return result;
  }


  /**
   * Exact-name lookup with no template filter, so a template of that name can be returned; null
   * when absent.
   */
  public Long getFlowChartPk(Connection con, String name) throws SQLException {
    Long retVal = null;
    PreparedStatement ps = con.prepareStatement(
        new StringBuffer().append("SELECT ").append(tv.FLOW_CHART_TABLE_PK).append(" FROM ").append(tv.FLOW_CHART_TABLE).append(" WHERE ").append(tv.FLOW_CHART_TABLE_NAME).append(" = ?")
            .toString());
    ps.setString(1, name);
    ResultSet rs = ps.executeQuery();
    if (rs.next()) {
      retVal = new Long(rs.getLong(1));
    }
    return retVal;
  }


  /**
   * Subclasses page through flow charts below a namespace, starting after startingFlowChartName,
   * in their dialect's paging syntax.
   */
  public abstract Iterator getNextNFlowChartsByNamespace(Connection con, String namespace, String startingFlowChartName) throws SQLException;


  /**
   * Subclasses page through users, starting after startingUsername.
   */
  public abstract Iterator getNextNUsers(Connection con, String startingUsername) throws SQLException;


  // ----- Repository databases stuff -----------------------------------------


  public RepositoryIterator getRepositoryIterator(Connection con, String flowChartName, Set elementTypes) throws SQLException {
    // The iterator pulls pages through the retrieval strategy, which calls back into this store.
    return new RepositoryIteratorImpl(master, new RepositoryRetrievalStrategy(this, flowChartName, elementTypes));
  }



  /**
   * Returns up to one page of repository keys. Placeholders are bound in SQL order: one per
   * element type, then the namespace parameter, then lastPk unless it is -1.
   */
  public Iterator getNextNRepositories(Connection con, String namespace, Set elementTypes, long lastPk) throws SQLException {
    String[] base = buildQueryStringAndNameParameterForRepository(namespace, tv.REPOSITORY_TABLE.pk.toString(), elementTypes);
    String sql = getNextNSql(base[0], lastPk, tv.REPOSITORY_TABLE.pk.toString());
    PreparedStatement ps = con.prepareStatement(sql);
    int i = 1;
    if (elementTypes != null) {
      for (final Iterator iterator = elementTypes.iterator(); iterator.hasNext();) {
        RepositoryElementType elementType =
            (RepositoryElementType) iterator.next();
        ps.setInt(i, Util.convertRepositoryElementTypeToInt(elementType));
        i++;
      }
    }
    // base[1] is the namespace, with % appended for a directory, as built by buildNameParameter.
    ps.setString(i++, base[1]);
    if (lastPk != -1)
      ps.setLong(i, lastPk);
    final ResultSet rs = ps.executeQuery();
    final List list = new LinkedList();
    while (rs.next()) {
      list.add(new Long(rs.getLong(1)));
    }
    ps.close();
    return list.iterator();

  }


  /**
   * Deletes repository rows by the same name rules: "reports/" deletes every element below it, a
   * name with wildcards deletes all matches, and any other name deletes that element. The count of
   * deleted rows is returned.
   */
  public long removeFlowChartFromRepository(final Connection con, final String namespace, final Logger log) throws SQLException {
    String searchStr;
    searchStr = namespace;
    String sql = new StringBuffer().append("DELETE FROM ").append(tv.REPOSITORY_TABLE).append(getRowLockingText()).append(" WHERE ").append(tv.REPOSITORY_TABLE.namespace)
        .toString();
    String[] base = buildNameParameter(namespace, sql, searchStr);
    PreparedStatement ps = con.prepareStatement(base[0]);
    ps.setString(1, base[1]);
    return ps.executeUpdate();
  }


  /**
   * Copies repository flow charts: it reads them through a repository iterator obtained with
   * security checks, renames each in memory, and puts it back through the repository
   * administrator.
   */
  public long copyFlowChartInRepository(final Connection con, final String originalSourceNamespace, final String originalDestinationNamespace,
                                        final Logger log) throws SQLException, EngineException, RemoteException {
    /**
     * iterate through the list of namespaces to be copied
     */
    final GetRepositoryIterator getRepositoryIteratorImpl = new GetRepositoryIterator(master, originalSourceNamespace, null);
    getRepositoryIteratorImpl.runWithSecurityChecks();
    final RepositoryIterator ri = (RepositoryIterator) getRepositoryIteratorImpl.getCommandResult();
    long count = 0;
    final Map repositoryFlowChartMap = new HashMap();
    final RepositoryAdministrator repositoryAdministrator = master.getEngine().getRepositoryAdministrator();
    /**
     * put flowcharts to copy in the map
     */
    while (ri.hasNext()) {
      final RepositoryElement sourceRepositoryFlowChart = ri.next();
      FlowChart sourceFlowChart = (FlowChart) sourceRepositoryFlowChart.get();
      final String sourceFlowChartName = sourceFlowChart.getName();
      String destinationFlowChartName = null;
      // A destination ending in / keeps the last path segment of each source name: source a/b/job
      // with destination c/ becomes c/job. Any other destination is used as the full new name for
      // every source.
      if (originalDestinationNamespace.endsWith("/")) {
        destinationFlowChartName = new StringBuffer().append(originalDestinationNamespace).append(sourceFlowChartName.substring(sourceFlowChartName.lastIndexOf("/") + 1,
                                                                                                                               sourceFlowChartName.length())).toString();
      } else {
        destinationFlowChartName = originalDestinationNamespace;
      }
      sourceFlowChart.setName(destinationFlowChartName);
      repositoryFlowChartMap.put(sourceRepositoryFlowChart, sourceFlowChart);
    }

    // The map is filled before any put, so the iterator is fully read first. HashMap order decides
    // the order of puts, and count is the number of puts.
    for (final Iterator iterator = repositoryFlowChartMap.entrySet().iterator(); iterator.hasNext();) {
      Map.Entry entry = (Map.Entry) iterator.next();
      final RepositoryElement repositoryFlowChart = (RepositoryElement) entry.getKey();
      final FlowChart flowChart = (FlowChart) entry.getValue();
      repositoryAdministrator.put(flowChart, repositoryFlowChart.getDescription(), true);
      count++;
    }
    return count;
  }


  /**
   * Renames repository elements. When neither name ends in /, a single element is renamed by exact
   * name. Otherwise each matching row gets the destination plus a suffix: with source a/ and
   * destination b/, a/x/y becomes b/x/y; with source a/job and destination b/, a/job becomes
   * b/job.
   */
  public long renameFlowChartInRepository(final Connection con, final String sourceNamespace, final String destinationNamespace, final Logger log) throws SQLException {
    String sql = null;
    final String updateSql = new StringBuffer().append("UPDATE ").append(tv.REPOSITORY_TABLE).append(getRowLockingText()).append(" SET ").append(tv.REPOSITORY_TABLE.namespace).append(" = ?, ")
        .append(tv.REPOSITORY_TABLE.last_modified).append(" = ? WHERE ").append(tv.REPOSITORY_TABLE.namespace).append(" = ?").toString();
    PreparedStatement ps = null;
    /**
     * if not a / based namespace
     */
    if (!(sourceNamespace.endsWith("/") || destinationNamespace.endsWith("/"))) {
      ps = con.prepareStatement(updateSql);
      ps.setString(1, destinationNamespace);
      ps.setTimestamp(2, new Timestamp(new Date().getTime()));
      ps.setString(3, sourceNamespace);
      return ps.executeUpdate();
    } else {
      sql = new StringBuffer().append("SELECT ").append(tv.REPOSITORY_TABLE.namespace).append(" FROM ").append(tv.REPOSITORY_TABLE).append(" WHERE ").append(tv.REPOSITORY_TABLE.namespace)
          .append(" LIKE ?").toString();


      ps = con.prepareStatement(sql);
      boolean sourceDirectory = false;
      // A directory source matches by prefix and keeps everything after the source prefix; a plain
      // source keeps only the text after its last /.
      if (sourceNamespace.endsWith("/")) {
        ps.setString(1, new StringBuffer().append(sourceNamespace).append("%").toString());
        sourceDirectory = true;
      } else
        ps.setString(1, sourceNamespace);
      final ResultSet rs = ps.executeQuery();
      final DatabaseScript ds = new DatabaseScript();
      while (rs.next()) {
        final String namespace = rs.getString(1);
        String flowChartName = null;
        if (sourceDirectory)
          flowChartName = namespace.substring(sourceNamespace.length(), namespace.length());
        else
          flowChartName = namespace.substring(namespace.lastIndexOf("/") + 1, namespace.length());
        // One update per row is queued, all run together, and their summed counts are returned.
        Statement statement = new Statement(getDatabaseInfo(), updateSql);
        statement.setString(1, new StringBuffer().append(destinationNamespace).append(flowChartName).toString());
        statement.setTimestamp(2, new Timestamp(new Date().getTime()));
        statement.setString(3, namespace);
        ds.add(statement);
      }
      ps.close();
      return (ds.executeReturnSum(con));
    }
  }


  /**
   * Defaults to true, so inserts omit the key column and let the database generate it. A subclass
   * returning false must also override getAutoIncrementPk, whose default throws.
   */
  protected boolean skipAutoIncrementColumn() {
    return true;
  }


  protected long getAutoIncrementPk(Connection con, Table table) throws SQLException {
    throw new SQLException(ErrorMessages.makeShouldNotOccurError());
  }


  /**
   * Without overwrite, an existing element causes an SQLException with no message. With overwrite,
   * an existing element is updated, and a missing one is inserted through a second call with
   * overwrite false.
   */
  public void putFlowChartInRepository(final Connection con, final String name, final String flowChartXml, final String description, final RepositoryElementType type, final Long ownerPk, final Logger log, final boolean overwrite) throws SQLException {
    final Long size = new Long(getTableValidator().REPOSITORY_TABLE.size(con, name));
    if (!overwrite) {
      if (size.longValue() != 0) {
        throw new SQLException();
      } else
        insertFlowChartIntoRepository(con, skipAutoIncrementColumn(), name, flowChartXml, description, ownerPk, type);
    } else {
      if (size > 0) {
        updateFlowChartInRepository(con, flowChartXml, description, ownerPk, type, name);
      } else {
        putFlowChartInRepository(con, name, flowChartXml, description, type, ownerPk, log, false);
      }
    }
  }



  /**
   * Replaces the content, description, owner, type and last-modified time of the element with this
   * exact name; a null owner is written as SQL NULL.
   */
  protected void updateFlowChartInRepository(Connection con, String flowChartXml, String description, Long ownerPk, RepositoryElementType type, String name) throws SQLException {
    final PreparedStatement ps = con.prepareStatement(new StringBuffer().append("UPDATE ").append(tv.REPOSITORY_TABLE).append(getRowLockingText())
                                                          .append(" SET ").append(tv.REPOSITORY_TABLE.content.toString()).append(" = ?, ")
                                                          .append(tv.REPOSITORY_TABLE.description.toString()).append(" = ?, ")
                                                          .append(tv.REPOSITORY_TABLE.owner.toString()).append(" = ?, ")
                                                          .append(tv.REPOSITORY_TABLE.last_modified.toString()).append(" = ?, ")
                                                          .append(tv.REPOSITORY_TABLE.type.toString()).append(" = ?")
                                                          .append(" WHERE ").append(tv.REPOSITORY_TABLE.namespace.toString()).append(" = ?")
                                                          .toString());
    int counter = 1;
    ps.setString(counter++, flowChartXml);
    ps.setString(counter++, description);
    if (ownerPk != null)
      ps.setLong(counter++, ownerPk.longValue());
    else {
      ps.setNull(counter++, Types.BIGINT);
    }
    ps.setTimestamp(counter++, new Timestamp(new Date().getTime()));
    ps.setInt(counter++, Util.convertRepositoryElementTypeToInt(type));
    // where condition
    ps.setString(counter++, name);
    ps.executeUpdate();
  }


  /**
   * Column order follows the table's insert SQL: optional key, name, content, description, owner,
   * creation time, last-modified time, type. Both times are now, and a null owner is bound through
   * setObject.
   */
  private final void insertFlowChartIntoRepository(final Connection con, final boolean skip, final String name, final String flowChartXml, final String description, final Long ownerPk, final RepositoryElementType type) throws SQLException {
    final PreparedStatement ps = con.prepareStatement(tv.REPOSITORY_TABLE.makeInsertIntoTableSqlCheckingForAutoIncrement(skip));
    int counter = 1;
    if (!skip) {
      ps.setLong(counter++, getAutoIncrementPk(con, tv.REPOSITORY_TABLE));
    }
    ps.setString(counter++, name);
    ps.setString(counter++, flowChartXml);
    ps.setString(counter++, description);
    ps.setObject(counter++, ownerPk, Types.BIGINT);
    ps.setTimestamp(counter++, new Timestamp(new Date().getTime()));
    ps.setTimestamp(counter++, new Timestamp(new Date().getTime()));
    ps.setInt(counter++, Util.convertRepositoryElementTypeToInt(type));
    ps.executeUpdate();
  }


  /**
   * All user columns ordered by username ascending, for subclasses to wrap in their paging SQL.
   */
  public String buildInternalSqlForGetNextNUsers() {
    return new StringBuffer().append("SELECT * FROM ").append(tv.USER_TABLE).append(" ORDER BY ").append(tv.USER_TABLE.username).append(" ASC").toString();
  }


  public abstract Iterator getNextNUsersByPattern(Connection con, String pattern, String startingUsername) throws SQLException;


  /**
   * Subclasses build the paged group query. Its second placeholder must exist only when
   * startingGroupName is non-empty, because only then is it bound.
   */
  public abstract String getNextNGroupsByPatternSql(String startingGroupName);


  /**
   * The pattern goes to placeholder 1 and the starting name to placeholder 2 when given; the keys
   * are returned from column 1.
   */
  public Iterator getNextNGroupsByPattern(Connection con, String pattern, String startingGroupName) throws SQLException {
    final PreparedStatement ps = con.prepareStatement(getNextNGroupsByPatternSql(startingGroupName));
    ps.setString(1, pattern);
    if (!StringUtil.isNullOrEmpty(startingGroupName)) {
      ps.setString(2, startingGroupName);
    }
    final ResultSet rs = ps.executeQuery();
    final List list = new LinkedList();
    while (rs.next()) {
      list.add(new Long(rs.getLong(1)));
    }
    ps.close();
    return list.iterator();
  }


  /**
   * Exact-name lookup limited to templates; null when no template has that name.
   */
  public Long getTemplatePk(Connection con, String name, Logger log) throws SQLException {
    Long retVal = null;
    PreparedStatement ps = con.prepareStatement(
        new StringBuffer().append("SELECT ").append(tv.FLOW_CHART_TABLE_PK).append(" FROM ").append(tv.FLOW_CHART_TABLE)
            .append(" WHERE ").append(tv.FLOW_CHART_TABLE_NAME).append(" = ?")
            .append(" AND ")
            .append(tv.FLOW_CHART_TABLE_IS_TEMPLATE).append(" = ?")
            .toString());
    ps.setString(1, name);
    ps.setBoolean(2, true);
    ResultSet rs = ps.executeQuery();
    if (rs.next()) {
      retVal = new Long(rs.getLong(1));
    }
    return retVal;
  }



  /**
   * Skips rows already seen, then returns up to 20 keys from column 1.
   */
  protected Iterator getNRowsFromResultSet(long startingRow, long startingPk, ResultSet rs) throws SQLException {
    advanceResultSetToLastRowSeen(startingRow, startingPk, rs);
    final List list = new LinkedList();
    for (int count = 0; rs.next() && count < 20; count++) {
      list.add(new Long(rs.getLong(1)));
    }
    return list.iterator();
  }



  /**
   * Skips rows already seen, then builds up to 20 audit identifiers. A transaction id of "no txn"
   * yields a key-only identifier; any other yields one that carries the transaction id. The
   * LinkedHashSet keeps result order.
   */
  protected Iterator getNAuditTrailRowsFromResultSet(long startingRow, long startingPk, ResultSet rs) throws SQLException {
    advanceResultSetToLastRowSeen(startingRow, startingPk, rs);
    final Set set = new LinkedHashSet();
    int count = 0;
    while (rs.next() && count < 20) {
      count++;
      long pk = rs.getLong(tv.AUDIT_TRAIL_TABLE.pk.toString());
      String transactionId =
          rs.getString(tv.AUDIT_TRAIL_TABLE.transactionId.toString());
      if (transactionId.equals("no txn"))
        set.add(new AuditTrailPkId(pk));
      else
        set.add(new AuditTrailTransactionId(transactionId, pk));
    }
    return set.iterator();
  }



  /**
   * Skips rows already seen, then returns up to 20 run history keys, read by column name.
   */
  protected Iterator getNHistoryRowsFromResultSet(long startingRow, long startingPk, ResultSet rs) throws SQLException {
    advanceResultSetToLastRowSeen(startingRow, startingPk, rs);
    final Set set = new LinkedHashSet();
    int count = 0;
    while (rs.next() && count < 20) {
      count++;
      long pk = rs.getLong(tv.RUN_HISTORY_TABLE.pk.toString());
      set.add(new Long(pk));
    }
    return set.iterator();
  }


  /**
   * Three start modes: row 0 with key -1 reads from the top; a key other than -1 reads forward to
   * the first row whose key reaches it; otherwise startingRow rows are skipped.
   */
  private final void advanceResultSetToLastRowSeen(long startingRow, long startingPk, ResultSet rs) throws SQLException {
    if (startingRow == 0 && startingPk == -1) {
      //do nothing as the result set is at the beginning
      return;
    } else if (startingPk != -1) {
      //advance until we get to the pk we will return
      long pk;
      // The row whose key first reaches startingPk is consumed here, so the caller's next read
      // starts with the row after it. The key is read from column 1.
      while (rs.next()) {
        pk = rs.getLong(1);
        if (pk >= startingPk)
          return;
      }
    } else {
      //advance result set the appropriate rows
      int count = 1;
      // rs.next runs before the count test, so the loop consumes exactly startingRow rows. With
      // startingRow 3, rows 1 to 3 are read here and the caller starts at row 4.
      while (rs.next() && count < startingRow) {
        count++;
      }
    }
  }


  /**
   * Name-based paging: rows are skipped by comparing column 2 with startingName, and up to 20 keys
   * are returned from column 1.
   */
  protected Iterator getNRowsFromResultSet(long startingRow, String startingName, ResultSet rs) throws SQLException {
    advanceResultSetToLastRowSeen(startingRow, startingName, rs);
    final List list = new LinkedList();
    for (int count = 0; rs.next() && count < 20; count++) {
      list.add(new Long(rs.getLong(1)));
    }
    return list.iterator();
  }


  private final void advanceResultSetToLastRowSeen(long startingRow, String name, ResultSet rs) throws SQLException {
    if (startingRow == 0 && StringUtil.isNullOrEmpty(name)) {
      //do nothing as the result set is at the beginning
      return;
    } else if (!StringUtil.isNullOrEmpty(name)) {
      //advance until we get to the name string we will return
      String rsName;
      while (rs.next()) {
        // String.compareTo is case-sensitive, so the result set must be ordered by the same
        // comparison for the skip to land correctly. The first row at or after the name is
        // consumed.
        rsName = rs.getString(2);
        if (rsName.compareTo(name) >= 0)
          return;
      }
    } else {
      int count = 1;
      while (rs.next() && count < startingRow) {
        count++;
      }
    }
  }


  public FlowChartIterator getFlowChartResultByName(Connection con, String namespace) throws SQLException {
    // Flow chart results are pulled in pages through a namespace retrieval strategy that calls
    // back into this store.
    return new FlowChartResultCollectionIterator(master, new NamespaceRetrievalStrategy(this, namespace));
  }




  public LogIterator scanLogs(Connection con, String namespace, Date start, Date end, Level lowestLevel,
      String loggerName, String messageFilter, String engineName, String username, String groupname)
      throws SQLException {

    // The strategy takes username and groupname before messageFilter, a different order from this
    // method's parameters.
    LogResultCollectionIterator iterator = new LogResultCollectionIterator(master, new LogRetrievalStrategy(this,
        namespace, start, end, lowestLevel, loggerName, username, groupname, messageFilter, engineName));
    return iterator;
  }


  public AuditTrailIterator scanAuditTrails(Connection con, String namespace, Date start, Date end,
      Set eventNames, String messageFilter, String username, String groupname) throws SQLException {

    // The configured iterator cache size sets both the strategy's page size and the iterator's
    // cache size.
    int fetchSize = master.getConfiguration().getIteratorCacheSize();
    AuditTrailResultCollectionIterator iterator = new AuditTrailResultCollectionIterator(master,
        new AuditTrailRetrievalStrategy(this, namespace, start, end, eventNames, username, groupname, messageFilter,
            fetchSize), fetchSize);
    return iterator;

  }


  public ActionHistoryIterator getActionHistoryIterator(Connection con, String flowChartName, Date start, Date end)
      throws SQLException {
    return new ActionHistoryIteratorImpl(master, new ActionHistoryRetrievalStrategy(this, flowChartName, start, end));
  }


  public ActionHistoryIterator getActionHistoryIterator(Connection con, String flowChartName, String actionName,
      Date start, Date end) throws SQLException {
    return new ActionHistoryIteratorImpl(master, new ActionHistoryRetrievalStrategy(this, flowChartName, actionName,
        start, end));
  }


  public FlowChartRunIterator getFlowChartRunIterator(Connection con, String flowChartName, Date start, Date end)
      throws SQLException {

    return new FlowChartRunIteratorImpl(master, new FlowChartRunRetrievalStrategy(this, flowChartName, start, end));
  }


  /**
   * By default no escape clause is added to the LIKE filters in log and audit queries; subclasses
   * may return one.
   */
  public String getInternalEscapeClause() {
    return "";
  }


  /**
   * Subclasses wrap internalSql so that at most n rows come back, in their dialect's syntax.
   */
  public abstract String makeDatabaseSpecificMaxResultsQuery(String internalSql, int n);


  /**
   * The page size defaults to 20, the same size the result-set page helpers above use.
   */
  public String getNextNSql(String internalSql, long lastPk, String columnName) {
    return getNextNSql(internalSql, lastPk, columnName, 20);
  }


  /**
   * Subclasses build the paged query. When lastPk is not -1, the last-seen key must be the final
   * placeholder, because every caller binds it last and only in that case.
   */
  public abstract String getNextNSql(String internalSql, long lastPk, String columnName, int n);


  /**
   * Returns the right clause for searching for a query string in the given column name. The returned value should use
   * a variable placeholder & it can use the LIKE clause and even the result of the getInternalEscapeClause method.
   * 
   * <code><pre>
   * sql.append(" WHERE ").append(getClobSearchString(columnName, searchString));
   * </pre></code>
   */
  public String getClobSearchString(String columnName, String searchString) {
    // Default is LIKE with a placeholder; overrides for dialects that store the column as a CLOB
    // can return other text.
    return new StringBuffer().append(columnName).append(" LIKE ?").toString();
  }


  /**
   * Sets the right kind of value in the preparedStatement to query based on the value in getClobSearchString()
   */
  public boolean setClobSearchString(PreparedStatement ps, int index, String value) throws SQLException {
    // Returning true tells callers that a placeholder was consumed, so they advance the index; an
    // override that inlines the value returns false.
    ps.setString(index, value);
    return true;
  }


  /**
   * Retrieves the next set of logs from the last PK ID specified.
   */
  public Iterator getNextNLogs(Connection con, String namespace, Date start, Date end, Level lowestLevel,
      String loggerName, String messageFilter, String engineName, String username, String groupname, long lastPk)
      throws SQLException {

    // The filter is built in the same order as the bindings below: time range, level, namespace,
    // logger, message, engine, user, group, then paging. A null filter adds neither text nor a
    // parameter.
    String sql = new StringBuffer().append("SELECT ").append(tv.LOGGING_TABLE.pk).append(" FROM ").append(
        tv.LOGGING_TABLE).append(" WHERE ").toString();

    // date conditions
    sql = new StringBuffer().append(sql).append(tv.LOGGING_TABLE.creation).append(" >= ?").append(" AND ").append(
        tv.LOGGING_TABLE.creation).append(" < ?").toString();

    /*
     * The log results are restricted to SEVERE entries, plus WARNING entries when the lowest level is WARNING.
     */

    sql = new StringBuffer().append(sql).append(" AND (").append(tv.LOGGING_TABLE.level).append(" = ?").toString();
    // A lowest level of WARNING gives (level = ? OR level = ?), bound to SEVERE and WARNING; any
    // other lowest level gives (level = ?), bound to SEVERE only.
    if (lowestLevel.equals(Level.WARNING)) {
      sql = new StringBuffer().append(sql).append(" OR ").append(tv.LOGGING_TABLE.level).append(" = ?)").toString();
    } else {
      sql = new StringBuffer().append(sql).append(")").toString();
    }

    if (namespace != null) {
      sql = new StringBuffer().append(sql).append(" AND ").append(tv.LOGGING_TABLE.namespace).append(" like ?").append(
          getInternalEscapeClause()).toString();
    }
    if (loggerName != null) {
      sql = new StringBuffer().append(sql).append(" AND ").append(tv.LOGGING_TABLE.logger).append(" = ?").toString();
    }
    if (messageFilter != null) {
      sql = new StringBuffer().append(sql).append(" AND ").append(
          getClobSearchString(tv.LOGGING_TABLE.message.toString(), messageFilter)).append(getInternalEscapeClause())
          .toString();
    }
    if (engineName != null) {
      sql = new StringBuffer().append(sql).append(" AND ").append(tv.LOGGING_TABLE.engine).append(" = ?").toString();
    }
    if (username != null) {
      sql = new StringBuffer().append(sql).append(" AND ").append(tv.LOGGING_TABLE.user).append(" = ?").toString();
    }
    if (groupname != null) {
      sql = new StringBuffer().append(sql).append(" AND ").append(tv.LOGGING_TABLE.group).append(" = ?").toString();
    }

    // The subclass's paged SQL adds the lastPk placeholder last when lastPk is not -1.
    String nextNLogsSql = getNextNSql(sql, lastPk, tv.LOGGING_TABLE.pk.toString());

    PreparedStatement ps = con.prepareStatement(nextNLogsSql);
    int i = 1;
    // Start is inclusive and end exclusive, matching >= and <.
    ps.setTimestamp(i++, new Timestamp(start.getTime()));
    ps.setTimestamp(i++, new Timestamp(end.getTime()));
    ps.setString(i++, Level.SEVERE.toString());
    if (lowestLevel.equals(flux.logging.Level.WARNING)) {
      ps.setString(i++, Level.WARNING.toString());
    }
    if (namespace != null) {
      // The namespace is bound as given, so callers supply their own % for prefix matches.
      ps.setString(i++, namespace);
    }
    if (loggerName != null) {
      ps.setString(i++, loggerName);
    }
    if (messageFilter != null) {
      if (setClobSearchString(ps, i, messageFilter)) {
        i++;
      }
    }
    if (engineName != null) {
      ps.setString(i++, engineName);
    }
    if (username != null) {
      ps.setString(i++, username);
    }
    if (groupname != null) {
      ps.setString(i++, groupname);
    }

    if (lastPk != -1) {
      ps.setLong(i++, lastPk);
    }

    ResultSet rs = ps.executeQuery();
    List rids = new LinkedList();
    while (rs.next()) {
      rids.add(new Long(rs.getLong(1)));
    }

    return rids.iterator();
  }


  public Iterator getNextNAuditTrails(Connection con, String namespace, Date start, Date end, Set eventNames,
      String messageFilter, String username, String groupname, long lastPk, int fetchSize) throws SQLException {

    // Both key and transaction id are selected, because identifiers are built from both.
    String sql = new StringBuffer().append("SELECT ").append(tv.AUDIT_TRAIL_TABLE.pk).append(",").append(
        tv.AUDIT_TRAIL_TABLE.transactionId).append(" FROM ").append(tv.AUDIT_TRAIL_TABLE).append(" WHERE ")
        .toString();

    // date conditions
    sql = new StringBuffer().append(sql).append(tv.AUDIT_TRAIL_TABLE.creation).append(" >= ?").append(" AND ").append(
        tv.AUDIT_TRAIL_TABLE.creation).append(" < ?").toString();

    if (namespace != null) {
      sql = new StringBuffer().append(sql).append(" AND ").append(tv.AUDIT_TRAIL_TABLE.namespace).append(" like ?")
          .append(getInternalEscapeClause()).toString();
    }
    if (messageFilter != null) {
      sql = new StringBuffer().append(sql).append(" AND ").append(
          getClobSearchString(tv.AUDIT_TRAIL_TABLE.message.toString(), messageFilter)).append(getInternalEscapeClause())
          .toString();
    }
    if (username != null) {
      sql = new StringBuffer().append(sql).append(" AND ").append(tv.AUDIT_TRAIL_TABLE.user).append(" = ?").toString();
    }
    if (groupname != null) {
      sql = new StringBuffer().append(sql).append(" AND ").append(tv.AUDIT_TRAIL_TABLE.group).append(" = ?").toString();
    }

    // Adds one "event = ?" per event name, joined with OR inside parentheses; an empty or null set
    // adds no clause. Because the names are OR'ed, binding them in the set's iteration order below
    // is enough.
    if (eventNames != null && eventNames.size() > 0) {
      sql = new StringBuffer().append(sql).append(" AND (").toString();
      for (int i = 0; i < eventNames.size(); i++) {
        sql = new StringBuffer().append(sql).append(tv.AUDIT_TRAIL_TABLE.event).append(" = ?").toString();
        if (i < (eventNames.size() - 1)) {
          sql = new StringBuffer().append(sql).append(" OR ").toString();
        }
      }
      sql = new StringBuffer().append(sql).append(")").toString();
    }

    // Here the page size is the caller's fetchSize rather than the default 20.
    String nextNAuditTrailsSql = getNextNSql(sql, lastPk, tv.AUDIT_TRAIL_TABLE.pk.toString(), fetchSize);

    PreparedStatement ps = con.prepareStatement(nextNAuditTrailsSql);
    int i = 1;
    ps.setTimestamp(i++, new Timestamp(start.getTime()));
    ps.setTimestamp(i++, new Timestamp(end.getTime()));
    if (namespace != null) {
      ps.setString(i++, namespace);
    }
    if (messageFilter != null) {
      if (setClobSearchString(ps, i, messageFilter)) {
        i++;
      }
    }
    if (username != null) {
      ps.setString(i++, username);
    }
    if (groupname != null) {
      ps.setString(i++, groupname);
    }

    if (eventNames != null) {
      for (Iterator it = eventNames.iterator(); it.hasNext();) {
        String name = (String) it.next();
        ps.setString(i++, name);
      }
    }

    if (lastPk != -1) {
      ps.setLong(i++, lastPk);
    }

    ResultSet rs = ps.executeQuery();
    Set rids = new LinkedHashSet();
    while (rs.next()) {
      long rid = rs.getLong(tv.AUDIT_TRAIL_TABLE.pk.toString());
      String transactionId = rs.getString(tv.AUDIT_TRAIL_TABLE.transactionId.toString());
      // "no txn" marks an entry outside any transaction, identified by its key alone.
      if (transactionId.equals("no txn")) {
        rids.add(new AuditTrailPkId(rid));
      } else {
        rids.add(new AuditTrailTransactionId(transactionId, rid));
      }

    }
    return rids.iterator();
  }


  public Iterator getNextNActionHistories(Connection con, String flowChartName, Date start, Date end, long lastPk)
      throws SQLException {

    // Selects action history rows (action_name not null) for the flow chart or any of its sub flow
    // charts that overlap the window. A row qualifies if it was entered, started or exited within
    // the window, or entered before it with an exit at or after the start or an exit of -1, which
    // the run history inserts write for a run that has not exited.
    String sql = new StringBuffer().append("SELECT ").append(tv.RUN_HISTORY_TABLE.pk).append(" FROM ").append(
        tv.RUN_HISTORY_TABLE).append(" WHERE ").append("(").append("(").append(tv.RUN_HISTORY_TABLE.enter_time).append(
        " >= ? AND ").append(tv.RUN_HISTORY_TABLE.enter_time).append(" < ? )").append(" OR ").append("(").append(
        tv.RUN_HISTORY_TABLE.start_time).append(" >= ? AND ").append(tv.RUN_HISTORY_TABLE.start_time).append(" < ? )")
        .append(" OR ").append("(").append(tv.RUN_HISTORY_TABLE.exit_time).append(" >= ? AND ").append(
            tv.RUN_HISTORY_TABLE.exit_time).append(" < ? ) ").append(" OR ").append("(").append(
            tv.RUN_HISTORY_TABLE.enter_time).append(" < ? AND (").append(tv.RUN_HISTORY_TABLE.exit_time).append(
            " >= ? OR ").append(tv.RUN_HISTORY_TABLE.exit_time).append(" = ? ))").append(") AND ").append(
            tv.RUN_HISTORY_TABLE.action_name).append(" IS NOT NULL AND (").append(tv.RUN_HISTORY_TABLE.namespace)
            .append(" = ? OR ").append(tv.RUN_HISTORY_TABLE.namespace).append(" LIKE ?)").toString();

    String finalSql = getNextNSql(sql, lastPk, tv.RUN_HISTORY_TABLE.pk.toString());

    PreparedStatement ps = con.prepareStatement(finalSql);
    int i = 1;
    // Nine time parameters follow the four window tests in order; the last three bind start, start
    // again, then -1 for the open-run test.
    ps.setLong(i++, start.getTime());
    ps.setLong(i++, end.getTime());
    ps.setLong(i++, start.getTime());
    ps.setLong(i++, end.getTime());
    ps.setLong(i++, start.getTime());
    ps.setLong(i++, end.getTime());
    ps.setLong(i++, start.getTime());
    ps.setLong(i++, start.getTime());
    ps.setLong(i++, -1);

    // The exact name matches the flow chart itself, then name$% matches its sub flow charts, whose
    // names add "$" segments.
    ps.setString(i++, flowChartName);
    // sub flow charts of the flow chart
    ps.setString(i++, new StringBuffer().append(flowChartName).append("$%").toString());

    if (lastPk != -1) {
      ps.setLong(i++, lastPk);
    }

    ResultSet rs = ps.executeQuery();
    Set rids = new LinkedHashSet();
    while (rs.next()) {
      long rid = rs.getLong(tv.RUN_HISTORY_TABLE.pk.toString());
      rids.add(new Long(rid));
    }

    return rids.iterator();
  }


  public Iterator getNextNHistories(Connection con, String flowChartName, String actionName, Date start, Date end,
      long lastPk) throws SQLException {

    // Build up the query based on what is provided to us. There are 4
    // basic possibilities
    boolean actionHistory = (actionName != null);
    // Four query shapes: bounded or not, and either action history (action_name equals the given
    // name, exact flow chart) or run history (action_name NULL, with a directory, wildcard or
    // exact name).
    boolean bounded = (start != null && end != null);
    String ns = flowChartName;

    String sql = new StringBuffer().append("SELECT ").append(tv.RUN_HISTORY_TABLE.pk).append(" FROM ").append(
        tv.RUN_HISTORY_TABLE).append(" WHERE ").toString();

    // The bounded test is the same four-way window as in getNextNActionHistories, wrapped in
    // parentheses so the AND that follows applies to all of it.
    if (bounded) {
      // only set when the retrieval is time bounded
      sql = new StringBuffer().append(sql).append("(").toString();
      sql = new StringBuffer().append(sql).append("(").append(tv.RUN_HISTORY_TABLE.enter_time).append(" >= ? AND ")
          .append(tv.RUN_HISTORY_TABLE.enter_time).append(" < ? )").toString();
      sql = new StringBuffer().append(sql).append(" OR ").toString();
      sql = new StringBuffer().append(sql).append("(").append(tv.RUN_HISTORY_TABLE.start_time).append(" >= ? AND ")
          .append(tv.RUN_HISTORY_TABLE.start_time).append(" < ? )").toString();
      sql = new StringBuffer().append(sql).append(" OR ").toString();
      sql = new StringBuffer().append(sql).append("(").append(tv.RUN_HISTORY_TABLE.exit_time).append(" >= ? AND ")
          .append(tv.RUN_HISTORY_TABLE.exit_time).append(" < ? )").toString();
      sql = new StringBuffer().append(sql).append(" OR ").toString();
      sql = new StringBuffer().append(sql).append("(").append(tv.RUN_HISTORY_TABLE.enter_time).append(
          " < ? AND (").append(tv.RUN_HISTORY_TABLE.exit_time).append(" >= ? OR ").append(tv.RUN_HISTORY_TABLE.exit_time)
          .append(" = ? ))").toString();
      sql = new StringBuffer().append(sql).append(") AND ").toString();
    }

    // Action/Run discriminator and the flowchart the retrieval is for
    if (actionHistory) {
      sql = new StringBuffer().append(sql).append(tv.RUN_HISTORY_TABLE.action_name).append(" = ? AND ").append(
          tv.RUN_HISTORY_TABLE.namespace).append(" = ? ").toString();
    } else {
      sql = new StringBuffer().append(sql).append(tv.RUN_HISTORY_TABLE.action_name).append(" IS NULL AND ").append(
          tv.RUN_HISTORY_TABLE.namespace).toString();
      // A directory becomes name% with LIKE, a wildcard name is used with LIKE as is, and anything
      // else uses =.
      if (isDirectory(ns)) {
        sql = new StringBuffer().append(sql).append(" LIKE ?").toString();
        ns = new StringBuffer().append(ns).append("%").toString();
      } else if (isWildCardQuery(ns)) {
        sql = new StringBuffer().append(sql).append(" LIKE ?").toString();
      } else {
        sql = new StringBuffer().append(sql).append(" = ?").toString();
      }
    }

    String finalSql = getNextNSql(sql, lastPk, tv.RUN_HISTORY_TABLE.pk.toString());

    PreparedStatement ps = con.prepareStatement(finalSql);
    int i = 1;

    // The same nine window parameters, bound only for a bounded query so the indexes stay aligned.
    if (bounded) {
      ps.setLong(i++, start.getTime());
      ps.setLong(i++, end.getTime());
      ps.setLong(i++, start.getTime());
      ps.setLong(i++, end.getTime());
      ps.setLong(i++, start.getTime());
      ps.setLong(i++, end.getTime());
      ps.setLong(i++, start.getTime());
      ps.setLong(i++, start.getTime());
      ps.setLong(i++, -1);
    }

    if (actionHistory) {
      ps.setString(i++, actionName);
      ps.setString(i++, flowChartName);
    } else {
      ps.setString(i++, ns);
    }

    if (lastPk != -1) {
      ps.setLong(i++, lastPk);
    }

    ResultSet rs = ps.executeQuery();
    Set rids = new LinkedHashSet();
    while (rs.next()) {
      long rid = rs.getLong(tv.RUN_HISTORY_TABLE.pk.toString());
      rids.add(new Long(rid));
    }

    return rids.iterator();
  }


  //
  // Security module
  //

  public String getUserDisplayName(String username, Connection con) throws SQLException {

    // LIKE is used, so wildcards in username match; the display name of the first matching row is
    // returned, or null.
    String sql = new StringBuffer().append("SELECT ").append(tv.USER_TABLE.displayName).append(" FROM ").append(
        tv.USER_TABLE).append(" WHERE ").append(tv.USER_TABLE.username).append(" LIKE ?").toString();

    PreparedStatement ps = con.prepareStatement(sql);
    ps.setString(1, username);
    ResultSet rs = ps.executeQuery();

    if (rs.next()) {
      return rs.getString(tv.USER_TABLE.displayName.toString());
    }

    return null;
  }


  public UserIterator getAllUsers(Connection con) throws SQLException {
    // User listings are pulled in pages through retrieval strategies that call back into this
    // store.
    return new UserResultCollectionIterator(master, new UserRetrievalStrategyForAllUsers(this));
  }


  public UserIterator getUsersByPattern(Connection con, String pattern) throws SQLException {
    return new UserResultCollectionIterator(master, new UserRetrievalStrategyForPattern(this, pattern));
  }


  public GroupIterator getGroupsByPattern(Connection con, String pattern) throws SQLException {
    return new GroupCollectionIterator(master, new GroupRetrievalStrategy(this, pattern));
  }


  //
  // Util methods
  //

  protected ResultSet getFlowChartResultSet(Connection con, String name, String selectColumn) throws SQLException {
    // Placeholder 1 is the name parameter and placeholder 2 is false, so only non-template rows
    // come back. The caller owns the open result set.
    String[] queryStringAndParam = buildQueryStringAndNameParameter(name, selectColumn);
    PreparedStatement ps = con.prepareStatement(queryStringAndParam[0]);
    ps.setString(1, queryStringAndParam[1]);
    ps.setBoolean(2, false);
    return ps.executeQuery();
  }


  /**
   * Builds a repository select filtered by element type and name. With two types and a directory
   * name it gives "SELECT col FROM repo WHERE (type = ? OR type = ?) AND namespace LIKE ? " with
   * parameter name%. A null or empty type set adds no type clause.
   */
  protected String[] buildQueryStringAndNameParameterForRepository(String name, String selectCol, Set types) {
    String ns = name;
    String sql = new StringBuffer().append("SELECT ").append(selectCol).append(" FROM ").append(tv.REPOSITORY_TABLE)
        .append(" WHERE ").toString();

    // restrict to the given element types
    if (types != null) {
      boolean paren = types.iterator().hasNext();
      if (paren) {
        sql = new StringBuffer().append(sql).append("(").toString();
      }
      for (Iterator i = types.iterator(); i.hasNext();) {
        i.next();
        sql = new StringBuffer().append(sql).append(tv.REPOSITORY_TABLE.type).append(" = ?").toString();
        if (i.hasNext()) {
          sql = new StringBuffer().append(sql).append(" OR ").toString();
        }
      }
      if (paren) {
        sql = new StringBuffer().append(sql).append(") AND").toString();
      }
    }

    // namespace condition
    sql = new StringBuffer().append(sql).append(" ").append(tv.REPOSITORY_TABLE.namespace).toString();
    return buildNameParameter(name, sql, ns);
  }


  /**
   * Returns the SQL with the name comparison appended, plus the parameter to bind: a directory
   * name gets LIKE with % added, a wildcard name LIKE as is, and any other name equality.
   */
  private final String[] buildNameParameter(String name, String sql, String ns) {
    if (isDirectory(name)) {
      sql = new StringBuffer().append(sql).append(" LIKE ? ").toString();
      ns = new StringBuffer().append(ns).append("%").toString();
    } else if (isWildCardQuery(name)) {
      sql = new StringBuffer().append(sql).append(" LIKE ? ").toString();
    } else {
      sql = new StringBuffer().append(sql).append(" = ? ").toString();
    }
    return new String[] { sql, ns };
  }


    /**
     * Builds a non-template flow chart select ordered by name. Placeholder 1 is the returned
     * search string and placeholder 2 the template flag.
     */
    protected String[] buildQueryStringAndNameParameter(String namespace, String selectionColumn) {
        String searchStr = namespace;

        String sql = new StringBuffer().append("SELECT ").append(selectionColumn).append(" FROM ").append(tv.FLOW_CHART_TABLE)
                .append(" WHERE ").append(tv.FLOW_CHART_TABLE_NAME).toString();

        if (isDirectory(namespace)) {
            sql = new StringBuffer().append(sql).append(" LIKE ? ").toString();
            searchStr = new StringBuffer().append(searchStr).append("%").toString();
        } else if (isWildCardQuery(namespace)) {
            sql = new StringBuffer().append(sql).append(" LIKE ? ").toString();
        } else {
            sql = new StringBuffer().append(sql).append(" = ?").toString();
        }

        sql = new StringBuffer().append(sql).append(" AND ").append(tv.FLOW_CHART_TABLE_IS_TEMPLATE).append(" = ?").toString();

        sql = new StringBuffer().append(sql).append(" ORDER BY ").append(tv.FLOW_CHART_TABLE_NAME).append(" ASC").toString();
        return new String[] { sql, searchStr };
    }


    /**
     * Wildcard detection is delegated to the namespace command's database wildcard test.
     */
    protected boolean isWildCardQuery(String nameSpace) {
        return NamespaceCommand.containsDatabaseWildCards(nameSpace);
    }


    public FlowChartIterator getFlowChartResultByState(Master master, Connection con,
            String namespace, SuperState superState, SubState subState) throws SQLException {
        // The result wraps the open result set from executeByStateWithNameSpace and reads it with
        // the different-thread strategy.
        return new FlowChartResultImpl(master, con, executeByStateWithNameSpace(con, namespace,
                superState, subState), new FlowChartResultImpl.DifferentThreadStrategy());
    }


    private final ResultSet executeByStateWithNameSpace(Connection con, String namespace, SuperState superState,
            SubState subState) throws SQLException {

        // Selects distinct flow chart key, name, super state and state for ready rows joined
        // through their action to the flow chart. SuperState.ANY or SubState.ANY drops that
        // filter, and the order clause is added after the filters so placeholders stay in text
        // order.
        String superStateColumn = tv.READY_TABLE.superState.fqColumnName();

        String subStateColumn = tv.READY_TABLE.state.fqColumnName();

        // get distinct flow charts with their states
        String sql = new StringBuffer().append("SELECT DISTINCT ").append(tv.ACTION_TABLE_FLOW_CHART.fqColumnName())
                .append(",").append(tv.FLOW_CHART_TABLE_NAME.fqColumnName()) // flowChartName
                .append(",").append(superStateColumn).append(",").append(subStateColumn).append(" FROM ").append(tv.ACTION_TABLE)
                .append(",").append(tv.FLOW_CHART_TABLE).append(",").append(tv.READY_TABLE)
                .append(" WHERE ").append(tv.ACTION_TABLE_FLOW_CHART.fqColumnName()).append("=")
                .append(tv.FLOW_CHART_TABLE_PK.fqColumnName())
                .append(" AND ").append(tv.FLOW_CHART_TABLE_NAME.fqColumnName()).append(" LIKE ?")
                .append(" AND ").append(tv.ACTION_TABLE_PK.fqColumnName()).append(" = ")
                .append(tv.READY_TABLE.action.fqColumnName()).toString();

        String orderClause = new StringBuffer().append(" ORDER BY ").append(superStateColumn).append(" ASC,").append(subStateColumn)
                .append(" ASC, ").append(tv.FLOW_CHART_TABLE_NAME.fqColumnName()).append(" ASC").toString();

        if (superState != SuperState.ANY) {
            sql = new StringBuffer().append(sql).append(" AND ").append(superStateColumn).append(" = ?").toString();
        }

        if (subState != SubState.ANY) {
            sql = new StringBuffer().append(sql).append(" AND ").append(subStateColumn).append(" = ?").toString();
        }

        sql = new StringBuffer().append(sql).append(orderClause).toString();

        PreparedStatement ps = con.prepareStatement(sql);

        int index = 1; // jdbc index starts at 1
        // The name is always compared with LIKE: a directory gets % appended, and any other name
        // matches itself unless it contains wildcards.
        if (isDirectory(namespace)) {
            namespace = new StringBuffer().append(namespace).append("%").toString();
        }
        ps.setString(index++, namespace);

        if (SuperState.ANY != superState) {
            ps.setString(index++, superState.toString());
        }

        if (SubState.ANY != subState) {
            ps.setString(index++, subState.toString());
        }

        return ps.executeQuery();
    }


    /**
     * Returns failed ready rows of the matching flow charts to normal running. Each row resumes at
     * its saved resume action and context, with super state NORMAL and state WAITING. Its error
     * result is deleted, and with skipOffendingAction its error action's skip flag becomes 2. The
     * error handler is removed, a recover event is broadcast and the cache entry is evicted. The
     * total counts ready rows updated.
     */
    public long recover(Master master, Connection con, String nameSpace, boolean skipOffendingAction, Logger log)
            throws SQLException, EngineException {

        String searchStr = nameSpace;

        StringBuffer sb = new StringBuffer();
        boolean isDirectory = isDirectory(nameSpace);

        // The matching flow chart rows are locked before the failed rows are read.
        if (isDirectory) {
            updateFlowChartSealToBlockOthers(con, new StringBuffer().append(nameSpace).append('%').toString());
        } else {
            updateFlowChartSealToBlockOthers(con, nameSpace);
        }

        sb.append(new StringBuffer().append("SELECT ").append(((Table) tv.READY_TABLE).pk.fqColumnName()).append(", ")
                .append(tv.READY_TABLE.flowContext.fqColumnName()).append(", ")
                .append(tv.READY_TABLE.resumeAction.fqColumnName()).append(", ")
                .append(tv.READY_TABLE.resumeFlowContext.fqColumnName()).append(", ").append(tv.READY_TABLE.failedError.fqColumnName())
                .append(", ").append(tv.READY_TABLE.seal.fqColumnName()).append(", ")
                .append(tv.FLOW_CHART_TABLE_PK.fqColumnName()).append(", ").append(tv.FLOW_CHART_TABLE_NAME.fqColumnName())
                .toString());

        sb.append(new StringBuffer(",").append(tv.READY_TABLE.errorAction.fqColumnName()).toString());

        sb.append(new StringBuffer().append(" FROM ").append(tv.READY_TABLE).append(", ").append(tv.FLOW_CHART_TABLE)
                .append(" WHERE ").append(tv.READY_TABLE.state.fqColumnName()).append(" = ? AND ")
                .append(tv.READY_TABLE.flowChartName).append(" = ").append(tv.FLOW_CHART_TABLE_NAME).append(" AND ")
                .append(tv.READY_TABLE.flowChartName.fqColumnName()).append(" ").toString());

        if (isDirectory(nameSpace)) {
            sb.append("LIKE ?");
            searchStr = new StringBuffer().append(searchStr).append("%").toString();
        } else if (isWildCardQuery(nameSpace)) {
            sb.append("LIKE ?");
        } else {
            sb.append("= ?");
        }

        PreparedStatement ps = con.prepareStatement(sb.toString());

        ps.setString(1, SubState.FAILED.toString());
        ps.setString(2, searchStr);

        ResultSet rs = ps.executeQuery();

        String updateSql = new StringBuffer().append("UPDATE ").append(tv.READY_TABLE).append(getRowLockingText()).append(" SET ")
                .append(tv.READY_TABLE.action).append(" = ?, ").append(tv.READY_TABLE.flowContext).append(" = ?, ")
                .append(tv.READY_TABLE.resumeAction).append(" = ?, ").append(tv.READY_TABLE.resumeFlowContext).append(" = ?, ")
                .append(tv.READY_TABLE.superState).append(" = '").append(SuperState.NORMAL.toString()).append("', ")
                .append(tv.READY_TABLE.state).append(" = '").append(SubState.WAITING.toString()).append("', ")
                .append(tv.READY_TABLE.failedError).append(" = NULL WHERE ").append(((Table) tv.READY_TABLE).pk).append(" = ? ").toString();
        long total = 0;

        PreparedStatement ps2 = con.prepareStatement(updateSql);

        // update the state of the failed reads.
        while (rs.next()) {
            long readyPk = rs.getLong(1);
            long flowContextPk = rs.getLong(2);
            long resumeActionPk = rs.getLong(3);
            // The resume flow context is read by column name; the other columns are read by
            // position in the select list.
            long resumeFlowContextPk = rs.getLong(tv.READY_TABLE.resumeFlowContext.toString());
            Number failedErrorPk = (Number) rs.getObject(5);
            long seal = rs.getLong(6);
            long flowChartPk = rs.getLong(7);
            String flowChartName = rs.getString(8);

            // The error result is deleted only when the row recorded one.
            if (failedErrorPk != null) {
                tv.ERROR_RESULT_TABLE.delete(con, failedErrorPk.longValue(), this);
            }

            if (skipOffendingAction) {
                Number errorActionPk = (Number) rs.getObject(9);

                // An error action key is stored only for skippable actions, and updateSkipFlag
                // changes only actions whose flag is above 0.
                if (errorActionPk != null) {
                    updateSkipFlag(con, errorActionPk.longValue(), 2);
                }
            }

            // The saved resume action and context become current, and the resume columns are
            // cleared.
            ps2.setLong(1, resumeActionPk);
            ps2.setLong(2, resumeFlowContextPk);
            ps2.setNull(3, dbInfo.getMappedSqlType(Types.BIGINT));
            ps2.setNull(4, dbInfo.getMappedSqlType(Types.BIGINT));
            ps2.setLong(5, readyPk);

            total += ps2.executeUpdate();
            // Parameters are cleared so the statement can be reused for the next row.
            ps2.clearParameters();
            removeErrorHandler(con, flowChartPk, readyPk, seal, flowContextPk, log);
            broadcastNetworkAuditForFlowChartRecover(flowChartName, flowContextPk);
            storeAdapter.removeNode(flowChartName, log);
        }

        return total;
    }


    /**
     * Sets the skip flag only on actions whose flag is above 0. addActionTableEntry writes 1 for a
     * skippable action and 0 otherwise, so recover turns 1 into 2 and leaves 0 alone. isSkippable
     * treats any non-zero flag as skippable.
     */
    public void updateSkipFlag(Connection con, long pk, int skipState) throws SQLException {
        PreparedStatement ps = con.prepareStatement(new StringBuffer().append("UPDATE ").append(tv.ACTION_TABLE)
                .append(getRowLockingText()).append(" SET ").append(tv.ACTION_TABLE_SKIP).append(" = ? WHERE ")
                .append(tv.ACTION_TABLE_PK).append(" = ? AND ").append(tv.ACTION_TABLE_SKIP).append(" > ?").toString());

        ps.setInt(1, skipState);

        ps.setLong(2, pk);

        ps.setInt(3, 0);

        ps.executeUpdate();
    }


    /**
     * Broadcasts only when a broadcaster exists and the flow chart is being listened for; the
     * event marks the flow context as deleted. Failures are logged at WARNING and never propagate.
     */
    private final void broadcastNetworkAuditForFlowChartRecover(String flowChartName, long flowContextPk) {
        try {
            AuditTrailNetworkBroadcaster atnb = (AuditTrailNetworkBroadcaster) master
                    .getAuditTrailNetworkBroadcaster();

            if (atnb != null) {
                String regularUnsecureFlowChartName = flowChartName;
                // only broadcast when someone listens for this flow chart
                if ((atnb.isFlowChartBeingListenedFor(regularUnsecureFlowChartName))) {
                    FlowChartInfo flowChartInfo = new FlowChartInfo();
                    flowChartInfo.setLastUpdated(System.currentTimeMillis());

                    flowChartInfo.setRegularUnsecureFlowChartName(regularUnsecureFlowChartName);

                    FlowContextInfo flowContextInfo = new FlowContextInfo();
                    flowContextInfo.setDeleted(true);
                    flowContextInfo.setFlowContextId(new Long(flowContextPk));
                    flowContextInfo.setLastUpdated(System.currentTimeMillis());

                    flowChartInfo.addFlowContextInfoById(new Long(flowContextPk), flowContextInfo);
                    atnb.publishFlowChartEvent(flowChartInfo);
                }
            }

        } catch (Exception e) {
            master.getSystemLogger().log(Level.WARNING, new StringBuffer("Unable to broadcast recover audit event for flow chart: ").append(flowChartName).toString(), e);
        }
    }


    /**
     * Same guard as the recover broadcast; this event marks the whole flow chart as deleted.
     */
    private final void broadcastNetworkAuditForFlowChartDeletion(String flowChartName) {
        try {
            AuditTrailNetworkBroadcaster atnb = (AuditTrailNetworkBroadcaster) master
                    .getAuditTrailNetworkBroadcaster();

            if (atnb != null) {
                String regularUnsecureFlowChartName = flowChartName;

                if ((atnb.isFlowChartBeingListenedFor(regularUnsecureFlowChartName))) {
                    FlowChartInfo flowChartInfo = new FlowChartInfo();
                    flowChartInfo.setLastUpdated(System.currentTimeMillis());
                    flowChartInfo.setRegularUnsecureFlowChartName(regularUnsecureFlowChartName);
                    flowChartInfo.setDeleted(true);
                    atnb.publishFlowChartEvent(flowChartInfo);
                }
            }

        } catch (Exception e) {
            master.getSystemLogger().log(Level.WARNING, new StringBuffer("Unable to broadcast remove audit event for flow chart: ").append(flowChartName).toString(), e);
        }
    }


    /**
     * Same guard; this event marks the flow chart as paused.
     */
    private final void broadcastNetworkAuditForFlowChartPause(String flowChartName) {
        try {
            AuditTrailNetworkBroadcaster atnb = (AuditTrailNetworkBroadcaster) master
                    .getAuditTrailNetworkBroadcaster();

            if (atnb != null) {
                String regularUnsecureFlowChartName = flowChartName;

                if ((atnb.isFlowChartBeingListenedFor(regularUnsecureFlowChartName))) {
                    FlowChartInfo flowChartInfo = new FlowChartInfo();
                    flowChartInfo.setLastUpdated(System.currentTimeMillis());
                    flowChartInfo.setRegularUnsecureFlowChartName(regularUnsecureFlowChartName);
                    flowChartInfo.setPaused(true);
                    atnb.publishFlowChartEvent(flowChartInfo);
                }
            }
        } catch (Exception e) {
            master.getSystemLogger().log(Level.WARNING, new StringBuffer("Unable to broadcast pause audit event for flow chart: ").append(flowChartName).toString(), e);
        }
    }


    /**
     * Queues one DELETE whose WHERE clause is the key column followed by the subquery text that
     * SqlFlowChartDeleter.addSubquery builds from pks. Nothing runs until the script is executed.
     */
    public void delete(DatabaseScript script, Table table, Column pkColumn, List pks) {
        StringBuffer sb = new StringBuffer();
        sb.append(new StringBuffer().append("DELETE FROM ").append(table).append(getRowLockingText()).append(" WHERE ").append(pkColumn).toString());
        SqlFlowChartDeleter.addSubquery(sb, pks, false);
        script.add(new Statement(getDatabaseInfo(), sb.toString()));
    }


    /**
     * Lists upcoming timer trigger fires before upperBound for the matching flow charts: scheduled
     * date above 0 and below the bound, running count not 0, joined through the variable and
     * action tables to the flow chart. The bound is inlined as a number, so the only placeholder
     * is the name. Rows are ordered by date, flow chart name and action name.
     */
    public ResultSet forecast(Master master, Connection con, String nameSpace, Date upperBound) throws SQLException {
        String searchStr = nameSpace;
        long upper = upperBound.getTime();

        String pkColumnName = ((Table) tv.TIMER_TRIGGER_TABLE).pk.toString();
        String TT_TABLE = tv.TIMER_TRIGGER_TABLE.toString();
        String stdName = tv.TIMER_TRIGGER_TABLE.scheduledTriggerDate.fqColumnName();
        String remainingCount = tv.TIMER_TRIGGER_TABLE.runningCount.fqColumnName();
        String timeExpression = tv.TIMER_TRIGGER_TABLE.timeExpression.fqColumnName();
        String endDate = tv.TIMER_TRIGGER_TABLE.endDate.fqColumnName();
        String fcName = tv.FLOW_CHART_TABLE_NAME.fqColumnName();
        String fcPk = tv.FLOW_CHART_TABLE_PK.fqColumnName();
        String actionName = tv.ACTION_TABLE_NAME.fqColumnName();

        String sql = new StringBuffer().append("SELECT ").append(stdName).append(",").append(remainingCount).append(",")
                .append(timeExpression).append(",").append(endDate).append(",").append(fcName).append(",").append(fcPk).append(",")
                .append(actionName).append(" FROM ").append(TT_TABLE).append(",").append(tv.VARIABLE_TABLE).append(",")
                .append(tv.ACTION_TABLE).append(",").append(tv.FLOW_CHART_TABLE).append(" WHERE ").append(TT_TABLE).append(".")
                .append(pkColumnName).append("=").append(tv.VARIABLE_TABLE_USER_VARIABLE.fqColumnName()).append(" AND ")
                .append(tv.VARIABLE_TABLE_OWNER.fqColumnName()).append("=").append(tv.ACTION_TABLE_PK.fqColumnName()).append(" AND ")
                .append(tv.ACTION_TABLE_FLOW_CHART.fqColumnName()).append("=").append(tv.FLOW_CHART_TABLE_PK.fqColumnName())
                .append(" AND ").append(stdName).append(">0 ").append(" AND ").append(stdName).append("< ").append(upper)
                .append(" AND ").append(tv.TIMER_TRIGGER_TABLE.runningCount.fqColumnName()).append(" <> 0").append(" AND ").append(fcName).toString();

        if (isDirectory(nameSpace)) {
            sql = new StringBuffer().append(sql).append(" LIKE ?").toString();
            searchStr = new StringBuffer().append(searchStr).append("%").toString();
        } else if (isWildCardQuery(nameSpace)) {
            sql = new StringBuffer().append(sql).append(" LIKE ?").toString();
        } else {
            sql = new StringBuffer().append(sql).append(" = ?").toString();
        }

        sql = new StringBuffer().append(sql).append(" ORDER BY ").append(stdName).append(",").append(fcName).append(",").append(actionName)
                .append(" ASC").toString();

        PreparedStatement ps = con.prepareStatement(sql);

        ps.setString(1, searchStr);

        return ps.executeQuery();
    }


    public FlowContext makeNewFlowContext(Connection con, FlowChart flowChart, Logger log) throws SQLException {

        // A fresh context gets a new key and an empty cache, so no variable rows are inserted; it
        // is then loaded back through the store adapter.
        long newFlowContextPk = getNextPk();

        VariableCache theCache = new VariableCache();

        DatabaseScript script = new DatabaseScript();

        sqlFlowChartInserter.insertFlowContext(script, newFlowContextPk);

        insertVariablesInDatabase(con, theCache, script, newFlowContextPk);

        script.execute(con);

        log.fine(JobMessages.makeNewFlowContext(newFlowContextPk));

        return makeFlowContextImpl(newFlowContextPk, master, con, (FlowChartImpl) flowChart, log);
    }


    /**
     * Clones variables into a new flow context, from the in-memory context when one is given and
     * otherwise from the database by key. Transient variables are not written to the database.
     */
    public FlowContext makeNewFlowContextFrom(Connection con, FlowChart flowChart, long flowContextPkToCloneFrom,
            FlowContext flowContextToCloneFrom, Logger log) throws SQLException {

        long newFlowContextPk = getNextPk();

        VariableCache theCache = null;

        try {
            if (flowContextToCloneFrom == null) {
                theCache = loadVariableCache(con, flowContextPkToCloneFrom, log);
            } else {
                theCache = (VariableCache) ((FlowContextImpl) flowContextToCloneFrom).getVariableCache().clone();
            }
        } catch (CloneNotSupportedException e) {
            // A clone failure surfaces as an SQLException wrapping the original.
            throw new NestedSQLException(e);
        }

        DatabaseScript script = new DatabaseScript();

        sqlFlowChartInserter.insertFlowContext(script, newFlowContextPk);

        insertVariablesInDatabase(con, theCache, script, newFlowContextPk);

        script.execute(con);

        log.fine(JobMessages.makeNewFlowContext(newFlowContextPk, flowContextPkToCloneFrom));
        return makeFlowContextImpl(newFlowContextPk, master, con, (FlowChartImpl) flowChart, log);
    }


    /**
     * Pauses matching flow charts and returns the number of ready rows paused at the top level.
     * For a directory, each non-failed top-level name below it is paused, and sub flow charts are
     * paused through their parent.
     */
    public long pause(Connection con, String namespace, Logger log) throws SQLException {

        long rows_effected = 0;

        if (isDirectory(namespace)) {
            namespace = new StringBuffer().append(namespace).append("%").toString();
            Iterator rs = retrieveFlowChartNamesFromNamespace(con, namespace).iterator();

            while (rs.hasNext()) {
                String name = (String) rs.next();
                if (!isSubFlowChart(name)) {
                    rows_effected += pauseFlowChart(con, name);
                }
            }
        } else {
            rows_effected = pauseFlowChart(con, namespace);
        }

        broadcastNetworkAuditForFlowChartPause(namespace);
        return rows_effected;
    }


    // sub flow chart names contain a '$'
    private final boolean isSubFlowChart(String name) {
        // Sub flow chart names are marked by "$"; for example, a$b is a sub flow chart of a.
        if (name.indexOf('$') > -1) {
            return true;
        } else {
            return false;
        }

    }


    /**
     * Returns the flow chart names of non-failed ready rows matching the pattern, once per row.
     */
    private final List retrieveFlowChartNamesFromNamespace(Connection con, String namespace) throws SQLException {

        PreparedStatement names = con.prepareStatement(new StringBuffer().append("SELECT ")
                .append(tv.READY_TABLE.flowChartName.fqColumnName()).append(" FROM ").append(tv.READY_TABLE).append(" WHERE ")
                .append(tv.READY_TABLE.flowChartName.fqColumnName()).append(" LIKE ? AND ").append(tv.READY_TABLE.state)
                .append("<> ? ").toString());

        names.setString(1, namespace);

        names.setString(2, SubState.FAILED.toString());

        ResultSet rs = names.executeQuery();

        List fcNames = new ArrayList();

        while (rs.next()) {
            fcNames.add(rs.getString(1));
        }

        return fcNames;
    }


    /**
     * Locks the flow chart row, pauses the sub flow charts of a top-level name first, then moves
     * every non-failed row of the name to PAUSED. The return value counts only this name's rows;
     * sub flow chart counts are dropped.
     */
    private final long pauseFlowChart(Connection con, String namespace) throws SQLException {
        updateFlowChartSealToBlockOthers(con, namespace);

        if (!isSubFlowChart(namespace)) {
            pauseSubFlowCharts(con, namespace);
        }

        PreparedStatement ps = con.prepareStatement(new StringBuffer().append("UPDATE ").append(tv.READY_TABLE).append(getRowLockingText())
                .append(" SET ").append(tv.READY_TABLE.state).append(" = ? WHERE ").append(tv.READY_TABLE.flowChartName.fqColumnName())
                .append(" LIKE ? AND ").append(tv.READY_TABLE.state).append("<> ? ").toString());

        ps.setString(1, SubState.PAUSED.toString());

        ps.setString(2, namespace);

        ps.setString(3, SubState.FAILED.toString());

        return ps.executeUpdate();
    }


    /**
     * Each sub name contains "$", so pauseFlowChart does not recurse further.
     */
    private final void pauseSubFlowCharts(Connection con, String namespace) throws SQLException {
        java.util.List rs = retrieveAllSubFlowChartNamesInNamespaceFromReadyTable(con, namespace);
        Iterator name_iter = rs.iterator();
        while (name_iter.hasNext()) {
            pauseFlowChart(con, (String) name_iter.next());
        }
    }


    /**
     * The pattern namespace$% reaches every nesting level, such as a$b and a$b$c, excluding FAILED
     * rows.
     */
    private final java.util.List retrieveAllSubFlowChartNamesInNamespaceFromReadyTable(Connection con,
            String namespace) throws SQLException {

        PreparedStatement retrieveSubFlowNames =
                con.prepareStatement(
                        "SELECT "
                                + tv.READY_TABLE.flowChartName.fqColumnName()
                                + " FROM "
                                + tv.READY_TABLE
                                + " WHERE "
                                + tv.READY_TABLE.flowChartName.fqColumnName()
                                + " LIKE ? AND "
                                + tv.READY_TABLE.state + "<> ? ");

        retrieveSubFlowNames.setString(1, (namespace + "$%"));
        retrieveSubFlowNames.setString(2, SubState.FAILED.toString());

        ResultSet rs = retrieveSubFlowNames.executeQuery();

        java.util.List subFlowChartNames = new ArrayList();
        while (rs.next()) {
            subFlowChartNames.add(rs.getString(1));
        }
        return subFlowChartNames;
    }


    /**
     * Same query as above. Every row is kept when the namespace argument has at most three
     * "$"-separated tokens, and no row is kept otherwise.
     */
    private final java.util.List retrieveDirectSubFlowChartNamesFromReadyTable(Connection con,
            String namespace) throws SQLException {

        PreparedStatement retrieveSubFlowNames =
                con.prepareStatement(
                        "SELECT "
                                + tv.READY_TABLE.flowChartName.fqColumnName()
                                + " FROM "
                                + tv.READY_TABLE
                                + " WHERE "
                                + tv.READY_TABLE.flowChartName.fqColumnName()
                                + " LIKE ? AND "
                                + tv.READY_TABLE.state + "<> ? ");

        retrieveSubFlowNames.setString(1, (namespace + "$%"));
        retrieveSubFlowNames.setString(2, SubState.FAILED.toString());

        ResultSet rs = retrieveSubFlowNames.executeQuery();

        java.util.List subFlowChartNames = new ArrayList();
        while (rs.next()) {
            String subFlowName = rs.getString(1);
            if (isDirectSubFlowChart(namespace)) {
                subFlowChartNames.add(subFlowName);
            }
        }
        return subFlowChartNames;
    }


    /**
     * Counts "$"-separated tokens, and StringTokenizer skips empty tokens: a$b$c has 3 and passes,
     * a$b$c$d has 4 and fails, a$$b has 2.
     */
    private final boolean isDirectSubFlowChart(String namespace) {
        StringTokenizer tokenizer = new StringTokenizer(namespace, "$");
        if (tokenizer.countTokens() > 3) {
            return false;
        }
        return true;
    }


    /**
     * Returns the number of top-level ready rows resumed. For a directory, each non-failed
     * top-level name below it is resumed, and sub flow charts are reached through recursion.
     */
    public long resume(Connection con, String namespace, Logger log) throws SQLException {
        long count = 0L;
        if (isDirectory(namespace)) {
            namespace = namespace + "%";
            Iterator names_iter = retrieveFlowChartNamesFromNamespace(con, namespace).iterator();
            while (names_iter.hasNext()) {
                String name = (String) names_iter.next();
                if (isSubFlowChart(name)) {
                    // no - op
                } else
                    count += resumeFlowChartRecursively(con, name);
            }
        } else
            count = resumeFlowChartRecursively(con, namespace);
        return count;
    }


    /**
     * Resumes depth first. When the direct-sub query returns names, each is resumed and this flow
     * chart then goes to PARENTING; otherwise its rows go back to WAITING. Only top-level counts
     * come back, because sub flow charts return 0.
     */
    private final long resumeFlowChartRecursively(Connection con, String namespace)
            throws SQLException {
        updateFlowChartSealToBlockOthers(con, namespace);
        java.util.List subFlowChartNames =
                retrieveDirectSubFlowChartNamesFromReadyTable(con, namespace);
        if (subFlowChartNames.size() == 0)
            return resumeFlowChartNormally(con, namespace);
        else {
            Iterator fc_iter = subFlowChartNames.iterator();
            while (fc_iter.hasNext())
                resumeFlowChartRecursively(con, (String) fc_iter.next());
            return resumeFlowChartToParenting(con, namespace);
        }
    }


    private final long resumeFlowChartNormally(Connection con, String namespace)
            throws SQLException {
        long count;
        PreparedStatement ps =
                con.prepareStatement(
                        "UPDATE "
                                + tv.READY_TABLE
                                + getRowLockingText()
                                + " SET "
                                + tv.READY_TABLE.state
                                + " = ?, "
                                + tv.READY_TABLE.interrupted
                                + " = ? WHERE "
                                + tv.READY_TABLE.flowChartName
                                + " LIKE ? AND "
                                + tv.READY_TABLE.state
                                + "= ? ");

        // Paused rows become WAITING and lose their interrupted flag.
        ps.setString(1, SubState.WAITING.toString());
        ps.setBoolean(2, false);
        ps.setString(3, namespace);
        ps.setString(4, SubState.PAUSED.toString());
        count = ps.executeUpdate();

        // Rows with no execution time are made due now, so they are picked up at once.
        ps =
                con.prepareStatement("UPDATE "
                        + tv.READY_TABLE
                        + getRowLockingText()
                        + " SET "
                        + tv.READY_TABLE.executionTime
                        + " = ? WHERE "
                        + tv.READY_TABLE.executionTime
                        + " IS NULL AND "
                        + tv.READY_TABLE.flowChartName + " LIKE ?");

        ps.setLong(1, System.currentTimeMillis());
        ps.setString(2, namespace);

        ps.executeUpdate();
        // Sub flow charts report 0, so only top-level rows are counted.
        if (isSubFlowChart(namespace))
            return 0;
        else
            return count;
    }


    private final long resumeFlowChartToParenting(Connection con, String namespace)
            throws SQLException {
        long count;
        PreparedStatement ps =
                con.prepareStatement(
                        "UPDATE "
                                + tv.READY_TABLE
                                + getRowLockingText()
                                + " SET "
                                + tv.READY_TABLE.state
                                + " = ?, "
                                + tv.READY_TABLE.interrupted
                                + " = ? WHERE "
                                + tv.READY_TABLE.flowChartName
                                + " LIKE ? AND "
                                + tv.READY_TABLE.state
                                + "= ? ");

        // Paused parent rows go to PARENTING instead of WAITING.
        ps.setString(1, SubState.PARENTING.toString());
        ps.setBoolean(2, false);
        ps.setString(3, namespace);
        ps.setString(4, SubState.PAUSED.toString());
        count = ps.executeUpdate();

        ps =
                con.prepareStatement("UPDATE "
                        + tv.READY_TABLE
                        + getRowLockingText()
                        + " SET "
                        + tv.READY_TABLE.executionTime
                        + " = ? WHERE "
                        + tv.READY_TABLE.executionTime
                        + " IS NULL AND "
                        + tv.READY_TABLE.flowChartName + " LIKE ?");

        ps.setLong(1, System.currentTimeMillis());
        ps.setString(2, namespace);

        ps.executeUpdate();
        if (namespace.indexOf('$') > -1)
            return 0;
        else
            return count;
    }


    /**
     * Moves a held row to FIRING; it fails when the seal changed or the row is PAUSED. That case
     * throws an SQLException with the stolen-job message instead of returning false, so the
     * caller's transaction is aborted.
     */
    public void updateReadyTableToFiring(Connection con, Assigned assigned, Logger log)
            throws SQLException {

        PreparedStatement ps =
                con.prepareStatement("UPDATE " + tv.READY_TABLE + getRowLockingText() + " SET "
                        + tv.READY_TABLE.state + "='" + SubState.FIRING + "'" + " WHERE "
                        + ((Table) tv.READY_TABLE).pk + "=? AND " + tv.READY_TABLE.seal + "=? AND "
                        + tv.READY_TABLE.state + "<> ?"); // <-- Only move from an acceptable state

        ps.setLong(1, assigned.getReadyPk());
        ps.setLong(2, assigned.getSeal());

        // state <> paused
        ps.setString(3, SubState.PAUSED.toString());

        int i = ps.executeUpdate();
        if (i != 1)
            throw new SQLException(JobMessages.stolenJob());

    }


    /*
     * Returns true if the paused row was updated or false otherwise
     */
    public boolean updateReadyTableAfterInterrupt(Connection con, Assigned assigned, Logger log)
            throws SQLException {

        // Acts only on a held row in PAUSED state: it clears interrupted and the seal but leaves
        // the row paused. True when that row was updated.
        PreparedStatement ps =
                con.prepareStatement("UPDATE " + tv.READY_TABLE + getRowLockingText() + " SET "
                        + tv.READY_TABLE.interrupted + " = ?, " + tv.READY_TABLE.seal + " = ? "
                        + "WHERE " + ((Table) tv.READY_TABLE).pk + " = ? AND " + tv.READY_TABLE.seal
                        + " = ? AND " + tv.READY_TABLE.state + " = ?");

        ps.setBoolean(1, false);
        ps.setNull(2, dbInfo.getMappedSqlType(Types.BIGINT));
        ps.setLong(3, assigned.getReadyPk());
        ps.setLong(4, assigned.getSeal());
        ps.setString(5, SubState.PAUSED.toString());

        return ps.executeUpdate() == 1;

    }


    public void updateReadyTableAfterInterruptWithStateChange(Connection con, Assigned assigned,
            Logger log) throws SQLException {

        // Clears interrupted and the seal and sets WAITING whatever the row's state, as long as
        // the seal matches; the update count is not checked.
        PreparedStatement ps =
                con.prepareStatement("UPDATE " + tv.READY_TABLE + getRowLockingText() + " SET "
                        + tv.READY_TABLE.interrupted + " = ?, " + tv.READY_TABLE.state + " = ?, "
                        + tv.READY_TABLE.seal + " = ? " + "WHERE " + ((Table) tv.READY_TABLE).pk
                        + " = ? AND " + tv.READY_TABLE.seal + " = ?");

        ps.setBoolean(1, false);
        ps.setString(2, SubState.WAITING.toString());
        ps.setNull(3, dbInfo.getMappedSqlType(Types.BIGINT));
        ps.setLong(4, assigned.getReadyPk());
        ps.setLong(5, assigned.getSeal());

        ps.executeUpdate();

    }


    /**
     * Reads the flow context of a ready row, or its resume flow context when isResumeFlowContext
     * is set; null when the row is missing or the column is NULL.
     */
    public Number getFlowContextFromReady(Connection con, long readyPk, Logger log,
            boolean isResumeFlowContext) throws SQLException {
        StringBuffer sb = new StringBuffer();
        sb.append("Select ");
        if (isResumeFlowContext)
            sb.append(tv.READY_TABLE.resumeFlowContext);
        else
            sb.append(tv.READY_TABLE.flowContext);
        sb.append(" FROM " + tv.READY_TABLE + " WHERE " + ((Table) tv.READY_TABLE).pk + " = ? ");

        PreparedStatement ps = con.prepareStatement(sb.toString());

        ps.setLong(1, readyPk);

        ResultSet rs = ps.executeQuery();

        Number number = null;

        if (rs.next())
            number = (Number) rs.getObject(1);

        ps.close();

        return number;
    }


    /**
     * Reads the time expression stored under the timer trigger variable name for the owner
     * timeExpressionPk. Any SQLException is swallowed and yields null; the flow chart key and
     * trigger name are not used.
     */
    public TimeExpression getTimeExpression(Master master, Connection con, long flowChartPk,
            String timerTriggerName, long timeExpressionPk) {
        VariableFinder vr = new VariableFinder(this);
        try {
            return ((TimeExpression) vr.retrieve(con, master.getStore(), timeExpressionPk,
                    TimerTriggerStrategy.VARIABLE_NAME, new LinkedList()));
        } catch (SQLException e) {
            return null;
        }
    }


    public boolean isLastJobInReady(Connection con, String flowChartName, String superState,
            Logger log) throws SQLException {

        // COUNT of rows with this name and super state that are not FINISHED; true exactly when
        // that count is 1.
        PreparedStatement ps =
                con.prepareStatement("SELECT COUNT(*) FROM " + tv.READY_TABLE + " WHERE "
                        + tv.READY_TABLE.flowChartName + " = ? AND " + tv.READY_TABLE.superState
                        + " = ? AND " + tv.READY_TABLE.state + "<> ?");

        ps.setString(1, flowChartName);
        ps.setString(2, superState);
        ps.setString(3, SubState.FINISHED.toString());
        ResultSet rs = ps.executeQuery();

        long result = 0;

        while (rs.next()) {
            result = rs.getLong(1);
        }

        ps.close();

        return result == 1;
    }


    public boolean isJobInReadyTable(Connection con, long pk, Logger log) throws SQLException {
        // True when the ready row exists and is not FINISHED.
        PreparedStatement ps =
                con.prepareStatement("SELECT COUNT(*) FROM " + tv.READY_TABLE + " WHERE "
                        + ((Table) tv.READY_TABLE).pk + " = ? AND " + tv.READY_TABLE.state + "<> ?");

        ps.setLong(1, pk);
        ps.setString(2, SubState.FINISHED.toString());
        ResultSet rs = ps.executeQuery();

        long result = 0;

        while (rs.next()) {
            result = rs.getLong(1);
        }

        ps.close();

        return result == 1;
    }


    public long storeErrorResult(Connection con, ErrorResult errorResult) throws SQLException {
        // The key is allocated before the insert and returned, so the caller can store it in a
        // failedError column.
        long pk = getNextPk();
        tv.ERROR_RESULT_TABLE.insert(con, pk, errorResult.message, errorResult.throwingAction,
                errorResult.clazz, errorResult.stackTrace, errorResult.exception);
        return pk;
    }


    public MessagingStore getMessagingStore() {
        return message;
    }


    /**
     * A trailing / marks a directory throughout this class; directory names become prefix patterns
     * with %.
     */
    protected boolean isDirectory(String nameSpace) {
        return nameSpace.endsWith("/");
    }


    public boolean isBpTriggerCurrentActionAndInCorrectState(Connection con, String flowChart,
            long actionId) throws SQLException {
        // True when any ready row currently at this action is PAUSED, TRIGGERING or WAITING; the
        // flow chart name is not used.
        PreparedStatement ps =
                con.prepareStatement("SELECT " + tv.READY_TABLE.state + " FROM " + tv.READY_TABLE
                        + " WHERE " + tv.READY_TABLE.action + "=?");
        ps.setLong(1, actionId);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            SubState dbState = SubState.getInstance(rs.getString(1));
            if (dbState == SubState.PAUSED || dbState == SubState.TRIGGERING
                    || dbState == SubState.WAITING)
                return true;
        }
        return false;
    }


    public ResultSet findFlowChartElements(Connection con, String namespace, Logger log,
            SubState subState, SuperState superState) throws SQLException {

        // A null or ANY state adds no filter, but a non-null state, ANY included, still adds its
        // column to the ORDER BY.
        boolean useSubState = subState != null && !(subState.equals(SubState.ANY));
        boolean useSuperState = superState != null && !(superState.equals(SuperState.ANY));

        String sql =
                "SELECT " + ((Table) tv.READY_TABLE).pk + " FROM " + tv.READY_TABLE + " WHERE "
                        + ("") + tv.READY_TABLE.flowChartName + " LIKE ?"
                        + // Add flowChartName

                        getStateClause(superState, tv.READY_TABLE.superState, useSuperState)
                        + getStateClause(subState, tv.READY_TABLE.state, useSubState)
                        +

                        " ORDER BY " + getStateOrderByClause(superState, tv.READY_TABLE.superState)
                        + getStateOrderByClause(subState, tv.READY_TABLE.state)
                        + tv.READY_TABLE.flowChartName + " ASC";

        PreparedStatement ps = con.prepareStatement(sql);

        if (namespace.endsWith("/")) {
            namespace = namespace + "%";
        }

        int index = 1;

        // Placeholders are bound in text order: the name, then the super state and sub state when
        // used, advancing with ++index.
        ps.setString(index, namespace);// Flow Chart name

        if (useSuperState) {
            ps.setString(++index, superState.toString());
        }

        if (useSubState) {
            ps.setString(++index, subState.toString());
        }

        return ps.executeQuery();

    }


    // All the information about a FlowChart Element in the 'ready' table
    public FlowChartElement getFlowChartElementByPk(Connection con, long readyPk,
            boolean stripGroupName) throws SQLException, EngineException {

        // Reads one ready row with its error and status columns. With deadlines enabled, the flow
        // chart table is joined by name and its deadline columns take positions 9 and 10.
        String sql =
                "SELECT " + tv.READY_TABLE.flowChartName.fqColumnName() + ","
                        + tv.READY_TABLE.flowContext.fqColumnName() + ","
                        + tv.READY_TABLE.effectivePriority.fqColumnName() + ","
                        + tv.READY_TABLE.priority.fqColumnName() + ","
                        + tv.READY_TABLE.superState.fqColumnName() + ","
                        + tv.READY_TABLE.state.fqColumnName() + ","
                        + tv.READY_TABLE.action.fqColumnName() + ","
                        + tv.READY_TABLE.failedError.fqColumnName();

        if (master.getConfiguration().getFlowChartDeadlinesEnabled()) {
            sql +=
                    ("," + tv.FLOW_CHART_TABLE_DEADLINE.fqColumnName() + ","
                            + tv.FLOW_CHART_TABLE_DEADLINE_STATUS.fqColumnName());
        }

        sql +=
                ("," + tv.READY_TABLE.errorAction.fqColumnName() + "," + tv.READY_TABLE.statusMessage
                        .fqColumnName());

        if (master.getConfiguration().getFlowChartDeadlinesEnabled()) {
            sql +=
                    (" FROM " + tv.READY_TABLE + "," + tv.FLOW_CHART_TABLE + " WHERE "
                            + tv.READY_TABLE.flowChartName.fqColumnName() + " = "
                            + tv.FLOW_CHART_TABLE_NAME.fqColumnName() + " AND "
                            + ((Table) tv.READY_TABLE).pk.fqColumnName() + " = ?");
        } else {
            sql +=
                    (" FROM " + tv.READY_TABLE + " WHERE " + ((Table) tv.READY_TABLE).pk.fqColumnName() + " = ?");
        }

        PreparedStatement ps = con.prepareStatement(sql);

        ps.setLong(1, readyPk);

        ResultSet rs = ps.executeQuery();

        Date deadline = null;
        int deadlineStatus = 0;

        if (rs.next()) {

            String flowChartName = rs.getString(1);

            long startRunTime = -1, averageRunTime = -1, averageWaitTime = -1;

            // Start time and average run and wait times are read from the run average table only
            // when run history is disabled; otherwise all three stay -1.
            if (!master.getConfiguration().getRunHistoryEnabled()) {
                // Get the start time and the average run and wait times
                RunAverageTable runAverageTable = getTableValidator().RUN_AVERAGE_TABLE;

                PreparedStatement getAverages =
                        con.prepareStatement("SELECT " + runAverageTable.start_time + ", "
                                + runAverageTable.average_run_time + ", "
                                + runAverageTable.average_wait_time + "  FROM " + runAverageTable
                                + " WHERE " + runAverageTable.namespace + " like ?");

                getAverages.setString(1, flowChartName);

                ResultSet averageResults = getAverages.executeQuery();

                if (averageResults.next()) {
                    startRunTime = averageResults.getLong(1);
                    averageRunTime = averageResults.getLong(2);
                    averageWaitTime = averageResults.getLong(3);
                }

                if (averageResults != null)
                    averageResults.close();

                getAverages.close();
            }

            long contextId = rs.getLong(2);
            long effectivePriority = rs.getLong(3);
            long priority = rs.getLong(4);
            SuperState superState = SuperState.getInstance(rs.getString(5));
            SubState subState = SubState.getInstance(rs.getString(6));
            long actionPk = rs.getLong(7);
            Number failedError = (Number) rs.getObject(8);

            String statusMessage = null;

            // Zero only when the deadline columns are part of the query
            int columnOffest = 2;

            if (master.getConfiguration().getFlowChartDeadlinesEnabled()) {
                columnOffest = 0;
                deadline = rs.getTimestamp(9);
                deadlineStatus = rs.getInt(10);
            }

            Number originalErrorAction = (Number) rs.getObject(11 - columnOffest);

            boolean skippable = false;

            if (originalErrorAction != null) {
                skippable = isSkippable(con, originalErrorAction.longValue());
            }

            statusMessage = rs.getString(12 - columnOffest);

            FlowChartElementImpl impl = null;

            try {

                // The group name is stripped when asked. Action name, error result and context
                // count come from separate queries through the store.
                impl =
                        new FlowChartElementImpl(stripGroupName
                                ? CommandUtil.removeGroupName(master, con, flowChartName)
                                : flowChartName, contextId, effectivePriority, priority, superState,
                                subState, master.getStore().findActionName(con, actionPk), master
                                        .getStore().findErrorResult(con, failedError), master
                                        .getStore().numberOfFlowContexts(con, flowChartName),
                                startRunTime, averageRunTime, averageWaitTime, deadline,
                                deadlineStatus, skippable, master.getFileTransferMonitor() != null
                                        ? master.getFileTransferMonitor()
                                                .getFileTransferInfoFromCache(new Long(readyPk))
                                        : null, statusMessage);
            } catch (Exception e) {
                // Any failure while building the element is printed, and null is returned.
                e.printStackTrace();
            }

            return impl;
        }

        return null;
    }


  /*
  *  Abstract SQL store of the workflow engine. Subclasses supply the database-specific
  *  parts, such as the row locking text.
  */


    private final boolean isSkippable(Connection con, long pk) throws SQLException {
        // Any non-zero skip flag counts as skippable, so both 1 and the 2 written by recover
        // return true; a missing action returns false.
        boolean retVal = false;

        PreparedStatement ps = con.prepareStatement(new StringBuffer()
                                      .append("SELECT ").append(tv.ACTION_TABLE_SKIP)
                                      .append(" FROM ")
                                      .append(tv.ACTION_TABLE)
                                      .append(" WHERE ")
                                      .append(tv.ACTION_TABLE_PK)
                                      .append(" = ?").toString());

        ps.setLong(1, pk);

        ResultSet rs = ps.executeQuery();

        if (rs.next()) {
            retVal = rs.getInt(1) != 0;
        }

        return retVal;
    }



    /**
     * The default form strips the group name from the flow chart name.
     */
    public FlowChartElement getFlowChartElementByPk(Connection con, long readyPk)
            throws SQLException, EngineException {

        return getFlowChartElementByPk(con, readyPk, true);
    }


    /**
     * Returns "column ASC, " for a non-null state so the next sort term can follow, or nothing for
     * null.
     */
    private final String getStateOrderByClause(Object state, Column column) {

        if (state == null) {
            return "";
        }

        return new StringBuffer().append(column).append(" ASC, ").toString();
    }



    /**
     * Returns " AND column = ?" only when the state is non-null and in use.
     */
    private final String getStateClause(Object state, Column column, boolean useState) {

        if (state == null || !useState) {
            return "";
        }

        return new StringBuffer().append(" AND ").append(column).append(" = ?").toString();
    }



    /**
     * An unknown action key yields the empty string rather than null.
     */
    public String findActionName(Connection con, long actionPk) throws SQLException {

        PreparedStatement ps = con.prepareStatement(new StringBuffer()
                                      .append("SELECT ").append(tv.ACTION_TABLE_NAME.fqColumnName())
                                      .append(" FROM ").append(tv.ACTION_TABLE)
                                      .append(" WHERE ").append(tv.ACTION_TABLE_PK.fqColumnName())
                                      .append("=?").toString());

        ps.setLong(1, actionPk);

        ResultSet rs = ps.executeQuery();

        if (!rs.next()) {
            return "";
        }

        return rs.getString(1);
    }



    /**
     * A null error key passes through as null without a query.
     */
    public ErrorResult findErrorResult(Connection con, Number errorPk) throws SQLException {

        if (errorPk == null) {
            return null;
        }

        ErrorResult error =
        tv.ERROR_RESULT_TABLE.find(con, errorPk.longValue());

        return error;
    }



    /**
     * Counts ready rows with this exact name; the value is narrowed to int.
     */
    public int numberOfFlowContexts(Connection con, String flowChartName)
            throws SQLException {

        PreparedStatement ps = con.prepareStatement(new StringBuffer()
                                      .append("SELECT COUNT(")
                                      .append(tv.READY_TABLE.flowChartName.fqColumnName())
                                      .append(") FROM ").append(tv.READY_TABLE)
                                      .append(" WHERE ").append(tv.READY_TABLE.flowChartName.fqColumnName())
                                      .append("=?").toString());

        ps.setString(1, flowChartName);

        ResultSet rs = ps.executeQuery();

        if (!rs.next()) {
            return 0;
        }

        return (int) rs.getLong(1);
    }



    /**
     * Returns business process triggers in TRIGGERING state under the namespace that the subject
     * can act on. A trigger qualifies if it is claimed by a participant, or if it is unclaimed and
     * either assigned to a participant or provisionally confirmed for one under the approver role.
     * Triggers carrying a confirmation with NULL type for any of the subject's principals are
     * excluded.
     */
    public ResultSet findPendingBusinessProcessTriggers(Connection con, Subject subject,
                                                        String namespace, Set participants,
                                                        Logger log)
            throws SQLException {

        long start = System.currentTimeMillis();
        // Get the in clause first
        InClause inClause = new InClause(participants);
        // The same participant IN clause text appears three times in the SQL, so its parameters
        // are bound three times below.
        String participantInClause = inClause.createInClause();

        // Will eventually return these columns
        String sql = new StringBuffer().append("SELECT ")
                     .append(tv.READY_TABLE.flowChartName.fqColumnName()).append(",")
                     .append(tv.ACTION_TABLE_NAME.fqColumnName()).append(",")
                     .append("trig.").append(tv.BPT_TABLE.claimer).append(",")
                     .append("trig.").append(((Table) tv.BPT_TABLE).pk).toString();

        if (master.getConfiguration().getFlowChartDeadlinesEnabled()) {
            sql = new StringBuffer()
                  .append(sql).append(",")
                  .append(tv.FLOW_CHART_TABLE_DEADLINE.fqColumnName())
                  .append(", ")
                  .append(tv.FLOW_CHART_TABLE_DEADLINE_STATUS.fqColumnName()).toString();
        }

        sql = new StringBuffer().append(sql).append(" FROM ")
              .append(tv.READY_TABLE).append(",")
              .append(tv.ACTION_TABLE).append(",")
              .append(tv.VARIABLE_TABLE).toString();

        sql = new StringBuffer().append(sql).append(", ").append(tv.FLOW_CHART_TABLE).toString();


        sql = new StringBuffer().append(sql)
              .append(",")
              .append(tv.BPT_TABLE).append(" trig")
              .append(" WHERE ")
              .append(tv.READY_TABLE.action.fqColumnName()).append("=").append(tv.ACTION_TABLE_PK.fqColumnName())
              .append(" AND ").toString();

        sql = new StringBuffer().append(sql)
              .append(tv.READY_TABLE.flowChartName.fqColumnName())
              .append(" = ").append(tv.FLOW_CHART_TABLE_NAME.fqColumnName())
              .append(" AND ").toString();

        sql = new StringBuffer().append(sql)
              .append(tv.READY_TABLE.flowChartName.fqColumnName())
              .append(" LIKE ?")
              .append(" AND ").append(tv.ACTION_TABLE_PK.fqColumnName())
              .append("=")
              .append(tv.VARIABLE_TABLE_OWNER.fqColumnName())
              .append(" AND ").append(tv.VARIABLE_TABLE_USER_VARIABLE.fqColumnName())
              .append("= trig.").append(((Table) tv.BPT_TABLE).pk)
              .append(" AND ").append(tv.READY_TABLE.state.fqColumnName())
              .append("=?")
              .append(" AND ")
              // Participant criteria
              .append("(")
              .append("trig.").append(tv.BPT_TABLE.claimer).append(participantInClause)
              // Not yet claimed?
              .append(" OR ((")
              .append("trig.").append(tv.BPT_TABLE.claimer).append(" IS NULL)")
              // Directly assigned?
              .append(" AND ((trig.").append(tv.BPT_TABLE.participant).append(participantInClause)
              // Made provisional assignment?
              .append(" OR EXISTS(SELECT ").append(((Table) tv.BPT_CONFIRM_TABLE).pk)
              .append(" FROM ")
              .append(tv.BPT_CONFIRM_TABLE)
              .append(" WHERE ")
              .append(tv.BPT_CONFIRM_TABLE.bpTriggerVariable).append(" = ")
              .append("trig.")
              .append(((Table) tv.BPT_TABLE).pk)
              .append(" AND ").append(tv.BPT_CONFIRM_TABLE.confirmationType)
              .append("=?")
              .append(" AND ").append(tv.BPT_CONFIRM_TABLE.participant)
              .append(participantInClause)
              .append("))")
              .append(")))")
              .append(" AND ").toString();

        // Process any blocks to this user
        Set principalNames = new HashSet();

        // The subject's principal names feed the exclusion clause.
        Iterator p = subject.getPrincipals().iterator();

        while (p.hasNext()) {
            Principal principal = (Principal) p.next();
            principalNames.add(principal.getName());
        }

        // Create the in clause
        InClause outterIn = new InClause(principalNames);

        sql = new StringBuffer().append(sql)
              .append(" NOT EXISTS(SELECT ")
              .append(((Table) tv.BPT_CONFIRM_TABLE).pk.fqColumnName())
              .append(" FROM ").append(tv.BPT_CONFIRM_TABLE)
              .append(" WHERE ")
              .append(tv.BPT_CONFIRM_TABLE.bpTriggerVariable.fqColumnName())
              .append(" = ")
              .append("trig.").append(((Table) tv.BPT_TABLE).pk)
              .append(" AND ").append(tv.BPT_CONFIRM_TABLE.confirmationType).append(" IS NULL")
              .append(" AND ").append(tv.BPT_CONFIRM_TABLE.participant.fqColumnName())
              .append(" ").append(outterIn.createInClause())
              .append(")")
              .toString();

        PreparedStatement ps = con.prepareStatement(sql);

        // A namespace ending with / matches every flow chart below it
        if (namespace.endsWith("/")) {
            namespace = new StringBuffer().append(namespace).append("%").toString();
        }


        // Binding follows the SQL text: namespace, TRIGGERING, participant claimer list,
        // participant assignee list, approver role, provisional confirmer list, then the subject's
        // principal names.
        int index = 1;
        ps.setString(index++, namespace);
        ps.setString(index++, SubState.TRIGGERING.toString());
        index = inClause.setInParameters(ps, index);
        index = inClause.setInParameters(ps, index);
        ps.setString(index++, "APPROVER_ROLE");
        index = inClause.setInParameters(ps, index);
        index = outterIn.setInParameters(ps, index);

        // The time logged covers only building the SQL and binding, since executeQuery runs
        // afterwards; 250 ms logs 0.25.
        long end = System.currentTimeMillis();
        double difference = (end - start) * 0.001;
        master.getSystemLogger().log(Level.INFO, new StringBuffer("[findPendingBPTs()]").append(difference).toString());

        return ps.executeQuery();
    }


    /**
     * Finds triggers of flow charts owned by the current user. With no owned flow charts, the
     * first query's result set is returned already read to its end, so callers see no rows.
     */
    public ResultSet findBusinessProcessTriggersForOwner(Connection con)
            throws SQLException {

        PreparedStatement ps = con.prepareStatement(new StringBuffer("SELECT ")
                                                      .append(tv.FLOW_CHART_TABLE_NAME.fqColumnName())
                                                      .append(" FROM ")
                                                      .append(tv.FLOW_CHART_TABLE).append(",")
                                                      .append(tv.BP_OWNER_TABLE)
                                                      .append(" WHERE ")
                                                      .append(tv.FLOW_CHART_TABLE_PK.fqColumnName())
                                                      .append(" = ")
                                                      .append(tv.BP_OWNER_TABLE.flowChartPk.fqColumnName())
                                                      .append(" AND ").append(tv.BP_OWNER_TABLE.name.fqColumnName())
                                                      .append(" = ?").toString());
        // The owner looked for is the current user
        ps.setString(1, master.getEngine().getSubjectManager().getUsername());

        ResultSet rs = ps.executeQuery();

        Set flowChartNames = new HashSet();

        while (rs.next()) {
            flowChartNames.add(rs.getString(1));
        }

        // If there are no results, return the empty result set ...
        if (flowChartNames.isEmpty()) {
            return rs;
        }

        // Return all business process triggers for a given set of flow charts
        return findBusinessProcessTriggersForFlowCharts(con, flowChartNames);
    }


    /**
     * Same as the owner form, but selects flow charts created from the given template.
     */
    public ResultSet findBusinessProcessTriggersForTemplate(Connection con, String templateName)
            throws SQLException {

        PreparedStatement ps = con.prepareStatement(new StringBuffer("SELECT ")
                                                      .append(tv.FLOW_CHART_TABLE_NAME.fqColumnName())
                                                      .append(" FROM ")
                                                      .append(tv.FLOW_CHART_TABLE).append(",")
                                                      .append(tv.BP_TABLE)
                                                      .append(" WHERE ")
                                                      .append(tv.FLOW_CHART_TABLE_PK.fqColumnName())
                                                      .append(" = ")
                                                      .append(tv.BP_TABLE.flowChartPk.fqColumnName())
                                                      .append(" AND ")
                                                      .append(tv.BP_TABLE.templateName.fqColumnName())
                                                      .append(" = ?").toString());

        ps.setString(1, templateName);

        ResultSet rs = ps.executeQuery();

        Set flowChartNames = new HashSet();

        while (rs.next()) {
            flowChartNames.add(rs.getString(1));
        }

        // If there are no results, return the empty result set ...
        if (flowChartNames.isEmpty()) {
            return rs;
        }

        // Return all business process triggers for a given set of flow charts
        return findBusinessProcessTriggersForFlowCharts(con, flowChartNames);
    }


    /**
     * Selects triggers in TRIGGERING state for ready rows of the named flow charts, joined through
     * action and variable to the trigger table. The names IN clause comes first and the TRIGGERING
     * placeholder last.
     */
    private final ResultSet findBusinessProcessTriggersForFlowCharts(Connection con, Set flowChartNames)
            throws SQLException {

        // Create the in clause
        InClause fcNamesInClause = new InClause(flowChartNames);

        /****************************************************
         * Select flow chart name, action name, claimant,   *
         * trigger pk and deadline (only if enabled)        *
         ****************************************************/
        // Will eventually return these columns
        String sql = new StringBuffer().append("SELECT ")
                     .append(tv.READY_TABLE.flowChartName.fqColumnName()).append(",")
                     .append(tv.ACTION_TABLE_NAME.fqColumnName()).append(",")
                     .append("trig.").append(tv.BPT_TABLE.claimer).append(",")
                     .append("trig.").append(((Table) tv.BPT_TABLE).pk).toString();

        // Add these two columns as well if we have deadlines enabled ...
        if (master.getConfiguration().getFlowChartDeadlinesEnabled()) {
            sql = new StringBuffer()
                  .append(sql).append(",")
                  .append(tv.FLOW_CHART_TABLE_DEADLINE.fqColumnName())
                  .append(", ")
                  .append(tv.FLOW_CHART_TABLE_DEADLINE_STATUS.fqColumnName()).toString();
        }

        /****************************************************
        * FROM ready, action and variable tables            *
        ****************************************************/
        sql = new StringBuffer().append(sql).append(" FROM ")
              .append(tv.READY_TABLE).append(",")
              .append(tv.ACTION_TABLE).append(",")
              .append(tv.VARIABLE_TABLE).toString();

        /****************************************************
        *     flow chart table                              *
        ****************************************************/
        sql = new StringBuffer().append(sql).append(", ").append(tv.FLOW_CHART_TABLE).toString();

        /****************************************************
        *     BP trigger table                              *
        *****************************************************/
        sql = new StringBuffer().append(sql)
              .append(",")
              .append(tv.BPT_TABLE).append(" trig")
              .append(" WHERE ")
              .append(tv.READY_TABLE.flowChartName.fqColumnName())
              .append(fcNamesInClause.createInClause())
              // ready action = action pk
              .append(" AND ").append(tv.READY_TABLE.action.fqColumnName()).append("=").append(tv.ACTION_TABLE_PK.fqColumnName())
              .append(" AND ").toString();


        /****************************************************
        *       ready flow chart name                       *
        *     = flow chart name                             *
        ****************************************************/
        sql = new StringBuffer().append(sql)
              .append(tv.READY_TABLE.flowChartName.fqColumnName())
              .append(" = ").append(tv.FLOW_CHART_TABLE_NAME.fqColumnName())
              .append(" AND ").toString();

        /****************************************************
        *               action pk                           *
        *     = variable owner                              *
        ****************************************************/
        sql = new StringBuffer().append(sql)
              .append(tv.ACTION_TABLE_PK.fqColumnName())
              .append("=")
              .append(tv.VARIABLE_TABLE_OWNER.fqColumnName())
              // user variable = trigger pk
              .append(" AND ").append(tv.VARIABLE_TABLE_USER_VARIABLE.fqColumnName())
              .append("= trig.").append(((Table) tv.BPT_TABLE).pk)
              .append(" AND ").append(tv.READY_TABLE.state.fqColumnName())
              .append(" = ?").toString();

        PreparedStatement ps = con.prepareStatement(sql);

        int index = 1;
        // Add the in clause parameters ...
        index = fcNamesInClause.setInParameters(ps, index);
        // The state placeholder follows all IN parameters.
        ps.setString(index, SubState.TRIGGERING.toString());

        return ps.executeQuery();
    }


    /**
     * Owner names of one flow chart; the TreeSet keeps them sorted and unique.
     */
    public SortedSet getOwners(Connection con, String flowChartName) throws SQLException {

        SortedSet retVal = new TreeSet();

        PreparedStatement ps = con.prepareStatement(new StringBuffer().append("SELECT ")
                                                      .append(tv.BP_OWNER_TABLE.name.fqColumnName())
                                                      .append(" FROM ")
                                                      .append(tv.FLOW_CHART_TABLE).append(",")
                                                      .append(tv.BP_OWNER_TABLE)
                                                      .append(" WHERE ")
                                                      .append(tv.FLOW_CHART_TABLE_PK.fqColumnName())
                                                      .append(" = ")
                                                      .append(tv.BP_OWNER_TABLE.flowChartPk.fqColumnName())
                                                      .append(" AND ")
                                                      .append(tv.FLOW_CHART_TABLE_NAME.fqColumnName())
                                                      .append(" = ?")
                                                      .append(" ORDER BY ").append(tv.BP_OWNER_TABLE.name.fqColumnName())
                                                      .toString());

        ps.setString(1, flowChartName);

        ResultSet rs = ps.executeQuery();

        while (rs.next()) {
            retVal.add(rs.getString(1));
        }

        return retVal;
    }


    /**
     * Template name of a business process flow chart, or null when it has none.
     */
    public String getTemplateName(Connection con, String flowChartName) throws SQLException {

        PreparedStatement ps = con.prepareStatement(new StringBuffer().append("SELECT ")
                                                      .append(tv.BP_TABLE.templateName.fqColumnName())
                                                      .append(" FROM ")
                                                      .append(tv.FLOW_CHART_TABLE).append(",")
                                                      .append(tv.BP_TABLE)
                                                      .append(" WHERE ")
                                                      .append(tv.FLOW_CHART_TABLE_PK.fqColumnName())
                                                      .append(" = ")
                                                      .append(tv.BP_TABLE.flowChartPk.fqColumnName())
                                                      .append(" AND ")
                                                      .append(tv.FLOW_CHART_TABLE_NAME.fqColumnName())
                                                      .append(" = ? ")
                                                      .toString());

        ps.setString(1, flowChartName);

        ResultSet rs = ps.executeQuery();

        if (rs.next()) {
            return rs.getString(1);
        }

        return null;
    }



    /**
     * Queues one update per confirmation row under the namespace that names oldName, switching it
     * to newName. The namespace always gets % appended, so it acts as a prefix even without a
     * trailing /. Nothing runs until the script is executed.
     */
    public void changeParticipants(DatabaseScript script, Connection con, String namespace,
                                   String oldName, String newName) throws SQLException {

        // Replace all occurrences of oldName with newName in the BP confirmation table ...
        String sql = new StringBuffer().append("SELECT ")
                     .append(((Table) tv.BPT_CONFIRM_TABLE).pk.fqColumnName())
                     .append(" FROM ")
                     .append(tv.BPT_CONFIRM_TABLE).append(",")
                     .append(tv.BPT_TABLE).append(",")
                     .append(tv.VARIABLE_TABLE).append(",")
                     .append(tv.ACTION_TABLE).append(",")
                     .append(tv.FLOW_CHART_TABLE)
                     .append(" WHERE ")
                     .append(tv.BPT_CONFIRM_TABLE.participant.fqColumnName())
                     .append(" = ?")
                     .append(" AND ")
                     .append(tv.BPT_CONFIRM_TABLE.bpTriggerVariable.fqColumnName())
                     .append(" = ")
                     .append(((Table) tv.BPT_TABLE).pk.fqColumnName())
                     .append(" AND ").append(((Table) tv.BPT_TABLE).pk.fqColumnName())
                     .append(" = ").append(tv.VARIABLE_TABLE_USER_VARIABLE.fqColumnName())
                     .append(" AND ").append(tv.VARIABLE_TABLE_OWNER.fqColumnName())
                     .append(" = ").append(tv.ACTION_TABLE_PK.fqColumnName())
                     .append(" AND ").append(tv.ACTION_TABLE_FLOW_CHART.fqColumnName())
                     .append(" = ").append(tv.FLOW_CHART_TABLE.pk.fqColumnName())
                     .append(" AND ").append(tv.FLOW_CHART_TABLE_NAME.fqColumnName())
                     .append(" like ?")
                     .toString();

        PreparedStatement ps = con.prepareStatement(sql);

        ps.setString(1, oldName);
        ps.setString(2, new StringBuffer().append(namespace).append("%").toString());

        ResultSet rs = ps.executeQuery();

        while (rs.next()) {

            Statement s =
            new Statement(dbInfo, new StringBuffer().append("UPDATE ")
                          .append(tv.BPT_CONFIRM_TABLE)
                          .append(getRowLockingText())
                          .append(" SET ")
                          .append(tv.BPT_CONFIRM_TABLE.participant)
                          .append(" = ?")
                          .append(" WHERE ")
                          .append(((Table) tv.BPT_CONFIRM_TABLE).pk)
                          .append(" = ?")
                          .toString());

            s.setString(1, newName);
            s.setLong(2, rs.getLong(1));
            script.add(s);
        }
    }



    /**
     * Claiming is handled by the trigger table itself, given the validator and this store.
     */
    public void claimBPTrigger(Connection con, String flowChartName, long actionPk, String nameToClaimAs)
            throws SQLException {

        tv.BPT_TABLE.updateClaimant(con, actionPk, nameToClaimAs, tv, this,
                                    flowChartName);
    }


    /**
     * Under a lock on the flow chart row, adds a CONFIRMED entry for the name to the action's
     * business process variable and returns the confirmations without a role. The lock must match
     * exactly one flow chart row; otherwise, or when the action has no business process variable,
     * the shared empty set is returned.
     */
    public Set addPrincipalNameToConfirmationList(Connection con,
                                                  String flowChartName,
                                                  long actionId,
                                                  String nameToAdd,
                                                  boolean isExternalParticipant,
                                                  Logger log)
            throws SQLException {

        // Place an update lock on the flow chart seal, so that the bp trigger list can't get updated
        // concurrently with other participants
        if (updateFlowChartSealToBlockOthers(con, flowChartName) == 1) {
            // Find the BP variable's pk
            PreparedStatement ps = con.prepareStatement(new StringBuffer().append("SELECT ")
                                                          .append(tv.VARIABLE_TABLE_USER_VARIABLE)
                                                          .append(" FROM ")
                                                          .append(tv.VARIABLE_TABLE)
                                                          .append(" WHERE ").append(tv.VARIABLE_TABLE_OWNER)
                                                          .append(" = ?")
                                                          .append(" AND ").append(tv.VARIABLE_TABLE_NAME)
                                                          .append(" = ?")
                                                          .toString());

            // The variable is owned by the action and named BUSINESS_PROCESS; its user-variable
            // column holds the trigger key.
            ps.setLong(1, actionId);
            ps.setString(2, "BUSINESS_PROCESS");

            ResultSet rs = ps.executeQuery();

            if (rs.next()) {

                long bpVariablePk = rs.getLong(1);

                ps.close();
                // Add a confirmation, then ...
                tv.BPT_CONFIRM_TABLE.insert(con, getNextPk(), bpVariablePk, nameToAdd,
                                            BusinessProcessConfirmTable.CONFIRMED, isExternalParticipant);

                // Return the BP confirmations without a role for this BP variable
                return Collections.unmodifiableSet(tv.BPT_CONFIRM_TABLE.findByBpVariableAndNullRole(con, bpVariablePk));
            }

            ps.close();
        }

        return UNMODIFIABLE_EMPTY_SET;
    }


    /**
     * No-op update of the seal that takes row locks on every flow chart matching the LIKE pattern
     * and returns how many matched, so a pattern can lock many rows.
     */
    public int updateFlowChartSealToBlockOthers(Connection con, String flowChartName)
            throws SQLException {

        PreparedStatement ps = con.prepareStatement(new StringBuffer().append("UPDATE ")
                                                      .append(tv.FLOW_CHART_TABLE)
                                                      .append(getRowLockingText())
                                                      .append(" SET ")
                                                      .append(tv.FLOW_CHART_TABLE_SEAL).append(" = ")
                                                      .append(tv.FLOW_CHART_TABLE_SEAL)
                                                      .append(" WHERE ").append(tv.FLOW_CHART_TABLE_NAME)
                                                      .append(" like ?")
                                                      .toString());

        ps.setString(1, flowChartName);

        int i = ps.executeUpdate();

        return i;
    }



    /**
     * Same lock for one flow chart row, by key.
     */
    public int updateFlowChartSealToBlockOthersByPk(Connection con, long pk)
            throws SQLException {

        PreparedStatement ps = con.prepareStatement(new StringBuffer()
                                                      .append("UPDATE ").append(tv.FLOW_CHART_TABLE)
                                                      .append(getRowLockingText())
                                                      .append(" SET ")
                                                      .append(tv.FLOW_CHART_TABLE_SEAL)
                                                      .append(" = ").append(tv.FLOW_CHART_TABLE_SEAL)
                                                      .append(" WHERE ")
                                                      .append(tv.FLOW_CHART_TABLE.pk)
                                                      .append(" = ?")
                                                      .toString());
        ps.setLong(1, pk);

        int i = ps.executeUpdate();

        return i;
    }


    /*
      Persists the variables in the cache to the DB ...
    */
    private final void insertVariablesInDatabase(Connection con, VariableCache cache, DatabaseScript script, long pk)
            throws SQLException {

        // Now create an insert script for all variables ...
        VariableInserter variablePersistor = new VariableInserter(this);

        // Transient variables are skipped. Every other variable has an insert queued under the
        // owner key, and its new flag is cleared when the insert is queued, before the caller runs
        // the script.
        Iterator it = cache.getVariableMap().entrySet().iterator();

        while (it.hasNext()) {

            Map.Entry entry = (Map.Entry) it.next();

            String key = (String) entry.getKey();
            VariableCache.VariableValue value = (VariableCache.VariableValue) entry.getValue();

            // Transient variables are not inserted into the database ...
            if (value.isTransient()) {
                continue;
            }

            // insert this variable into the database
            variablePersistor.insert(con, script, pk, key,
                                     value.getVariable(), new LinkedList());
            value.setNew(false);
        }
    }


    // Collects the flow chart and ready tables first, then every other
    // Table field of the validator that is not excluded, then the
    // tables mapped by type.
    private final List getTables() {
        // The flow chart and ready tables go first, so clear empties them before the rest.
        List tables = new LinkedList();
        tables.add(tv.FLOW_CHART_TABLE);
        tables.add(tv.READY_TABLE);
        // getFields finds only public fields of TableValidator. A field that cannot be read leaves
        // value null and is skipped.
        Field[] fields = TableValidator.class.getFields();
        for(int i = 0 ; i < fields.length ; i++) {
            Field field = fields[i];
            Object value = null;
            try {
                value = field.get(tv);
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            }
            if (value instanceof Table) {
                Table table = (Table) value;
                // Key, cluster and business process tables are not cleared. The flow chart and
                // ready tables are skipped here because they were already added.
                if (table == tv.FLOW_CHART_TABLE || table == tv.READY_TABLE ||
                    table == tv.PK_TABLE || table == tv.CLUSTER_TABLE ||
                    table == tv.CLUSTER_NAME_TABLE || table == tv.BP_TABLE ||
                    table == tv.BP_OWNER_TABLE) {
                    continue;
                }
                // When run history is enabled, the run average and run history tables are kept out
                // of the list and survive clear.
                if (master.getConfiguration().getRunHistoryEnabled() && (table == tv.RUN_AVERAGE_TABLE || table == tv.RUN_HISTORY_TABLE)) {
                    continue;
                }
                tables.add(table);
            }
        }
        // The variable value tables mapped by type come last.
        tables.addAll(tv.typeToTableMap.values());
        return tables;
    }


    /**
     * Builds a cache by reading each variable name of the owner and then loading that variable
     * with a separate retrieval, so the cost grows with the number of variables.
     */
    public VariableCache loadVariableCache(Connection con, long cacheOwnerPk, Logger log) throws SQLException {

        String queryString =
                "SELECT "
            +     tv.VARIABLE_TABLE_NAME.fqColumnName() 
            +   " FROM " 
            +     tv.VARIABLE_TABLE 
            +   " WHERE " 
            +     tv.VARIABLE_TABLE_OWNER.fqColumnName() 
            +   " = ?";

        PreparedStatement ps = con.prepareStatement(queryString);

        ps.setLong(1, cacheOwnerPk);

        ResultSet rs = ps.executeQuery();
        
        VariableCache vc = new VariableCache();

        while (rs.next()) {
            String name = rs.getString(1);
            loadAVariable(con, vc, cacheOwnerPk, name, log);
        }

        ps.close();

        return vc;
    }

    
    /**
     * Loads one variable into the cache and returns it.
     */
    private final Object loadAVariable(
        Connection con, 
        VariableCache vc, 
        long ownerPk, 
        String variableName, 
        Logger log) 
        throws SQLException 
    {
        VariableFinder variableRetriever = new VariableFinder(this);
        Object result = 
            variableRetriever.retrieve(con, this, ownerPk, variableName, new LinkedList());

         // Message triggers are given the publisher's name in addition to its pk.
         if (result instanceof Message_Trigger) {
             Message_Trigger mt = (Message_Trigger) result;
             Number pk = mt.publisher;
             if (pk != null) {
                 // The publisher name is looked up by key and normalized; when the publisher has
                 // no name, the trigger's publisher key is cleared.
                 String pubName = message.getByPk(con, pk.longValue()).getName();
                 mt.setPublisherName(PublisherImpl.normalizeName(pubName));
                 if (pubName == null) {
                 	mt.publisher = null;
                 }
             }
         }
        
         vc.getVariableMap().put(variableName, new VariableCache.VariableValue(result, false, false));
         log.fine(VariableCacheMessages.variableFetchedFromDatabase(variableName, result));
        
         return result;        
    }

    
    public ConnectionPool getConnectionPool() {
        return this.connectionPool;
    }


    /**
     * File contents are served by the signal handler.
     */
    public byte[] getFileContents(FileDataImpl data, Logger log) throws EngineException, RemoteException {
        return signalHandler.getFileContents(data, log);
    }


    public Set findRaisedSignals(long flowChartPk, Logger log) throws EngineException {
        return signalHandler.findRaisedSignals(flowChartPk, log);
    }

    
    public void updateReadyTableForRaisedSignal(Connection con, String flowChartName) throws SQLException {
        tv.READY_TABLE.updateForRaisedSignal(con, flowChartName, this);
    }

    
    /**
     * Moves one WAITING_FOR_FREE_AGENT row, whichever the database returns first, back to WAITING;
     * other such rows wait for later calls.
     */
    public void updateReadyTableWhenAgentIsFree(Connection con, Logger log) throws SQLException {
        StringBuffer sql = new StringBuffer();

        sql
            .append("SELECT ")
            .append(((Table) tv.READY_TABLE).pk)
            .append(" FROM ")
            .append(tv.READY_TABLE)
            .append(" WHERE ")
            .append(tv.READY_TABLE.state)
            .append(" = ?");
            
        PreparedStatement ps = con.prepareStatement(sql.toString());
        ps.setString(1, SubState.WAITING_FOR_FREE_AGENT.toString());
        ResultSet rs = ps.executeQuery();
        
        if (rs.next()) {
            StringBuffer updateSql = new StringBuffer();
            
            updateSql
                .append("UPDATE ")
                .append(tv.READY_TABLE)
                .append(getRowLockingText())
                .append(" SET ")
                .append(tv.READY_TABLE.state)
                .append(" = ? WHERE ")
                .append(((Table) tv.READY_TABLE).pk)
                .append(" = ?");
                
            PreparedStatement ps2 = con.prepareStatement(updateSql.toString());
            ps2.setString(1, SubState.WAITING.toString());
            ps2.setLong(2, rs.getLong(1));
            ps2.executeUpdate();
        }
    }

    
    
    
    /**
     * Returns the row to WAITING only if it is still WAITING_FOR_AGENT_TO_FINISH; any other state
     * is left alone.
     */
    public void resetAgentFailoverProcess(Connection con, long readyPk, Logger log) throws SQLException {
        StringBuffer sql = new StringBuffer();

        sql
            .append("UPDATE ")
            .append(tv.READY_TABLE)
            .append(getRowLockingText())
            .append(" SET ")
            .append(tv.READY_TABLE.state)
            .append(" = ? WHERE ")
            .append(((Table) tv.READY_TABLE).pk)
            .append(" = ? AND ")
            .append(tv.READY_TABLE.state)
            .append(" = ?");
            
        PreparedStatement ps = con.prepareStatement(sql.toString());
        ps.setString(1, SubState.WAITING.toString());
        ps.setLong(2, readyPk);
        ps.setString(3, SubState.WAITING_FOR_AGENT_TO_FINISH.toString());
        ps.executeUpdate();
    }

    
    /**
     * Returns a row key above lastPk in WAITING_FOR_AGENT_TO_FINISH, or null. Callers can walk
     * these rows by passing back each key; the query has no ORDER BY, so the database decides
     * which qualifying row comes first.
     */
    public Long getNextPkThatIsWaitingForAgentToFinish(Connection con, long lastPk, Logger log) throws SQLException {
        StringBuffer sql = new StringBuffer();

        sql
            .append("SELECT ")
            .append(((Table) tv.READY_TABLE).pk)
            .append(" FROM ")
            .append(tv.READY_TABLE)
            .append(" WHERE ")
            .append(((Table) tv.READY_TABLE).pk)
            .append(" > ? AND ")
            .append(tv.READY_TABLE.state)
            .append(" = ? ");
            
        PreparedStatement ps = con.prepareStatement(sql.toString());
        ps.setLong(1, lastPk);
        ps.setString(2, SubState.WAITING_FOR_AGENT_TO_FINISH.toString());
        ResultSet rs = ps.executeQuery();
        
        if (rs.next()) {
            return new Long(rs.getLong(1));
        }
        
        return null;
    }


    /**
     * Sets the state by key alone, with no seal or state guard.
     */
    public void updateReadyTableState(Connection con, long readyPk, String state, Logger log) throws SQLException {
        StringBuffer sql = new StringBuffer();

        sql
            .append("UPDATE ")
            .append(tv.READY_TABLE)
            .append(getRowLockingText())
            .append(" SET ")
            .append(tv.READY_TABLE.state)
            .append(" = ? WHERE ")
            .append(((Table) tv.READY_TABLE).pk)
            .append(" = ?");
            
        PreparedStatement ps = con.prepareStatement(sql.toString());
        ps.setString(1, state);
        ps.setLong(2, readyPk);
        ps.executeUpdate();
    }


   
    
    /**
     * Returns the open result set of action keys for the flow chart's ready rows; the caller owns
     * it.
     */
    public ResultSet getFlowChartActionsFromReadyTable(Connection con, String flowChartName) throws SQLException {
        StringBuffer sql = new StringBuffer();
        
        sql
            .append("SELECT ")
            .append(tv.READY_TABLE.action)
            .append(" FROM ")
            .append(tv.READY_TABLE)
            .append(" WHERE ")
            .append(tv.READY_TABLE.flowChartName)
            .append(" = ?");
            
        PreparedStatement ps = con.prepareStatement(sql.toString());
        ps.setString(1, flowChartName);
        return ps.executeQuery();
    }

    
    /**
     * Name of the flow chart whose ready row uses this flow context, read with the dialect's
     * update text; null if none.
     */
    public String getFlowChartNameByFlowContext(Connection con, long flowContextPk) throws SQLException {
        StringBuffer sql = new StringBuffer();
        
        sql
            .append("SELECT ")
            .append(tv.READY_TABLE.flowChartName)
            .append(" FROM ")
            .append(tv.READY_TABLE)
            .append(" WHERE ")
            .append(tv.READY_TABLE.flowContext)
            .append(" = ?")
            .append(getUpdateText());
            
        PreparedStatement ps = con.prepareStatement(sql.toString());
        ps.setLong(1, flowContextPk);
        ResultSet rs = ps.executeQuery();
        
        if (rs.next()) {
            return rs.getString(1);
        }
        
        return null;
    }

    

    /**
     * Fires timeouts. For each waiting or triggering row whose timeout has passed, in ready-key
     * order, a timeout signal is raised for its flow chart and the timeout is cleared.
     */
    public void doTimeout(Connection con) throws SQLException {
        StringBuffer sql = new StringBuffer();

        sql
            .append("SELECT ")
            .append(((Table) tv.READY_TABLE).pk.fqColumnName())
            .append(",")
            .append(tv.READY_TABLE.flowChartName.fqColumnName())
            .append(",")
            .append(tv.READY_TABLE.timeOut.fqColumnName())
            .append(",")
            .append(tv.ACTION_TABLE_FLOW_CHART.fqColumnName())
            .append(",")
            .append(tv.ACTION_TABLE_NAME.fqColumnName())
            .append(" FROM ")
            .append(tv.READY_TABLE)
            .append(",")
            .append(tv.ACTION_TABLE)
            .append(" WHERE ")
            .append(tv.READY_TABLE.timeOut.fqColumnName())
            .append(" <= ?")
            .append(" AND ")
            .append(tv.READY_TABLE.timeOut.fqColumnName())
            .append(" IS NOT NULL ")
            .append(" AND (")
            .append(tv.READY_TABLE.state.fqColumnName())
            .append(" = ?")
            .append(" OR ")
            .append(tv.READY_TABLE.state.fqColumnName())
            .append(" = ?")
            .append(") AND ")
            .append(tv.READY_TABLE.action.fqColumnName())
            .append(" = ")
            .append(tv.ACTION_TABLE_PK.fqColumnName())
            .append(" ORDER BY ")
            .append(((Table) tv.READY_TABLE).pk.fqColumnName());

        PreparedStatement ps = con.prepareStatement(sql.toString());

        ps.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
        ps.setString(2, SubState.WAITING.toString());
        ps.setString(3, SubState.TRIGGERING.toString());

        ResultSet rs = ps.executeQuery();

        StringBuffer resetSql = new StringBuffer();
        resetSql
            .append("UPDATE ")
            .append(tv.READY_TABLE)
            .append(getRowLockingText())
            .append(" SET ")
            .append(tv.READY_TABLE.timeOut)
            .append(" = ? WHERE ")
            .append(((Table) tv.READY_TABLE).pk)
            .append(" = ? AND ")
            .append(tv.READY_TABLE.timeOut)
            .append(" = ?");

        PreparedStatement resetTimeout = con.prepareStatement(resetSql.toString());

        while (rs.next()) {
            // Column 4 is the action's flow chart key and column 5 the action name, from which the
            // timeout signal is made.
            signal.raiseSignal(con, getNextPk(), rs.getString(2), rs.getLong(4),
                ActionImpl.makeTimeoutSignal(rs.getString(5)));

            // The timeout is cleared only if it still holds the value just read, so a timeout set
            // again in the meantime is kept.
            resetTimeout.setNull(1, tv.READY_TABLE.dbInfo.getMappedSqlType(Types.TIMESTAMP));

            resetTimeout.setLong(2, rs.getLong(1));
            resetTimeout.setTimestamp(3, rs.getTimestamp(3));

            resetTimeout.executeUpdate();
            // Parameters are cleared so the prepared statement can be reused for the next row.
            resetTimeout.clearParameters();
        }
        ps.close();
    }

    
    public boolean isJoiningLate(Connection con, long readyPk, long flowPk) throws SQLException {
        return tv.JOINING_TABLE.hasJoinAlreadyFired(con, readyPk, flowPk);
    }

    
    public void updateForLateJoiningFlows(Connection con, long readyPk) throws SQLException {
        tv.JOINING_TABLE.setFiredToTrue(con, readyPk);
    }


    /**
     * Returns the names of source actions of flows into actionPk whose flow has no joining row for
     * readyPk.
     */
    public List getArrivedActionNames(Connection con, long readyPk, long actionPk) throws SQLException {
        ArrayList list = new ArrayList();

        StringBuffer sql = new StringBuffer();
        
        sql
            .append("SELECT ")
            .append(tv.ACTION_TABLE_NAME)
            .append(" FROM ")
            .append(tv.ACTION_TABLE)
            .append(" WHERE ")
            .append(tv.ACTION_TABLE.pk)
            .append(" IN (SELECT DISTINCT ")
            .append(tv.FLOW_TABLE_SOURCE_ACTION)
            .append(" FROM ")
            .append(tv.FLOW_TABLE)
            .append(" WHERE ").
            append(tv.FLOW_TABLE_TARGET_ACTION).
            append("=?")
            .append(" AND ")
            .append(tv.FLOW_TABLE_PK)
            .append(" NOT IN(SELECT ")
            .append(tv.JOINING_TABLE.flow)
            .append(" FROM ")
            .append(tv.JOINING_TABLE)
            .append(" WHERE ")
            .append(tv.JOINING_TABLE.ready)
            .append("=?))");

        PreparedStatement ps = con.prepareStatement(sql.toString());
        ps.setLong(1, actionPk);
        ps.setLong(2, readyPk);

        ResultSet rs = ps.executeQuery();

        while (rs.next()) {
            list.add(rs.getString(1));
        }
        ps.close();

        return list;
    }


    /**
     * Lists up to 200 ready rows due within period milliseconds from now, with their action names.
     * The TreeSet orders them by the detail objects' own ordering, and the seal is read as a
     * string.
     */
    public SortedSet getFlowContextDetails(Connection con, long period) throws SQLException {
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT ");
        sql.append(tv.READY_TABLE.flowChartName).append(",");
        sql.append(tv.ACTION_TABLE_NAME).append(", ");
        sql.append(tv.READY_TABLE.flowContext).append(",");
        sql.append(tv.READY_TABLE.effectivePriority).append(",");
        sql.append(tv.READY_TABLE.priority).append(",");
        sql.append(tv.READY_TABLE.seal).append(",");
        sql.append(tv.READY_TABLE.state).append(",");
        sql.append(tv.READY_TABLE.superState).append(",");
        sql.append(tv.READY_TABLE.executionTime);
        sql.append(" FROM ");
        sql.append(tv.READY_TABLE).append(",").append(tv.ACTION_TABLE);
        sql.append(" WHERE ");
        sql.append(tv.READY_TABLE.executionTime).append(" <= ?");
        sql.append(" AND ");
        sql.append(tv.READY_TABLE.action).append(" = ").append(tv.ACTION_TABLE.pk.fqColumnName());
        sql.append(" ORDER BY ").append(tv.READY_TABLE.executionTime).append(" ASC, ");
        sql.append(tv.READY_TABLE.flowChartName).append(" ASC, ");
        sql.append(tv.READY_TABLE.flowContext).append(" ASC");
        PreparedStatement ps = con.prepareStatement(sql.toString());

        // A period of 60000 includes rows due within the next minute and all overdue ones.
        ps.setLong(1, (System.currentTimeMillis() + period));

        ResultSet rs = ps.executeQuery();
        int count = 0;
        SortedSet set = new TreeSet();
        while (rs.next() && count < 200) {
            count++;
            set.add(
                new FlowContextDetailImpl(
                    rs.getString(tv.READY_TABLE.flowChartName.toString()),
                    rs.getString(tv.ACTION_TABLE_NAME.toString()),
                    rs.getLong(tv.READY_TABLE.flowContext.toString()),
                    rs.getInt(tv.READY_TABLE.effectivePriority.toString()),
                    rs.getInt(tv.READY_TABLE.priority.toString()),
                    rs.getString(tv.READY_TABLE.seal.toString()),
                    SubState.getInstance(rs.getString(tv.READY_TABLE.state.toString())),
                    SuperState.getInstance(rs.getString(tv.READY_TABLE.superState.toString())),
                    rs.getLong(tv.READY_TABLE.executionTime.toString())));
        }
        ps.close();
        return set;
    }


    /**
     * One entry per publisher with its number of stored messages, sorted by the info objects'
     * ordering.
     */
    public SortedSet getMessageInformation(Connection con) throws SQLException {
        Collection publishers = tv.PUBLISHER_TABLE.findAll(con);
        SortedSet set = new TreeSet();
        Iterator it = publishers.iterator();
        while (it.hasNext()) {
            PublisherImpl publisher = (PublisherImpl) it.next();
            long count = tv.MESSAGE_TABLE.sizeByPublisher(con, publisher.PK);
            MessageInformationImplPublisher info =
                new MessageInformationImplPublisher(publisher.getName(), count);
            set.add(info);
        }
        return set;
    }


    /*
     * Gets all user names from this set of roles/users
     * For usernames, If there is no user with the given 
     * name does not exist the the username is not added
     * for roles all the usernames part of this role are added.
     */
    public Set getAllParticipantUserNames(List participants, Connection con) throws SQLException, EngineException {
        // Uses the current group name taken from the master.
        String groupName = CommandUtil.getGroupName(master);
        return getAllParticipantUserNames(participants, con, groupName);
    }

    /**
     * Looks the user up without permission checks; an unknown name throws rather than returning
     * null.
     */
    public User getUserWithNoPermissionsCheck(Connection con, String username, Logger logger) throws SQLException, EngineException  {
    	User user = master.getStore().tv.USER_TABLE.getUser(master, con, username, logger);
        if(user != null)
        	return user;
        else {
        	throw new EngineException(ErrorMessages.makeUserDoesNotExist(username));
        }
    }

    
    /**
     * Each participant is treated both ways: it is added as a user name if it is a user, and
     * expanded to the member names of a role with that name. The set removes duplicates.
     */
    public Set getAllParticipantUserNames(List participants, Connection con, String groupName) throws SQLException, EngineException {
        Set allParticipantUserNames = new HashSet();
        for (Iterator allParticipants = participants.iterator(); allParticipants.hasNext();) {
            String participant = (String) allParticipants.next();
            
            if(master.getRoleMembershipAdapter().isUser(participant)) {	
            	allParticipantUserNames.add(participant);
            }
            allParticipantUserNames.addAll(master.getRoleMembershipAdapter().getUserNames(participant, groupName));
        }
        return allParticipantUserNames;
    }

    public boolean isBusinessProcessTriggerWaitForAll(Connection con, long bptPk) throws SQLException {
    	return tv.BPT_TABLE.isWaitForAll(con, bptPk);
    }

    
    /*
     * Gets the number of unique participants for this business process trigger
     */
    public int getParticipantsCount(Connection con, long bptPk) throws SQLException, EngineException {
        // Counts the unique users behind a trigger's approver-role confirmations: role r1 with u1
        // and u2 plus role r2 with u2 and u3 counts 3.
        StringBuffer sql  = new StringBuffer();
        sql.append("SELECT ").append(tv.BPT_CONFIRM_TABLE.participant).append(" FROM ").append(tv.BPT_CONFIRM_TABLE).append(" WHERE ");
        sql.append(tv.BPT_CONFIRM_TABLE.bpTriggerVariable.fqColumnName()).append("=? AND ");
        sql.append(tv.BPT_CONFIRM_TABLE.confirmationType.fqColumnName()).append("=?");
        PreparedStatement ps = con.prepareStatement(sql.toString());
        ps.setLong(1, bptPk);
        ps.setString(2, "APPROVER_ROLE");
        
        ResultSet rs = ps.executeQuery();
        List participants = new ArrayList();
        while(rs.next()) {
        	participants.add(rs.getString(1));
        } 
        // expand approver roles
        return (getAllParticipantUserNames(participants, con)).size();
    }

    /**
     * Placeholders are the trigger key, the names IN list, the approver role, then the names IN
     * list again for the claimer test.
     */
    public boolean isLoggedinUserInParticipants(Connection con, long bptPk, Set participants) throws SQLException {
        InClause inClause = new InClause(participants);
        boolean b = false;
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT COUNT(*) FROM ").append(tv.BPT_CONFIRM_TABLE).append(", ").append(tv.BPT_TABLE);
        sql.append(" WHERE ");
        sql.append("(").append(tv.BPT_CONFIRM_TABLE.bpTriggerVariable.fqColumnName()).append("=? AND ");
        sql.append(tv.BPT_CONFIRM_TABLE.participant.fqColumnName()).append(inClause.createInClause()).append(" AND ");
        sql.append(tv.BPT_CONFIRM_TABLE.confirmationType.fqColumnName()).append("=?)");
        sql.append(" OR ").append("(").append(tv.BPT_TABLE.claimer.fqColumnName()).append(inClause.createInClause()).append(")");
                
        PreparedStatement ps = con.prepareStatement(sql.toString());
        int index = 1;
        ps.setLong(index++, bptPk);
        index = inClause.setInParameters(ps, index);
        ps.setString(index++, "APPROVER_ROLE");
        index = inClause.setInParameters(ps, index);
        ResultSet rs = ps.executeQuery();
        
        // COUNT(*) always yields one row, so the count itself decides
        if (rs.next()) {
            b = rs.getInt(1) > 0;
        } 
        
        rs.close();
        return b;
    }

    
    public boolean isSupervisor(Connection con, String supervisorName) throws SQLException {
    	return isSupervisor(con, supervisorName, null, false);
    }

    
    /**
     * Looks the supervisor up as a role in the group or as a user; a missing or zero key gives
     * false. Otherwise the result is true when any supervisor row has that key with the same type
     * flag.
     */
    public boolean isSupervisor(Connection con, String supervisorName, String groupname, boolean isRole) throws SQLException {
    	Long superPk = null;
        if(isRole) {
    		superPk = tv.ROLE_TABLE.getRolePk(con, master, supervisorName, groupname);
    	}
    	else
    		superPk = tv.USER_TABLE.getUserPk(con, supervisorName);

    	if (superPk != null && superPk.longValue() != 0) {

	    	UserSupervisorTable table = tv.USER_SUPERVISOR_TABLE;
	    	StringBuffer sql = new StringBuffer("SELECT COUNT(*) FROM " + table + 
	    										" WHERE " + table.type + " = ?" + 
												" AND " + table.superFk + " = ?");
			PreparedStatement ps = 
			con.prepareStatement(sql.toString());
			ps.setBoolean(1, isRole);
			ps.setLong(2, superPk.longValue());
	    	ResultSet rs = ps.executeQuery();
	    	if (rs.next()) {
	    		return rs.getInt(1) > 0;
	    	} else {
	    		return false;
	    	}
    	} else {
    		return false;
    	}
    }


   /**
    * Queues renames for every flow chart whose name matches oldNamespace followed by anything, and
    * returns a map of old to new names; nothing runs until the script is executed. With old a/ and
    * new b/, a/x becomes b/x.
    */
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
      if(rs.next()) {
         do {
            String name = rs.getString(1);
            // Only the first occurrence of oldNamespace in the name is replaced.
            int index = name.indexOf(oldNamespace);
            String newName = new StringBuffer()
                     .append(name.substring(0,index))
                     .append(newNamespace)
                     .append(name.substring(index+oldNamespace.length()))
                     .toString();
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
            // The ready namespace update matches on the new name, because the statement queued
            // before it has already renamed the ready rows, so queue order matters.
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


   /**
    * True when the flow chart carries its own priority, the same test whoHasPriority uses.
    */
   public boolean getSource(FlowChart flowChart) {
      if(flowChart.getPriority() != null)
         return true;
      else
         return false;
   }


   /**
    * Maps key to name for non-template flow charts with no ready rows.
    */
   public Map getFlowChartPksAndNamesForFinishedFlowCharts(Connection con, Logger log) throws SQLException {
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
         if(++running_count > 500)
            break;
      }
      ps.close();
   return fcs;
   }


   /**
    * Lists ready keys under the namespace, filtered by super state and a set of states. A limit
    * below 0 returns all rows; otherwise the subclass's top, middle and bottom limiting text is
    * placed at the three spots where dialects put a row limit.
    */
   public ResultSet findFlowChartElements(Connection con,String namespace,Logger log,Set subStates,SuperState superState,int limit) throws SQLException {
      boolean useSuperState = (superState != null) && !(superState.equals(SuperState.ANY));
      String query = null;
      PreparedStatement ps = null;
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
      if (namespace.endsWith("/")) {
         namespace = new StringBuffer().append(namespace).append("%").toString();
      }
      int index = 1;
      // Binding order is namespace, super state when used, then one placeholder per state in the
      // set's iteration order. Since the states are OR'ed, their order does not change the result.
      ps.setString(index,namespace);

      if (useSuperState) {
         index++;
         ps.setString(index,superState.toString());
      }
      if (subStates.size() > 0) {
         for (Iterator subStateIter = subStates.iterator();subStateIter.hasNext();) {
            index++;
            ps.setString(index, subStateIter.next().toString());
         }
      }
      return ps.executeQuery();
   }


   /**
    * With a super state and two states this gives " AND (superState = ?) AND (state = ? OR state =
    * ?) ". An empty state set yields state = '', which matches only rows whose state is the empty
    * string.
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
         result = new StringBuffer()
                  .append(result)
                  .append("AND (")
                  .append(tv.READY_TABLE.state).append(" = '') ")
                  .toString();
      }
      return result;
   }


   /**
    * Returns one "column = ?" per set entry, joined by OR, or the empty string for an empty set.
    */
   private final String makeSubStateQueries(Set subStates,Column column) {
      String result = "";
      if (subStates.size() > 0) {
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


   /**
    * The key column is skipped so the database generates it; eight columns follow in table order.
    */
   public void addLogEntry(Connection con, LogEntry logEntry) throws SQLException {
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


   /**
    * Action name and run history key may be null and are bound through setObject with explicit
    * types.
    */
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
      ps.setObject(9, internalAuditTrailEntry.getActionName(), Types.VARCHAR);
      ps.setObject(10, internalAuditTrailEntry.getFkRunHistoryPk(), Types.BIGINT);
      ps.executeUpdate();
   }


    /**
     * Fourteen columns in table order. Column 9 is always NULL, and the skip flag is stored as 1
     * or 0, which recover may later turn into 2.
     */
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
        ps.setObject(9, null, Types.BIGINT);
        ps.setString(10,action.getPrescriptLanguage());
        ps.setString(11,action.getPostscriptLanguage());
        ps.setString(12,action.getPrescript());
        ps.setString(13,action.getPostscript());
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
        // A null action name marks a flow chart run. Enter and start are both the start time, and
        // an exit of -1 marks the run as still open for the history queries.
        long PK = getNextPk();
        PreparedStatement ps = con.prepareStatement(tv.RUN_HISTORY_TABLE.makeInsertIntoTableSqlCheckingForAutoIncrement(false));
        ps.setLong(1,PK);
        ps.setString(2,flowChartName);
        ps.setString(3,null);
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
        // Start and exit stay -1 until they are updated; the action history window query treats an
        // exit of -1 as still open.
        long PK = getNextPk();
        PreparedStatement ps = con.prepareStatement(tv.RUN_HISTORY_TABLE.makeInsertIntoTableSqlCheckingForAutoIncrement(false));
        ps.setLong(1,PK);
        ps.setString(2,flowChartName);
        ps.setString(3,actionName);
        ps.setLong(4,enterTime);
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
        // identitySQL must be set first. tablename is not used, and the first row's first column
        // is returned.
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
        // A null action name averages flow chart runs, with the namespace matched by LIKE; a given
        // name averages that action with an exact namespace.
        boolean isActionNameNull = (actionName == null);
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
        // exit_time > -1 keeps only runs with a recorded exit, since the others store -1.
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
        // Integer average of exit minus start: runs of 100 and 301 ms give 200. No matching run
        // gives -1.
        if(count > 0L) {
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
        // The window requires entry at or after lowerBound and start before upperBound; exit_time
        // > -1 excludes actions without a recorded exit.
        if(isBounded) {
            sql += " AND " + tv.RUN_HISTORY_TABLE.enter_time + " >= ? AND "
                   + tv.RUN_HISTORY_TABLE.start_time + " < ?";
        }
        // Fill in parameters
        PreparedStatement ps = con.prepareStatement(sql);
        ps.setString(1,namespace);
        ps.setString(2,actionName);
        ps.setLong(3, -1L);
        if(isBounded) {
            ps.setLong(4,lowerBound.getTime());
            ps.setLong(5,upperBound.getTime());
        }
        // Run query
        ResultSet rs = ps.executeQuery();
        long total = 0L, count = 0L;
        while(rs.next()) {
            total += rs.getLong(tv.RUN_HISTORY_TABLE.start_time.toString())
                     - rs.getLong(tv.RUN_HISTORY_TABLE.enter_time.toString());
            count += 1L;
        }
        // Integer average of start minus enter, or -1 when no action matches.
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
        // getLong returns 0 for the NULL that MAX gives over no rows, so both an empty result and
        // a true maximum of 0 ms are reported as -1.
        if(rs.next()) {
            maxRuntime = rs.getLong(1);
        }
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
        // One engine info per registered instance; an instance whose details are not found adds
        // null.
        Set retVal = new HashSet();
        PreparedStatement ps = con.prepareStatement("SELECT " + tv.CLUSTER_TABLE.instance + " FROM " + tv.CLUSTER_TABLE);
        ResultSet rs = ps.executeQuery();
        while(rs.next()) {
            retVal.add(buildEngineInfo(con,rs.getLong(1)));
        }
        return retVal;
    }


    /**
     * Builds the engine info for an engine based on its instance
     */
    public EngineInfoImpl buildEngineInfo(Connection con,long instance) throws SQLException {
        // Cluster id and name come from the first row of the cluster name table; name, host, bind
        // name and port come from the instance's row. Null when the instance has no row.
        EngineInfoImpl retVal = null;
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
        if(rs.next()) {
            String name = rs.getString(1);
            String host = rs.getString(2);
            String bindName = rs.getString(3);
            int port = rs.getInt(4);
            retVal = new EngineInfoImpl(name,host,bindName,port,clusterID,cluserName,instance);
        }
        return retVal;
    }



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

    // The first pass finds the lowest and highest audit keys linked to this run history row, and
    // the first action name read.
    psRange.setLong(1, fk);
    ResultSet rangeResults = psRange.executeQuery();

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
      if (actionName == null) {
        actionName = rangeResults.getString(tv.AUDIT_TRAIL_TABLE.actionName.toString());
      }
    }
    // No linked audit rows means no details, so null is returned.
    if (lowPk == Long.MAX_VALUE || highPk == -1 || actionName == null) {
      return null;
    }
    // The second pass reads executing-action events of that action and flow chart within the key
    // range, ordered by creation, and wraps each time and message in event-message elements.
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
    psDetails.setString(5, ExecutingActionEvent.class.getName());

    ResultSet rsDetails = psDetails.executeQuery();

    StringBuffer result = new StringBuffer(ElementNames.open("event-messages"));

    while (rsDetails.next()) {
      result.append(ElementNames.open("event-message"));
      result.append(ElementNames.open("time"));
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
    // Builds a report from flow chart runs (action_name NULL) matching the name rules, optionally
    // within the four-way time window. Rows are ordered by name and key and limited by the
    // dialect's max-results wrapper.
    boolean bounded = (lowerBound != null && upperBound != null);

    RunHistoryTable table = tv.RUN_HISTORY_TABLE;

    StringBuffer searchStr = new StringBuffer(namespace);

    StringBuffer sql = new StringBuffer(new StringBuffer().append("SELECT ").append(table.pk)
        .append(", ").append(table.namespace).append(", ").append(table.exit_time).append(", ")
        .append(table.success_status).append(", ").append(table.premature).append(" FROM ")
        .append(table).append(" WHERE ").append(table.namespace).toString());

    if (namespace.endsWith("/")) {
      sql.append(" LIKE ?");
      searchStr.append("%");
    } else if (isWildCardQuery(namespace)) {
      sql.append(" LIKE ?");
    } else {
      sql.append(" = ?");
    }

    sql.append(new StringBuffer().append(" AND ").append(table.action_name).append(" IS NULL")
        .toString());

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

    ps.setString(1, searchStr.toString());

    // Positions 2 to 10 follow the four window tests; the last three are lower, lower and -1 for
    // the open-run test.
    if (bounded) {
      ps.setLong(2, lowerBound.getTime());
      ps.setLong(3, upperBound.getTime());
      ps.setLong(4, lowerBound.getTime());
      ps.setLong(5, upperBound.getTime());
      ps.setLong(6, lowerBound.getTime());
      ps.setLong(7, upperBound.getTime());
      ps.setLong(8, lowerBound.getTime());
      ps.setLong(9, lowerBound.getTime());
      ps.setLong(10, -1);
    }
    ResultSet rs = ps.executeQuery();

    MetricReport report = new MetricReport(namespace, lowerBound, upperBound);

    while (rs.next()) {
      // A run counts as running when its exit time is -1; the group name is stripped from each
      // name.
      report.add(rs.getLong(table.pk.toString()), CommandUtil.removeGroupName(groupName, rs
          .getString(table.namespace.toString())), rs.getLong(table.exit_time.toString()) == -1,
          rs.getBoolean(table.success_status.toString()), rs.getBoolean(table.premature
              .toString()));
    }
    return report;
  }


  /**
   * A simple query against the key table, usable to check that a connection works.
   */
  public String getIsValidSqlStatement() {
    return new StringBuffer().append("SELECT ")
        .append(master.getStore().getTableValidator().PK_TABLE_PK).append(" FROM ")
        .append(master.getStore().getTableValidator().PK_TABLE).toString();
  }

  
  /**
   * Appended after table names in the FROM clauses of selects that should lock.
   */
  protected abstract String getLockingText();

    
  /**
   * Text placed right after SELECT to limit rows, used by findFlowChartElements.
   */
  protected abstract String getTopLimitingText(int limit);


  /**
   * Text placed after the WHERE filters, before ORDER BY.
   */
  protected abstract String getMiddleLimitingText(int limit);


  /**
   * Text placed at the very end, after ORDER BY.
   */
  protected abstract String getBottomLimitingText(int limit);


  /**
   * Suffix appended at the end of selects that only read.
   */
  public abstract String getReadOnlyText();


  /**
   * Suffix appended at the end of selects that should lock rows for update.
   */
  public abstract String getUpdateText();

  
  /**
   * Appended after the table name in UPDATE and DELETE statements.
   */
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
    // A null or empty query means the dialect has none, and nothing is executed.
    String deadlockPriorityQuery = master.getStore().getDeadlockPriorityQuery();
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
    // Finds the next effective priority above the given one among WAITING or FINISHED rows due
    // before the given time. Placeholders are the priority, then the time.
    return new StringBuffer().append("SELECT MIN(").append(tv.READY_TABLE.effectivePriority)
      .append(") FROM ").append(tv.READY_TABLE).append(" WHERE ").append(tv.READY_TABLE.effectivePriority)
      .append(" > ? AND ").append(tv.READY_TABLE.executionTime).append(" < ? AND (")
      .append(tv.READY_TABLE.state).append(" = '")
      .append(SubState.WAITING).append("' OR ").append(tv.READY_TABLE.state)
      .append(" = '").append(SubState.FINISHED).append("')").append(
          getReadOnlyText())
      .toString();
    
  }



  /**
   * Case-insensitive lookup: both the column and the argument are lower-cased. Null when no flow
   * chart matches.
   */
  public Long getFlowChartSeal(Connection con, String name) throws SQLException {
    Long retVal = null;
    PreparedStatement ps = con
        .prepareStatement(new StringBuffer().append("SELECT ")
            .append(tv.FLOW_CHART_TABLE_SEAL).append(" FROM ").append(tv.FLOW_CHART_TABLE)
            .append(" WHERE lower(").append(tv.FLOW_CHART_TABLE_NAME).append(") = ?").toString());
    ps.setString(1, name.toLowerCase());
    ResultSet rs = ps.executeQuery();
    if (rs.next()) {
      retVal = Long.valueOf(rs.getLong(1));
    }
    return retVal;
  }

  
  /**
   * Selects the ready rows of one flow chart name joined to its flow chart row, using aliases r
   * and f. READY_PK and FLOW_CHART_PK name the two key columns so they can be read by name.
   */
  public String buildChosenSqlStatement() {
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
   * Prefixes a column with an alias and a dot, for example r followed by the column text.
   */
  public String as(String pre, Column column) {
    return new StringBuffer().append(pre).append(".").append(column).toString();
  }
    

  
  /**
   * Run average columns for one namespace matched with LIKE, with the read-only suffix.
   */
  public String makeSelectStartTimeFromFCName(RunAverageTable runAverageTable) {
    return new StringBuffer().append("SELECT ").append(runAverageTable.start_time).append(", ").append(
        runAverageTable.average_run_time).append(", ").append(runAverageTable.average_wait_time).append("  FROM ")
        .append(runAverageTable).append(" WHERE ").append(runAverageTable.namespace).append(" like ?").append(
            getReadOnlyText())
        .toString();
  }

  
  /**
   * Builds the candidate select for job selection. Placeholders are the maximum effective
   * priority, the last namespace (only when given), the latest execution time, the lowest ready
   * key and the earliest execution time. Rows in WAITING, PARENTING_FINISHED, AGENT_FINISHED or
   * FINISHED qualify, ordered by effective priority, then execution time, then key, all ascending.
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
    if ( lastNamespace != null ) {
      sql = new StringBuffer().append(sql).append(
          as("r",tv.READY_TABLE.namespace)).append(" > ? AND ").toString();
    }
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
  
  
  /**
   * Participant, confirmation type and external flag of one trigger's confirmations, with the
   * update text so the rows can be locked.
   */
  public String makeSelectParticipantsOfBpTrigger() {
    return new StringBuffer().append("SELECT ").append(tv.BPT_CONFIRM_TABLE.participant).append(
        ", ").append(tv.BPT_CONFIRM_TABLE.confirmationType).append(", ").append(
        tv.BPT_CONFIRM_TABLE.externalParticipant).append(" FROM ").append(
        tv.BPT_CONFIRM_TABLE).append(" WHERE ").append(tv.BPT_CONFIRM_TABLE.bpTriggerVariable)
        .append(" = ? ").append(getUpdateText()).toString();
  }


  /**
   * Builds collaborators in dependency order. The table validator comes first, since every other
   * part builds SQL from it. Then come signal, messaging, the inserter, retriever, deleter and
   * modifier (which all receive this store), the job selection strategy, the key generator, the
   * signal handler and the cluster store, and finally the store adapter.
   */
  public SqlStore(Master m, ConnectionPool pool, DatabaseInfo dbInfo,
      JobSelectionStrategy jobSelectionStrategy, String tablePrefix, boolean isRenameColumnNeeded) {
    this.connectionPool = pool;
    this.master = m;
    this.dbInfo = dbInfo;

    tv = new TableValidator(master.getConfiguration(), tablePrefix, dbInfo, master.getSystemLogger(), isRenameColumnNeeded);

    this.signal = new SignalsEnabled(this);

    this.message = new MessagingStore(new SqlPublisherAdminStore(master, this),
        new SqlMessageAdminStore(master, this));
    
    sqlFlowChartInserter = new SqlFlowChartInserter(this);
    
    sqlFlowChartRetriever = new SqlFlowChartRetriever(this);
    sqlFlowChartDeleter = new SqlFlowChartDeleter(master, this);
    sqlModify = new SqlFlowChartModify(this);

    this.jobSelectionStrategy = jobSelectionStrategy;
    jobSelectionStrategy.setStore(this);

    pkGen = new ThreadedPkGen(master);

    signalHandler = new SignalHandlerThread(master);

    this.clusterStore = new SqlClusterStore(this, tv);

    // setup storeAdapter
    if (!master.getConfiguration().getCacheType().equals(CacheType.NONE)) {

      // Cache type NONE uses the direct database adapter. LOCAL loads the local cached adapter and
      // any other type the network one, both by name and through their Master constructor.
      try {
        Class cachedStoreAdapter;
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
        this.storeAdapter = (StoreAdapter) constructor.newInstance(this.master);

      } catch (Exception e) {
        // A failure to load or build the cached adapter is logged as SEVERE, and the store falls
        // back to the database adapter instead of failing.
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
    // Delegates with isRenameColumnNeeded set to false.
    this(m,pool,dbInfo, jobSelectionStrategy, tablePrefix, false);
  }


  /**
   * Throws any throwable, checked or not, without declaring or wrapping it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    // The cast to T is unchecked and erased, so the original throwable propagates unwrapped. The
    // declared RuntimeException return lets a caller write throw rethrow$(e).
    throw (T) thrown;
  }
}    //end class SqlStore
