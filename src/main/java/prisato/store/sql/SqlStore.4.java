package prisato.store.sql;

import flux.Action;
import flux.EngineException;
import flux.FlowContext;
import flux.SubState;
import flux.SuperState;
import flux.logging.Logger;
import prisato.ErrorMessages;
import prisato.core.Assigned;
import prisato.core.superstate.AbstractSuperState;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

/**
 * A store that uses raw sql to store and retrieve data.
 */
public abstract class SqlStore {
    private SqlFlowChartRetriever sqlFlowChartRetriever;
    protected SqlFlowChartDeleter sqlFlowChartDeleter;
    /**
     * Supplies the SQL type used when binding NULL values.
     */
    private final DatabaseInfo dbInfo;

    protected final TableValidator tv;

    /**
     * Removes the flow context variables referenced by the ready row, then the row itself. The
     * delete is queued as the script's last statement so that it runs after the variable removal.
     * The select is closed before the script executes. The result is whatever the script's
     * execution returns.
     */
    public long removeFromReadyTable(Connection con, long flowChartPk, long readyPk, Logger log) throws SQLException {
        // first remove the flowcontext
        String selectSql = new StringBuffer().append("SELECT ").append(tv.READY_TABLE.flowContext).append(" FROM ")
                .append(tv.READY_TABLE).append(" WHERE ").append(((Table) tv.READY_TABLE).pk).append(" = ?")
                .append(getUpdateText()).toString();
        PreparedStatement selectPs = con.prepareStatement(selectSql);
        selectPs.setLong(1, readyPk);
        ResultSet rs = selectPs.executeQuery();
        DatabaseScript script = new DatabaseScript();
        while (rs.next()) {
            sqlFlowChartDeleter.removeFlowContextVariable(con, script, rs.getLong(1), log);
        }

        selectPs.close();
        // then remove any from the ready table

        script.setLastStatement(tv.READY_TABLE.getDeleteStatement(readyPk));
        return script.execute(con);
    }

    public Action retrieveAction(Connection con, long flowChartPk, long actionPk, boolean forRuntime, Logger log)
        throws SQLException {

        return sqlFlowChartRetriever.retrieveAction(actionPk, con, log);
    }

    /**
     * True only when the ready row exists and still carries this seal. A row that was resealed by
     * another holder or deleted counts 0 and gives false.
     */
    public boolean isSealStillOurs(Connection con, long readyPk, long seal, long jobId) throws SQLException {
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

    /**
     * Clears seal and instance and reschedules the row, but only while the row still has the given
     * seal. If the seal has changed, no row is updated and the caller is not told.
     */
    public void unsealWithEngineStopPolicy(Connection con, long flowChartPk, boolean expedite, long seal, long readyPk,
            long nextExecutionTime, SubState state, Logger log) throws SQLException {
        PreparedStatement readyAction = con.prepareStatement(new StringBuffer().append("UPDATE ")
                .append(tv.READY_TABLE).append(getRowLockingText()).append(" SET ").append(tv.READY_TABLE.seal)
                .append(" = ?, ").append(tv.READY_TABLE.state).append(" = ?, ").append(tv.READY_TABLE.instance)
                .append(" = ?, ").append(tv.READY_TABLE.executionTime).append(" = ?, ")
                .append(tv.READY_TABLE.expedited).append(" = ? WHERE ").append(tv.READY_TABLE.seal).append(" = ? AND ")
                .append(((Table) tv.READY_TABLE).pk).append(" = ?").toString());
        // Seal and instance are cleared using the database's mapped type for BIGINT.
        readyAction.setNull(1, dbInfo.getMappedSqlType(Types.BIGINT));
        readyAction.setString(2, state.toString());
        readyAction.setNull(3, dbInfo.getMappedSqlType(Types.BIGINT));
        readyAction.setLong(4, nextExecutionTime);
        readyAction.setBoolean(5, expedite);
        readyAction.setLong(6, seal);
        readyAction.setLong(7, readyPk);
        readyAction.executeUpdate();
    }

    /**
     * Clears the seal with no seal condition, so the row is released whoever holds it.
     */
    public void unseal(Connection con, long readyTablePk) throws SQLException {
        PreparedStatement ps = con.prepareStatement(new StringBuffer().append("UPDATE ").append(tv.READY_TABLE)
                .append(getRowLockingText()).append(" SET ").append(tv.READY_TABLE.seal).append(" = ? WHERE ")
                .append(((Table) tv.READY_TABLE).pk).append(" = ?").toString());
        ps.setObject(1, null, Types.BIGINT);
        ps.setLong(2, readyTablePk);
        ps.executeUpdate();
    }

    /**
     * Returns true only when exactly one row matched, which means the caller's seal was still on
     * the row. False means another holder has the row or it no longer exists.
     */
    public boolean updateReadyTable(Connection con, long nextActionPk, Assigned assigned, Logger log)
        throws SQLException {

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

    /**
     * With a stale seal no row matches, and the heartbeat is silently left unchanged.
     */
    public void updateHeartbeat(Connection con, long readyPk, long seal, long time) throws SQLException {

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

        PreparedStatement readyAction = con.prepareStatement(new StringBuffer().append("UPDATE ")
                .append(tv.READY_TABLE).append(getRowLockingText()).append(" SET ").append(tv.READY_TABLE.action)
                .append(" = ?, ").append(tv.READY_TABLE.state).append(" = ?, ").append(tv.READY_TABLE.executionTime)
                .append(" = ?, ").append(tv.READY_TABLE.seal).append(" = ?, ").append(tv.READY_TABLE.instance)
                .append(" = ?, ").append(tv.READY_TABLE.expedited).append(" = ? WHERE ").append(((Table) tv.READY_TABLE).pk)
                .append(" = ? AND ").append(tv.READY_TABLE.seal).append(" = ?").toString());

        readyAction.setLong(1, nextActionId);
        // A null execution date leaves the row TRIGGERING with no execution time. Otherwise the
        // row is WAITING until the date, which is stored as the milliseconds from getTime().
        if (executionDate == null) {
            readyAction.setString(2, SubState.TRIGGERING.toString());
            readyAction.setNull(3, dbInfo.getMappedSqlType(Types.BIGINT));
        } else {
            readyAction.setString(2, SubState.WAITING.toString());
            readyAction.setLong(3, executionDate.getTime());
        }
        // Seal and instance are both cleared, so the row is released and the caller no longer
        // holds it after this call.
        readyAction.setNull(4, dbInfo.getMappedSqlType(Types.BIGINT));
        readyAction.setNull(5, dbInfo.getMappedSqlType(Types.BIGINT));
        readyAction.setBoolean(6, assigned.isExpedite());
        readyAction.setLong(7, assigned.getReadyPk());
        readyAction.setLong(8, assigned.getSeal());

        String sql = new StringBuffer().append("UPDATE ").append(tv.READY_TABLE).append(getRowLockingText())
                .append(" SET ").append(tv.READY_TABLE.timeOut).append(" = ? WHERE ").append(((Table) tv.READY_TABLE).pk)
                .append(" = ? ").toString();

        // The base text ends with a space after its placeholder, so the appended "AND" still forms
        // valid SQL. When the flag is false, an existing timeout is kept and only a NULL one is
        // filled in.
        if (!updateTimeoutInDatabase) {
            sql = new StringBuffer().append(sql).append("AND ").append(tv.READY_TABLE.timeOut).append(" IS NULL")
                    .toString();
        }

        // The timeout is written only when the first update matched exactly one row. The second
        // statement has no seal condition because the first has just set the seal to NULL.
        if (readyAction.executeUpdate() == 1) {

            PreparedStatement ps = con.prepareStatement(sql);
            ps.setTimestamp(1, timeoutDate);
            ps.setLong(2, assigned.getReadyPk());
            ps.executeUpdate();
        }

    }

    /**
     * Sets FINISHED only while the caller's seal is still on the row. The result is false
     * otherwise.
     */
    public boolean updateReadyTableToFinished(Connection con, Assigned assigned, String superState, Logger log)
        throws SQLException {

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
        Action action = assigned.getFlowChart().getAction(errorActionName);

        // The error action key is looked up only for skippable actions. In every other case, or
        // when no row matches, errorActionPk stays null and the column is written as NULL.
        if (action.isSkippable()) {
            errorActionPk = getActionPk(con, flowChartName, errorActionName);
        }

        String sql = new StringBuffer().append("UPDATE ").append(tv.READY_TABLE).append(getRowLockingText())
                .append(" SET ").append(tv.READY_TABLE.action).append(" = ?, ").append(tv.READY_TABLE.flowContext)
                .append(" = ?, ").append(tv.READY_TABLE.resumeAction).append(" = ?, ")
                .append(tv.READY_TABLE.resumeFlowContext).append(" = ?, ").append(tv.READY_TABLE.superState)
                .append(" = ?, ").toString();

        sql = new StringBuffer().append(sql).append(tv.READY_TABLE.failedError).append(" = ? ").toString();
        // The previous fragment ends without a comma, so this one supplies the separator.
        sql = new StringBuffer().append(sql).append(",").append(tv.READY_TABLE.errorAction).append(" = ? ").toString();

        sql = new StringBuffer().append(sql).append("  WHERE ").append(((Table) tv.READY_TABLE).pk).append(" = ? AND ")
                .append(tv.READY_TABLE.seal).append(" = ?").toString();

        PreparedStatement readyAction = con.prepareStatement(sql);

        // Placeholders are bound in the order of the SET list: action, flow context, resume
        // action, resume flow context, super state, failed error and error action. The key and the
        // seal from the WHERE clause come last, nine in all. Adding a column means keeping the SQL
        // and the bindings in step.
        int colCount = 1;

        readyAction.setLong(colCount++, nextActionPk);
        readyAction.setLong(colCount++, nextFlowContext.getId());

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
     * Finds the key of the named action within the named flow chart by joining on the flow chart
     * key. Returns null when there is no such action, and the first row's key if several rows
     * match.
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

    /**
     * Same as the error variant but without the failed error and error action columns. The resume
     * action may be written as NULL.
     */
    public boolean updateReadyTableWithSuperStateChange(Connection con, long nextActionPk,
            FlowContext nextFlowContext, Assigned assigned, AbstractSuperState superState, Logger log)
        throws SQLException {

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

        // This copy must run before the next statement, which overwrites the action column. If the
        // order were reversed, the resume action would record the new action instead of the one
        // that failed.
        PreparedStatement ps = con
            .prepareStatement(new StringBuffer().append("UPDATE ").append(tv.READY_TABLE).append(getRowLockingText())
                    .append(" SET ").append(tv.READY_TABLE.resumeAction).append(" = ").append(tv.READY_TABLE.action)
                    .append(" WHERE ").append(((Table) tv.READY_TABLE).pk).append(" = ?").toString());
        ps.setLong(1, readyPk);
        ps.executeUpdate();

        // No seal condition here, so the update applies whoever holds the row and leaves the seal
        // as it is. The row returns to WAITING with the given error result recorded.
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

    /**
     * The super state is always written as ERROR and the state as FAILED, whatever the name of
     * superState. Only its resume action and resume flow context are used.
     */
    public boolean updateReadyTableForFailedNoCurrentAction(Connection con, long nextActionPk,
            FlowContext nextFlowContext, Assigned assigned, AbstractSuperState superState, Logger log)
        throws SQLException {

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
     * Resets the heartbeat to 0 and clears seal and instance with no seal condition. The result is
     * therefore true whenever the ready row exists.
     */
    public boolean updateReadyTableToJoining(Connection con, Assigned assigned, Logger log) throws SQLException {
        StringBuffer sb = new StringBuffer();

        // The state is written as a literal in the SQL text, not as a parameter. Only the seal,
        // instance and key placeholders are bound below.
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
     * Works like updateReadyTableToJoining but writes the given substate and the error result. The
     * row is released and matched by key alone.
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

        // Placeholder order: failed error, seal, instance, then the key.
        updatePs.setLong(1, errorResultPk);
        updatePs.setNull(2, dbInfo.getMappedSqlType(Types.BIGINT));
        updatePs.setNull(3, dbInfo.getMappedSqlType(Types.BIGINT));

        updatePs.setLong(4, readyPk);

        return updatePs.executeUpdate() == 1;
    }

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

        // The SET writes back the seal the row already holds, so nothing changes and the update
        // only serves as a check. It matches exactly one row only while this flow chart still
        // carries the given seal. Any other count, including zero for a missing flow chart, aborts
        // with an SQLException naming the flow chart.
        if (ps.executeUpdate() != 1) {
            throw new SQLException(ErrorMessages.makeRuntimeSealUpdateFailed(flowChartName, flowChartPk));
        }
    }

}
