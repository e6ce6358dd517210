/*
 * A SealCondition that adds nothing to the seal update itself: its clause is empty and it binds no
 * parameters. Its only check, checkParallelActions, runs an UPDATE on the ready table that sets
 * the seal column to itself and treats the row count as proof that every listed action is ready
 * and not firing. setTableValidator must be called before that check, because the SQL is built
 * from the validator's ready-table columns.
 */
package prisato.store.sql;

import flux.SubState;

import prisato.core.Assigned;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public class NoAdditionConditionOnSeal implements SealCondition {
    private TableValidator tv;

    public NoAdditionConditionOnSeal() {
    }

    public void setTableValidator(final TableValidator tableValidator) {
        this.tv = tableValidator;
    }

    public void bindParameterForSealClause(final PreparedStatement update,
            final Assigned assigned, final List actionsToNotRunInParallel)
            throws SQLException {
        // nothing to do
    }

    public String getSealClause(final List actionsToNotRunInParallel) {
        return "";
    }

    public boolean checkParallelActions(final Connection con,
            final Assigned assigned, final List actionsToNotRunInParallel)
            throws SQLException {

        if (actionsToNotRunInParallel.isEmpty()) {
            return true;
        }

        // True only if every listed action has a non-firing ready row to touch.

        final PreparedStatement update =
                con.prepareStatement(getSqlStatement(actionsToNotRunInParallel));
        getBindParametersForPreparedStatement(update,
                assigned.getFlowChartName(), actionsToNotRunInParallel);
        // For example, actions [7, 9] give ACTION = ? OR ACTION = ? bound to 7 and 9. If action
        // 9's row is firing, the count is 1 rather than 2 and the result is false.
        return (update.executeUpdate() == actionsToNotRunInParallel.size());

    }

    private final String getSqlStatement(final List actionsToNotRunInParallel) {

        // Touches the ready rows of the given actions that are not firing.
        String sealClause =
                "UPDATE "
                + this.tv.READY_TABLE + " SET " + this.tv.READY_TABLE.seal
                + " = "
                + this.tv.READY_TABLE.seal + " WHERE " +
                         this.tv.READY_TABLE.flowChartName
                         + " = ? AND " + this.tv.READY_TABLE.state
                        + " <> ? AND (";
        // One ACTION = ? per listed action, joined by OR inside the parenthesis opened above.
        for (int i = 0; i < actionsToNotRunInParallel.size(); i++) {
            String exceptionsToTrueSplit = this.tv.READY_TABLE.action
                    + " = "
                    + "?";
            if (i != actionsToNotRunInParallel.size() - 1) {
                exceptionsToTrueSplit += " OR ";
            }
            sealClause += exceptionsToTrueSplit;

        }

        sealClause += ")";
        return sealClause;

    }

    private final void getBindParametersForPreparedStatement(
            final PreparedStatement update, final String flowChartName,
            final List actionsToNotRunInParallel) throws SQLException {
        update.setString(1, flowChartName);
        update.setString(2, SubState.FIRING.toString());
        // Parameters 1 and 2 are the flow chart name and the FIRING state; action keys follow from
        // 3 in list order, and each entry must be a Long.
        int i = 3;
        for (final Iterator it = actionsToNotRunInParallel.iterator(); it
                .hasNext();) {
            final Long actionId = (Long) it.next();
            update.setLong(i, actionId.longValue());
            i++;
        }
    }
}
