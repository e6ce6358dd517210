package prisato.store.sql;
import flux.EngineException;
import flux.ErrorResult;
import flux.FlowChartElement;
import flux.SubState;
import flux.SuperState;
import flux.TimeExpression;
import flux.logging.Logger;
import prisato.FlowChartElementImpl;
import prisato.Master;
import prisato.core.Assigned;
import prisato.enginecommands.CommandUtil;
import prisato.logging.messages.JobMessages;
import prisato.store.MessagingStore;
import prisato.store.sql.persist.TimerTriggerStrategy;
import prisato.store.sql.persist.VariableFinder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

public abstract class SqlStore {

    protected Master master;

    private MessagingStore message;

    protected final TableValidator tv;

    private final DatabaseInfo dbInfo;

    /**
     * Pauses every sub flow chart below the namespace, at any depth, except those in FAILED.
     */
    private final void pauseSubFlowCharts(Connection con, String namespace) throws SQLException {
        java.util.List rs = retrieveAllSubFlowChartNamesInNamespaceFromReadyTable(con, namespace);
        Iterator name_iter = rs.iterator();
        while (name_iter.hasNext()) {
            pauseFlowChart(con, (String) name_iter.next());
        }
    }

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

        // Matches every row whose name starts with the namespace followed by '$', at any depth
        // below it. Rows in FAILED are left out.
        retrieveSubFlowNames.setString(1, (namespace + "$%"));
        retrieveSubFlowNames.setString(2, SubState.FAILED.toString());

        ResultSet rs = retrieveSubFlowNames.executeQuery();

        java.util.List subFlowChartNames = new ArrayList();
        while (rs.next()) {
            subFlowChartNames.add(rs.getString(1));
        }
        return subFlowChartNames;
    }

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

    private final boolean isDirectSubFlowChart(String namespace) {
        StringTokenizer tokenizer = new StringTokenizer(namespace, "$");
        // The name is split on '$' and empty pieces are skipped. "a$b$c" gives three tokens and
        // counts as direct, while "a$b$c$d" gives four and does not.
        if (tokenizer.countTokens() > 3) {
            return false;
        }
        return true;
    }

    public long resume(Connection con, String namespace, Logger log) throws SQLException {
        long count = 0L;
        // A name ending in '/' is treated as a directory, and '%' makes it match every flow chart
        // under it. Sub flow charts are skipped here because the recursion reaches them through
        // their parent.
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

    private final long resumeFlowChartRecursively(Connection con, String namespace)
            throws SQLException {
        // The seal is updated at every level the recursion visits, before any state is changed.
        updateFlowChartSealToBlockOthers(con, namespace);
        java.util.List subFlowChartNames =
                retrieveDirectSubFlowChartNamesFromReadyTable(con, namespace);
        // A flow chart with no direct children goes from PAUSED to WAITING. Otherwise every child
        // is resumed first and the parent then goes to PARENTING. The children's counts are
        // discarded, so only the caller's own level is counted.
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

        ps.setString(1, SubState.WAITING.toString());
        ps.setBoolean(2, false);
        ps.setString(3, namespace);
        ps.setString(4, SubState.PAUSED.toString());
        count = ps.executeUpdate();

        // Only rows with no execution time get the current time; rows that already have one keep
        // it. This step does not look at the state.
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
        // Sub flow charts report zero, so only top-level flow charts add to the resume count.
        if (isSubFlowChart(namespace))
            return 0;
        else
            return count;
    }

    /**
     * Used for a parent whose children were just resumed. Only a PAUSED parent moves to PARENTING.
     */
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
        // A '$' in the name marks a sub flow chart, and sub flow charts report zero.
        if (namespace.indexOf('$') > -1)
            return 0;
        else
            return count;
    }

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

        // Clears the interrupted flag and the seal only if the row is still PAUSED under the same
        // seal. If the state or the seal has changed, nothing is updated and false is returned.
        PreparedStatement ps =
                con.prepareStatement("UPDATE " + tv.READY_TABLE + getRowLockingText() + " SET "
                        + tv.READY_TABLE.interrupted + " = ?, " + tv.READY_TABLE.seal + " = ? "
                        + "WHERE " + ((Table) tv.READY_TABLE).pk + " = ? AND " + tv.READY_TABLE.seal
                        + " = ? AND " + tv.READY_TABLE.state + " = ?");

        ps.setBoolean(1, false);
        // setNull needs an SQL type, so the BIGINT type is mapped for this database first.
        ps.setNull(2, dbInfo.getMappedSqlType(Types.BIGINT));
        ps.setLong(3, assigned.getReadyPk());
        ps.setLong(4, assigned.getSeal());
        ps.setString(5, SubState.PAUSED.toString());

        return ps.executeUpdate() == 1;

    }

    public void updateReadyTableAfterInterruptWithStateChange(Connection con, Assigned assigned,
            Logger log) throws SQLException {

        // Unlike the variant above, there is no state condition: any row with the matching seal
        // becomes WAITING with its seal cleared. The update count is not checked, so a seal that
        // no longer matches changes nothing and raises nothing.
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
     * Returns null when no row has this key or the selected context column is null.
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

    public TimeExpression getTimeExpression(Master master, Connection con, long flowChartPk,
            String timerTriggerName, long timeExpressionPk) {
        VariableFinder vr = new VariableFinder(this);
        try {
            // An SQLException is swallowed, and the caller gets null.
            return ((TimeExpression) vr.retrieve(con, master.getStore(), timeExpressionPk,
                    TimerTriggerStrategy.VARIABLE_NAME, new LinkedList()));
        } catch (SQLException e) {
            return null;
        }
    }

    /**
     * True only when exactly one unfinished row remains for this flow chart in the given super
     * state. Zero or several rows give false.
     */
    public boolean isLastJobInReady(Connection con, String flowChartName, String superState,
            Logger log) throws SQLException {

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

    /**
     * True only when the row exists and is not FINISHED.
     */
    public boolean isJobInReadyTable(Connection con, long pk, Logger log) throws SQLException {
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
        // The key is taken before the insert, and the same key is returned to the caller.
        long pk = getNextPk();
        tv.ERROR_RESULT_TABLE.insert(con, pk, errorResult.message, errorResult.throwingAction,
                errorResult.clazz, errorResult.stackTrace, errorResult.exception);
        return pk;
    }

    public MessagingStore getMessagingStore() {
        return message;
    }

    protected boolean isDirectory(String nameSpace) {
        return nameSpace.endsWith("/");
    }

    /**
     * True if any row on this action is PAUSED, TRIGGERING or WAITING. No rows gives false.
     */
    public boolean isBpTriggerCurrentActionAndInCorrectState(Connection con, String flowChart,
            long actionId) throws SQLException {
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

        // A null or ANY state adds no filter. Parameters are numbered only for the filters in use,
        // superState before subState, which matches the order of the clauses in the SQL.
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

        // A directory namespace is matched as a prefix, in the same way as in resume.
        if (namespace.endsWith("/")) {
            namespace = namespace + "%";
        }

        int index = 1;

        ps.setString(index, namespace);// Flow Chart name

        if (useSuperState) {
            ps.setString(++index, superState.toString());
        }

        if (useSubState) {
            ps.setString(++index, subState.toString());
        }

        // The caller owns this result set. The statement stays open because closing it would also
        // close the result set.
        return ps.executeQuery();

    }

    // All the information about a FlowChart Element in the 'ready' table
    public FlowChartElement getFlowChartElementByPk(Connection con, long readyPk,
            boolean stripGroupName) throws SQLException, EngineException {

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

        // With deadlines enabled the query joins the flow chart table by name. A ready row with no
        // matching flow chart row then returns nothing, and the method returns null.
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

            // Run averages are read only when run history is disabled, and only the first matching
            // row is used. Otherwise all three values stay at -1.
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
            // getObject keeps a null failed error distinct from zero.
            Number failedError = (Number) rs.getObject(8);

            String statusMessage = null;

            // Zero only when the deadline columns are part of the query
            int columnOffest = 2;

            if (master.getConfiguration().getFlowChartDeadlinesEnabled()) {
                columnOffest = 0;
                deadline = rs.getTimestamp(9);
                deadlineStatus = rs.getInt(10);
            }

            // Without deadlines the error action and status message sit right after the failed
            // error, at columns 11 - 2 = 9 and 12 - 2 = 10. With deadlines, columns 9 and 10 hold
            // the deadline and its status, so they shift to 11 and 12.
            Number originalErrorAction = (Number) rs.getObject(11 - columnOffest);

            boolean skippable = false;

            // A null error action means the element is not skippable.
            if (originalErrorAction != null) {
                skippable = isSkippable(con, originalErrorAction.longValue());
            }

            statusMessage = rs.getString(12 - columnOffest);

            FlowChartElementImpl impl = null;

            // If building the element throws, the exception is printed and null is returned, the
            // same as for a missing row.
            try {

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
                e.printStackTrace();
            }

            return impl;
        }

        return null;
    }
}
