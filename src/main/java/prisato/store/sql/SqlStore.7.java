package prisato.store.sql;
import flux.EngineException;
import flux.FlowChart;
import flux.FlowChartIterator;
import flux.FlowContext;
import flux.SubState;
import flux.SuperState;
import flux.logging.Level;
import flux.logging.Logger;
import prisato.FlowChartImpl;
import prisato.FlowChartResultImpl;
import prisato.FlowContextImpl;
import prisato.Master;
import prisato.NestedSQLException;
import prisato.VariableCache;
import prisato.audittrail.AuditTrailNetworkBroadcaster;
import prisato.audittrail.FlowChartInfo;
import prisato.audittrail.FlowContextInfo;
import prisato.enginecommands.NamespaceCommand;
import prisato.logging.messages.JobMessages;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public abstract class SqlStore {

    protected Master master;

    private SqlFlowChartInserter sqlFlowChartInserter;

    private final DatabaseInfo dbInfo;

    protected final TableValidator tv;

    private StoreAdapter storeAdapter;

    /**
     * Builds a name query and returns {sql, searchStr}; the caller binds searchStr at index 1 and
     * the is-template flag at index 2. A directory namespace becomes a prefix match (e.g. "/a/" is
     * bound as "/a/%"), a namespace with database wildcards is passed to LIKE unchanged, and any
     * other name must match exactly.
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

        // The template condition must follow the name condition so that the parameter order stays
        // name, then template flag.
        sql = new StringBuffer().append(sql).append(" AND ").append(tv.FLOW_CHART_TABLE_IS_TEMPLATE).append(" = ?").toString();

        sql = new StringBuffer().append(sql).append(" ORDER BY ").append(tv.FLOW_CHART_TABLE_NAME).append(" ASC").toString();
        return new String[] { sql, searchStr };
    }

    protected boolean isWildCardQuery(String nameSpace) {
        return NamespaceCommand.containsDatabaseWildCards(nameSpace);
    }

    public FlowChartIterator getFlowChartResultByState(Master master, Connection con,
            String namespace, SuperState superState, SubState subState) throws SQLException {
        return new FlowChartResultImpl(master, con, executeByStateWithNameSpace(con, namespace,
                superState, subState), new FlowChartResultImpl.DifferentThreadStrategy());
    }

    private final ResultSet executeByStateWithNameSpace(Connection con, String namespace, SuperState superState,
            SubState subState) throws SQLException {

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

        // Built here but appended only after the optional state filters, because ORDER BY must
        // come after every WHERE condition.
        String orderClause = new StringBuffer().append(" ORDER BY ").append(superStateColumn).append(" ASC,").append(subStateColumn)
                .append(" ASC, ").append(tv.FLOW_CHART_TABLE_NAME.fqColumnName()).append(" ASC").toString();

        // ANY adds no filter, so it also takes no parameter; the binding below must skip the same
        // cases in the same order.
        if (superState != SuperState.ANY) {
            sql = new StringBuffer().append(sql).append(" AND ").append(superStateColumn).append(" = ?").toString();
        }

        if (subState != SubState.ANY) {
            sql = new StringBuffer().append(sql).append(" AND ").append(subStateColumn).append(" = ?").toString();
        }

        sql = new StringBuffer().append(sql).append(orderClause).toString();

        PreparedStatement ps = con.prepareStatement(sql);

        int index = 1; // jdbc index starts at 1
        if (isDirectory(namespace)) {
            namespace = new StringBuffer().append(namespace).append("%").toString();
        }
        // The namespace is always the first placeholder, ahead of the optional super state and sub
        // state.
        ps.setString(index++, namespace);

        if (SuperState.ANY != superState) {
            ps.setString(index++, superState.toString());
        }

        if (SubState.ANY != subState) {
            ps.setString(index++, subState.toString());
        }

        return ps.executeQuery();
    }

    public long recover(Master master, Connection con, String nameSpace, boolean skipOffendingAction, Logger log)
            throws SQLException, EngineException {

        String searchStr = nameSpace;

        StringBuffer sb = new StringBuffer();
        boolean isDirectory = isDirectory(nameSpace);

        // The seal is updated before the failed rows are read, so it is applied to the same names
        // that the SELECT below matches.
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

        // Selected as column 9, but read only when skipOffendingAction is true.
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

        // Only ready rows in the FAILED sub state are recovered.
        ps.setString(1, SubState.FAILED.toString());
        ps.setString(2, searchStr);

        ResultSet rs = ps.executeQuery();

        // Points each row back at its resume action and resume context, clears both resume columns
        // and the failed error, and sets the row to NORMAL/WAITING. The state values are written
        // into the SQL as literals from the enums' toString.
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
            long resumeFlowContextPk = rs.getLong(tv.READY_TABLE.resumeFlowContext.toString());
            // getObject is used so that a SQL NULL stays null; getLong would return 0, which could
            // not be told apart from a key.
            Number failedErrorPk = (Number) rs.getObject(5);
            long seal = rs.getLong(6);
            long flowChartPk = rs.getLong(7);
            String flowChartName = rs.getString(8);

            // The error result row is deleted before the update below sets failedError to NULL,
            // which removes this row's link to it.
            if (failedErrorPk != null) {
                tv.ERROR_RESULT_TABLE.delete(con, failedErrorPk.longValue(), this);
            }

            if (skipOffendingAction) {
                Number errorActionPk = (Number) rs.getObject(9);

                if (errorActionPk != null) {
                    // Marks the action that failed with skip state 2; updateSkipFlag only changes
                    // actions whose current skip value is above 0.
                    updateSkipFlag(con, errorActionPk.longValue(), 2);
                }
            }

            ps2.setLong(1, resumeActionPk);
            ps2.setLong(2, resumeFlowContextPk);
            // The NULL type comes from dbInfo, so each database receives its own mapping of
            // BIGINT.
            ps2.setNull(3, dbInfo.getMappedSqlType(Types.BIGINT));
            ps2.setNull(4, dbInfo.getMappedSqlType(Types.BIGINT));
            ps2.setLong(5, readyPk);

            // The statement is reused for every row, and total counts only the ready rows this
            // update changed.
            total += ps2.executeUpdate();
            ps2.clearParameters();
            // These follow-up steps run once per recovered row, after its update.
            removeErrorHandler(con, flowChartPk, readyPk, seal, flowContextPk, log);
            broadcastNetworkAuditForFlowChartRecover(flowChartName, flowContextPk);
            storeAdapter.removeNode(flowChartName, log);
        }

        return total;
    }

    /**
     * Sets the skip value only when the current value is greater than 0. An action whose value is
     * 0, or a pk with no row, is left unchanged without an error.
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
     * Any failure is caught and logged as a warning, so a broken broadcaster never aborts the
     * recovery. The event marks the recovered flow context as deleted.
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
     * Publishes a deleted flag for the flow chart; any exception is logged as a warning and not
     * rethrown.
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
     * Publishes a paused flag for the flow chart; any exception is logged as a warning and not
     * rethrown.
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
     * Only queues a DELETE into the script; nothing runs until the script is executed. The pk list
     * is turned into the WHERE condition by SqlFlowChartDeleter.addSubquery.
     */
    public void delete(DatabaseScript script, Table table, Column pkColumn, List pks) {
        StringBuffer sb = new StringBuffer();
        sb.append(new StringBuffer().append("DELETE FROM ").append(table).append(getRowLockingText()).append(" WHERE ").append(pkColumn).toString());
        SqlFlowChartDeleter.addSubquery(sb, pks, false);
        script.add(new Statement(getDatabaseInfo(), sb.toString()));
    }

    /**
     * Returns an open ResultSet for timer triggers that are due before upperBound. The caller must
     * consume and close it.
     */
    public ResultSet forecast(Master master, Connection con, String nameSpace, Date upperBound) throws SQLException {
        String searchStr = nameSpace;
        // The bound is inlined as epoch milliseconds, e.g. an upperBound of 1000 ms yields "<
        // 1000". Only the name is a bound parameter.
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

        // The order is trigger date, then flow chart name, then action name, so triggers due at
        // the same time come back in a stable order.
        sql = new StringBuffer().append(sql).append(" ORDER BY ").append(stdName).append(",").append(fcName).append(",").append(actionName)
                .append(" ASC").toString();

        PreparedStatement ps = con.prepareStatement(sql);

        ps.setString(1, searchStr);

        return ps.executeQuery();
    }

    /**
     * The context row and its variables go into one script and run in a single execute. The
     * context insert is queued first, ahead of its variables.
     */
    public FlowContext makeNewFlowContext(Connection con, FlowChart flowChart, Logger log) throws SQLException {

        long newFlowContextPk = getNextPk();

        // A new context starts with an empty variable cache.
        VariableCache theCache = new VariableCache();

        DatabaseScript script = new DatabaseScript();

        sqlFlowChartInserter.insertFlowContext(script, newFlowContextPk);

        insertVariablesInDatabase(con, theCache, script, newFlowContextPk);

        script.execute(con);

        log.fine(JobMessages.makeNewFlowContext(newFlowContextPk));

        return makeFlowContextImpl(newFlowContextPk, master, con, (FlowChartImpl) flowChart, log);
    }

    public FlowContext makeNewFlowContextFrom(Connection con, FlowChart flowChart, long flowContextPkToCloneFrom,
            FlowContext flowContextToCloneFrom, Logger log) throws SQLException {

        long newFlowContextPk = getNextPk();

        VariableCache theCache = null;

        try {
            // With no live context given, the variables are loaded from the database by pk.
            // Otherwise the in-memory cache is cloned, so the two contexts do not share one cache.
            if (flowContextToCloneFrom == null) {
                theCache = loadVariableCache(con, flowContextPkToCloneFrom, log);
            } else {
                theCache = (VariableCache) ((FlowContextImpl) flowContextToCloneFrom).getVariableCache().clone();
            }
        } catch (CloneNotSupportedException e) {
            // A clone failure is wrapped so that callers only need to handle SQLException.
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
     * For a directory, each matching top-level flow chart is paused. Names containing '$' are
     * skipped here because pauseFlowChart pauses the sub flow charts of its parent. Returns the
     * number of ready rows set to PAUSED.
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
        if (name.indexOf('$') > -1) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Lists the flow chart names of ready rows that are not FAILED and match the LIKE pattern.
     * There is no DISTINCT, so a name appears once for each of its ready rows.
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
     * The name is matched with LIKE, so any wildcards in it widen the match. FAILED rows keep
     * their state. The seal is updated first, then sub flow charts are paused, and only then are
     * this chart's own rows updated.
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

}
