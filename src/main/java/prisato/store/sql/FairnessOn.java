/*
 * Fairness policy whose bump lowers the effective priority of waiting ready-table rows by one, at
 * most once per configured time window per row. The update runs inside a transaction managed by
 * TransactionHandler.
 */
package prisato.store.sql;

import flux.logging.Logger;

import prisato.ConfigurationHelper;
import prisato.Master;
import prisato.database.TransactionHandler;
import prisato.database.UseAndCloseConnectionExternal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class FairnessOn extends Fairness {
    private long jobFairnessTimeWindowInMillis = 0L;
    
    public void bump(Master master, Logger log) throws SQLException {
        TransactionHandler th = new TransactionHandler(master, log);
        th.executeAndThrowSqlException(new UseAndCloseConnectionExternal() {
            public final void doDatabaseWork(Master master, Connection con, Logger log) throws Exception {
                // Only WAITING rows with effective priority above 1 and prioritySource false
                // qualify, so this update never takes the value below 1. With a 60000 ms window at
                // time 1000000, a row last changed at or before 940000 drops from, say, 5 to 4 and
                // is stamped 1000000.
                PreparedStatement ps = con.prepareStatement(new StringBuffer().append("UPDATE ").append(rt).append(" SET ")
                    .append(rt.effectivePriority).append(" = ").append(rt.effectivePriority).append(" - 1, ")
                    .append(rt.lastTimeEffectivePriorityChanged).append(" =  ? ")
                    .append("WHERE ").append(rt.effectivePriority).append(" > 1 AND ")
                    .append(rt.state).append(" = 'WAITING' AND ")
                    .append(rt.prioritySource).append("= ? AND ")
                    .append(rt.lastTimeEffectivePriorityChanged).append(" <= ? ").toString());
                ps.setLong(1, System.currentTimeMillis());
                ps.setBoolean(2, false);
                ps.setLong(3, System.currentTimeMillis() - jobFairnessTimeWindowInMillis);
                ps.executeUpdate();                
            }
        });
    }
    
    public FairnessOn(String timeExpression) {
        // The time expression is turned into a millisecond offset once, here.
        jobFairnessTimeWindowInMillis = ConfigurationHelper.getTimeExpressionAsMillisecondOffset(timeExpression);
    }
    
    
}
