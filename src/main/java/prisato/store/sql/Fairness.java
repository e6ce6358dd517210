/*
 * Base for job fairness policies over the ready table. Subclasses define bump, and all of them
 * share reset, which restores a row's priorities from the runtime configuration. setReadyTable
 * must be called before either method, since both build their SQL from rt's columns.
 */
package prisato.store.sql;

import flux.logging.Logger;
import flux.runtimeconfiguration.RuntimeConfigurationNode;

import prisato.Master;
import prisato.runtimeconfiguration.RuntimeConfigurationNodeImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public abstract class Fairness {
    protected ReadyTable rt = null;

    public abstract void bump(Master master, Logger log)  throws SQLException ;
    
    /**
     * Sets both effective and base priority to the flow chart's configured priority and stamps the
     * change time. Only the row whose key and seal both match is updated, so a row whose seal has
     * changed is left alone.
     */
    public void reset(Master master, Connection con, String flowChartName, long pk, long seal) throws SQLException {
        int priority = findPriority(flowChartName, master.getConfiguration().getRuntimeConfiguration());
        PreparedStatement ps = con.prepareStatement(new StringBuffer().append("UPDATE ").append(this.rt).append(" SET ")
                .append(this.rt.effectivePriority).append(" = ?, ")
                .append(this.rt.priority).append(" = ?, ")
                .append(this.rt.lastTimeEffectivePriorityChanged).append(" = ? WHERE ")
                .append(((Table) this.rt).pk).append(" = ? AND ")
                .append(this.rt.seal).append(" = ?").toString());
        ps.setInt(1, priority);
        ps.setInt(2, priority);
        ps.setLong(3, System.currentTimeMillis());
        ps.setLong(4, pk);
        ps.setLong(5, seal);
        ps.executeUpdate();
    }

    private final int findPriority(String flowChartName, RuntimeConfigurationNode root) {
        return RuntimeConfigurationNodeImpl.findPriority(flowChartName, root);
    }

    public void setReadyTable(ReadyTable rt) {
        this.rt = rt;
    }
}
