/*
 * Decides whether a flow chart may start under its concurrency constraints. It first checks the
 * local limit against the set of job names running here, then, only if that passes, the
 * cluster-wide limit against a count of firing rows in the ready table. Both checks build a
 * constraint tree from the runtime configuration and evaluate it with a counter object that the
 * tree asks for running-job counts by namespace prefix. The connection passed in is used for the
 * cluster count and is not closed here.
 */
package prisato.store;

import flux.SubState;
import flux.runtimeconfiguration.RuntimeConfigurationNode;

import prisato.Master;
import prisato.core.throttle.ConcurrencyConstraintTree;
import prisato.enginecommands.CommandUtil;
import prisato.store.sql.Table;
import prisato.store.sql.TableValidator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

public class ConcurrencyConstraintChecker
{
    public ConcurrencyConstraintChecker() {}

    public boolean 
    concurrencyConstraintsSatisfied(
        Connection con, Master m, String fullyQualifiedFlowChartName, 
        RuntimeConfigurationNode runtimeConfig, Set runningJobNames) 
        throws SQLException
    {
        if (m.getConfiguration().getSecurityEnabled())
        {
            // only if security is enabled will the fully qualified flow
            // chart name look like <group>:<namespace>/<flowchartname>.
            // otherwise it will look like <namespace>/<flowchartname>.
            fullyQualifiedFlowChartName = 
                CommandUtil.removeGroupName(m, fullyQualifiedFlowChartName);
        }
        // A local refusal returns at once, so the cluster query runs only when the local limit
        // allows the start.
        boolean allowed = 
            evaluateLocalConcurrency(
                fullyQualifiedFlowChartName, 
                runtimeConfig, 
                runningJobNames);
        if (!allowed)
        {
            return false;
        }

        /*
         * Now also consider cluster-wide concurrency.
         */
        String clusterNamespace = 
            fullyQualifiedFlowChartName.substring(
                0, fullyQualifiedFlowChartName.lastIndexOf('/')+1);
        // The namespace prefix keeps its trailing slash: for "/a/b/job" it is "/a/b/", and a name
        // with no slash gives an empty prefix.
        ConcurrencyConstraintTree clusterWide = 
            ConcurrencyConstraintTree
                .buildConstraintTreeForCluster(
                    fullyQualifiedFlowChartName, 
                    runtimeConfig);
        
        return clusterWide
                   .evaluate(
                       this, 
                       clusterNamespace, 
                       new ClusterCounter(m, con));
    }


    /**
     * Callable on its own; applies the same trailing-slash prefix rule as the cluster check but
     * counts against the supplied set of running names.
     */
    public boolean 
    evaluateLocalConcurrency(String fullyQualifiedFlowChartName, 
        RuntimeConfigurationNode runtimeConfig, Set runningJobNames)
        throws SQLException
    {
        ConcurrencyConstraintTree localTree = 
            ConcurrencyConstraintTree
                .buildConstraintTreeForLocal(
                    fullyQualifiedFlowChartName, 
                    runtimeConfig);
        String namespaceOnly = 
            fullyQualifiedFlowChartName.substring(
                0,
                fullyQualifiedFlowChartName.lastIndexOf('/')+1);
        return localTree.evaluate(
            this, namespaceOnly, new LocalCounter(runningJobNames));
    }

    /**
     * Callback through which a constraint tree asks how many jobs are running under a namespace
     * prefix.
     */
    public interface RunningJobCounter
    {
        int countRunningJobs(String namespace) 
            throws SQLException;
    }

    private static class ClusterCounter 
        implements RunningJobCounter
    {
        private Master master;
        private Connection con;

        /**
         * Counts ready-table rows in the FIRING sub-state whose flow chart name matches the
         * namespace followed by %, so for "/a/" the LIKE pattern is "/a/%" and deeper namespaces
         * are counted too.
         */
        public int countRunningJobs(String namespace) 
            throws SQLException
        {
            TableValidator tv = master.getStore().getTableValidator();
            String prefix = "SELECT COUNT(" + 
                                ((Table) tv.READY_TABLE).pk.fqColumnName() +
                                ") FROM " + 
                                tv.READY_TABLE +
                                " WHERE ";
            PreparedStatement ps = 
                con.prepareStatement(
                    prefix + 
                    tv.READY_TABLE.state.fqColumnName() + 
                    " = ? AND " + 
                    tv.READY_TABLE.flowChartName + " LIKE ?"); 
            int index = 1;
            ps.setString(
                index++, SubState.FIRING.toString());
            ps.setString(
                index++, new StringBuffer().append(namespace).append("%").toString());
            ResultSet rs = ps.executeQuery();
            int count = 0;
            // With no row returned, the count stays 0.
            if (rs.next())
            {
                count = rs.getInt(1);
            }
            ps.close();
            return count;
        }

        public ClusterCounter(Master m, Connection con) {
            master = m;
            this.con = con;
        }
    }
    
    private static class LocalCounter
        implements RunningJobCounter
    {
        private final Set currentlyRunningLocalFlowCharts;
        /**
         * Counts running names that start with the prefix; for "/a/", both "/a/x" and "/a/b/y"
         * count, matching the cluster query's LIKE behaviour.
         */
        public int countRunningJobs(String namespace) throws SQLException
        {
            int count = 0;
            for (Iterator it = currentlyRunningLocalFlowCharts.iterator();
                 it.hasNext();)
            {
                String flowChartName = (String)it.next();
                if (flowChartName.startsWith(namespace))
                {
                    ++count;
                }
            }
            return count;
        }

        public LocalCounter(Set runningJobs) {
            // The unmodifiable wrapper is a read-only view, so later changes to the caller's set
            // are still seen by this counter.
            currentlyRunningLocalFlowCharts = Collections.unmodifiableSet(runningJobs);
        }
        
    }
}
