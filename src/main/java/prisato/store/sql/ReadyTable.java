/*
 * Maps the READY table to Column objects and builds the SQL that reads and writes its rows. The
 * constructor creates each column through makeColumn with a JDBC type and an optional NOT_NULL
 * attribute. Each query method appends those Column objects into SQL text, so their string form
 * supplies the column names. Rows are found either by flow chart name or by the inherited pk
 * column. Deletes are queued onto a caller's DatabaseScript and run only when that script
 * executes, while updates and selects run at once on the given Connection.
 */
package prisato.store.sql;

import flux.SubState;
import flux.logging.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Object representation of READY table
 */
public class ReadyTable extends Table {
    /**
     * Fields are declared in the same order as the column list of makeInsertIntoTableSql. A column
     * added here must also go into that column list, get one more placeholder, and be created in
     * the constructor.
     */
    public final Column namespace;
    public final Column flowChartName;
    public final Column action;
    public final Column expedited;

    public final Column flowContext;
    public final Column heartbeat;
    public final Column instance;
    public final Column interrupted;
    public final Column seal;
    public final Column superState;
    public final Column state;

    public final Column resumeAction;
    public final Column resumeFlowContext;
    public final Column failedError;
    public final Column executionTime;
    public final Column timeOut;

    /**
     * priority is stored in the ORIGINAL_PRIORITY column, separate from effectivePriority.
     * lastTimeEffectivePriorityChanged is a BIGINT column, not a TIMESTAMP.
     */
    public final Column priority;
    public final Column effectivePriority;
    public final Column lastTimeEffectivePriorityChanged;
    public final Column prioritySource;

    public final Column errorAction;
    /**
     * statusMessage is the only column left out of the insert statement, so new rows start without
     * it. In this class only updateStatusMessage writes it.
     */
    public final Column statusMessage;

    /**
     * Lists 22 columns, starting with the inherited pk, against 22 placeholders. Parameter index n
     * binds the n-th listed column, for example 1 is pk, 12 is state and 22 is errorAction. The
     * callers bind the values.
     */
    public String makeInsertIntoTableSql(SqlStore store) {
        return new StringBuffer().append("INSERT INTO ").append(this).append(
                " (").append(pk).append(", ").append(namespace).append(",")
                .append(flowChartName).append(", ").append(action)
                .append(", ").append(expedited).append(", ").append(
                        flowContext).append(", ").append(heartbeat).append(
                        ", ").append(instance).append(", ").append(interrupted)
                .append(", ").append(seal).append(", ").append(superState)
                .append(", ").append(state).append(", ").append(resumeAction)
                .append(", ").append(resumeFlowContext).append(", ").append(
                        failedError).append(", ").append(executionTime).append(
                        ", ").append(timeOut).append(", ").append(priority)
                .append(", ").append(effectivePriority).append(", ").append(
                        lastTimeEffectivePriorityChanged).append(",").append(
                        prioritySource).append(",").append(errorAction).append(
                        ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")
                .toString();
    }

    /**
     * Only queues the DELETE on the script; no row is removed until the script is executed. Every
     * row whose FLOW_CHART_NAME equals the argument is matched.
     */
    public void deleteByFlowChartName(Connection con, DatabaseScript  script,
            String flowChartName) {
        // this.flowChartName is the Column field, not the String parameter of the same name, which
        // is bound separately as parameter 1.
        Statement s = new Statement(dbInfo, new StringBuffer().append(
                "DELETE FROM ").append(toString()).append(" WHERE ").append(
                this.flowChartName).append(" = ?").toString());
        s.setString(1, flowChartName);
        script.add(s);
    }

    /**
     * Moves every row for the flow chart whose state is WAITING or TRIGGERING to WAITING, and
     * stamps EXECUTION_TIME with the current time in milliseconds. Rows in any other state are
     * untouched, and the update runs immediately.
     */
    public void updateForRaisedSignal(Connection con, String flowChartName,
            SqlStore store) throws SQLException {
        // The store's row-locking text is appended right after the table name, before SET.
        PreparedStatement ps = con.prepareStatement(new StringBuffer().append(
                "UPDATE ").append(this).append(store.getRowLockingText())
                .append(" SET ").append(executionTime).append(" = ?, ").append(
                        state).append(" = ? ").append(" WHERE ").append(
                        this.flowChartName).append(" = ? AND (").append(state)
                .append(" =  ? OR ").append(state).append(" =  ?)").toString());
        ps.setLong(1, System.currentTimeMillis());
        ps.setString(2, SubState.WAITING.toString());
        ps.setString(3, flowChartName);
        ps.setString(4, SubState.WAITING.toString());
        ps.setString(5, SubState.TRIGGERING.toString());
        ps.executeUpdate();
    }

    /**
     * Returns the pk of the first row matching the flow chart name, or null when no row matches.
     * If several rows share the name, which one comes first depends on the database.
     */
    public Long getPk(Connection con, String name) throws SQLException {
        PreparedStatement ps = con.prepareStatement(new StringBuffer().append(
                "SELECT ").append(pk).append(" FROM ").append(this).append(
                " WHERE ").append(flowChartName).append(" = ?").toString());
        ps.setString(1, name);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) { return new Long(rs.getLong(1)); }
        return null;
    }

    /**
     * Returns null only when no row matches. A matching row whose FAILED_ERROR is SQL NULL yields
     * 0, because JDBC getLong maps NULL to 0.
     */
    public Long getErrorResultPk(Connection con, String name) throws SQLException {
        PreparedStatement ps = con.prepareStatement(new StringBuffer().append(
                "SELECT ").append(failedError).append(" FROM ").append(this)
                .append(" WHERE ").append(flowChartName).append(" = ?")
                .toString());
        ps.setString(1, name);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) { return new Long(rs.getLong(1)); }
        return null;
    }

    /**
     * Reverse of getPk: returns FLOW_CHART_NAME for the given pk, or null when no row matches.
     */
    public String getFlowChartNameByPk(Connection con, long pk) throws SQLException {
        PreparedStatement ps = con.prepareStatement(new StringBuffer().append(
                "SELECT ").append(flowChartName).append(" FROM ").append(this)
                .append(" WHERE ").append(this.pk).append(" = ?").toString());
        ps.setLong(1, pk);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) { return rs.getString(1); }
        return null;
    }

    /**
     * Reads the ACTION column of the row with this pk. It returns null when no row matches, and 0
     * when ACTION is SQL NULL.
     */
    public Long getNextActionPk(Connection con, long pk) throws SQLException {
        Long retVal = null;
        PreparedStatement ps = con.prepareStatement(new StringBuffer().append(
                "SELECT ").append(action).append(" FROM ").append(this).append(
                " WHERE ").append(this.pk).append(" = ?").toString());
        ps.setLong(1, pk);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            retVal = new Long(rs.getLong(1));
        }
        return retVal;
    }

    /**
     * The parameter action shadows the field, hence this.action for the column. The same update
     * also resets state to WAITING, so a new action is always paired with the waiting state.
     */
    public void updateNextAction(Connection con, long action, long pk, SqlStore store)
            throws SQLException {
        PreparedStatement ps = con.prepareStatement(new StringBuffer().append(
                "UPDATE ").append(this).append(store.getRowLockingText())
                .append(" SET ").append(state).append(" = ?, ").append(
                        this.action).append(" = ? WHERE ").append(this.pk)
                .append(" = ?").toString());
        ps.setString(1, SubState.WAITING.toString());
        ps.setLong(2, action);
        ps.setLong(3, pk);
        ps.executeUpdate();
    }

    /**
     * Overwrites STATUS for one row by pk; a null message is bound as SQL NULL by setString.
     */
    public void updateStatusMessage(Connection con, long pk, String message,
            SqlStore store) throws SQLException {
        PreparedStatement ps = con.prepareStatement(new StringBuffer().append(
                "UPDATE ").append(this).append(store.getRowLockingText())
                .append(" SET ").append(statusMessage).append(" = ? WHERE ")
                .append(this.pk).append(" = ?").toString());
        ps.setString(1, message);
        ps.setLong(2, pk);
        ps.executeUpdate();
    }

    /**
     * The table is named READY with the given prefix. Passing TableValidator.NOT_NULL marks a
     * column as required, and passing null leaves it nullable.
     */
    public ReadyTable(final DatabaseInfo dbInfo, final String prefix, Logger log) {
        super(dbInfo, "READY", prefix, log);
        this.namespace = makeColumn(dbInfo, "NAMESPACE", Types.VARCHAR,
                TableValidator.NOT_NULL, log);
        this.flowChartName = makeColumn(dbInfo, "FLOW_CHART_NAME",
                Types.VARCHAR, TableValidator.NOT_NULL, log);
        this.action = makeColumn(dbInfo, "ACTION", Types.BIGINT,
                TableValidator.NOT_NULL, log);
        this.expedited = makeColumn(dbInfo, "EXPEDITED", Types.BIT,
                TableValidator.NOT_NULL, log);
        this.flowContext = makeColumn(dbInfo, "FLOW_CONTEXT", Types.BIGINT,
                TableValidator.NOT_NULL, log);
        this.heartbeat = makeColumn(dbInfo, "HEARTBEAT", Types.BIGINT,
                TableValidator.NOT_NULL, log);
        // instance, interrupted and seal are nullable, unlike the identifying and state columns
        // above.
        this.instance = makeColumn(dbInfo, "INSTANCE", Types.BIGINT, null, log);
        this.interrupted = makeColumn(dbInfo, "INTERRUPTED", Types.BIT,
                null, log);
        this.seal = makeColumn(dbInfo, "SEAL", Types.BIGINT, null, log);
        this.superState = makeColumn(dbInfo, "SUPER_STATE", Types.VARCHAR,
                TableValidator.NOT_NULL, log);
        this.state = makeColumn(dbInfo, "STATE", Types.VARCHAR,
                TableValidator.NOT_NULL, log);
        this.resumeAction = makeColumn(dbInfo, "RESUME_ACTION", Types.BIGINT,
                null, log);
        // The database names for the resume flow context and the priority-change time are
        // shortened (RESUME_FLOW_CNTXT, LAST_PRTY_CHANGE), so they differ from the field names.
        this.resumeFlowContext = makeColumn(dbInfo, "RESUME_FLOW_CNTXT",
                Types.BIGINT, null, log);
        this.failedError = makeColumn(dbInfo, "FAILED_ERROR", Types.BIGINT,
                null, log);
        this.executionTime = makeColumn(dbInfo, "EXECUTION_TIME", Types.BIGINT,
                null, log);
        this.timeOut = makeColumn(dbInfo, "TIMEOUT", Types.TIMESTAMP, null, log);

        this.priority = makeColumn(dbInfo, "ORIGINAL_PRIORITY", Types.INTEGER,
                null, log);
        this.effectivePriority = makeColumn(dbInfo, "EFFECTIVE_PRIORITY",
                Types.INTEGER, null, log);
        this.lastTimeEffectivePriorityChanged = makeColumn(dbInfo,
                "LAST_PRTY_CHANGE", Types.BIGINT, null, log);
        
        // prioritySource is a NOT_NULL BIT, so every insert must bind a value at placeholder 21.
        this.prioritySource = makeColumn(dbInfo, "PRIORITY_SOURCE",
                Types.BIT, TableValidator.NOT_NULL, log);
        
        this.errorAction = makeColumn(dbInfo, "ERROR_ACTION", Types.BIGINT,
                null, log);
        
        // Field statusMessage maps to the column STATUS.
        this.statusMessage = makeColumn(dbInfo, "STATUS", Types.VARCHAR, null,
                log);
    }
}
