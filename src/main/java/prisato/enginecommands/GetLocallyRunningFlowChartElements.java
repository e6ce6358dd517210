/*
 * Collects the flow chart elements currently running in this engine's pool and returns those the
 * caller may see. With security enabled, each element is checked for read permission on its
 * namespace; denied ones are skipped, and allowed ones get their flow chart name rewritten with
 * the group name removed. With security off, every element is kept unchanged. The result is the
 * filtered list, or null if nothing remains.
 */
package prisato.enginecommands;

import flux.EngineException;
import flux.FlowChartElement;
import flux.logging.Logger;
import flux.security.NamespacePermission;

import prisato.FlowChartElementImpl;
import prisato.FlowchartToNamespace;
import prisato.Master;

import java.security.AccessControlException;
import java.security.AccessController;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GetLocallyRunningFlowChartElements extends TransactionalCommand {
    protected void execute(final Connection con, final Logger log)
            throws SQLException, EngineException {

        final List flowChartElements =
                this.master.getEngine().getPool().getLocallyRunningFlowCharts();

        final List filteredFlowChartElements = new ArrayList();

        String flowChartNameWithoutGroup;
        // A null list from the pool is handled like an empty one and ends in a null result.
        if (flowChartElements != null) {
            Iterator iterator = flowChartElements.iterator();
            while (iterator.hasNext()) {
                final FlowChartElement flowChartElement =
                        (FlowChartElement) iterator.next();

                flowChartNameWithoutGroup = flowChartElement.getFlowChartName();

                if (this.master.getConfiguration().getSecurityEnabled()) {
                    // The stripped name is computed first but applied only after the check passes,
                    // so the permission check still sees the full, group-prefixed name.
                    flowChartNameWithoutGroup =
                            CommandUtil.removeGroupName(
                                    this.master,
                                    con,
                                    flowChartElement.getFlowChartName());
                    // make sure the user has access to this flowchart element
                    try {
                        AccessController
                                .checkPermission(new NamespacePermission(
                                        FlowchartToNamespace
                                                .convert(flowChartElement
                                                        .getFlowChartName()),
                                        "read"));
                    } catch (AccessControlException e1) {
                        // not allowed to see this flowchart element. just
                        // ignore it.
                        continue;
                    }
                    ((FlowChartElementImpl) flowChartElement)
                            .setFlowChartName(flowChartNameWithoutGroup);
                }

                filteredFlowChartElements.add(flowChartElement);
            }
        }
        // An empty list becomes null, so callers get null both when nothing runs and when every
        // element was filtered out.
        this.result = filteredFlowChartElements.isEmpty()
                ? null
                : filteredFlowChartElements;
    }

    /**
     * Left empty because permissions are checked per element inside execute rather than once up
     * front.
     */
    protected void performSecurityChecks() {}

    public GetLocallyRunningFlowChartElements(final Master master) {
        super(
                master,
                "flux.Engine.get",
                new Class[] {},
                new Object[] {},
                List.class,
                "get locally running flow chart elements");
    }
}
