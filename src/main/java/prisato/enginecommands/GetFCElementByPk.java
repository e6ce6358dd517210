/*
 * Loads one flow chart element by its numeric key through the master's store and makes it the
 * command result. When an element is found and security is enabled in the configuration, a read
 * NamespacePermission on the element's converted flow chart name is checked before the result is
 * set. A denied caller therefore gets an AccessControlException instead of the element.
 */
package prisato.enginecommands;

import flux.EngineException;
import flux.FlowChartElement;
import flux.logging.Logger;
import flux.security.NamespacePermission;

import prisato.FlowchartToNamespace;
import prisato.Master;

import java.security.AccessController;
import java.sql.Connection;
import java.sql.SQLException;

import org.jboss.cache.CacheException;

public class GetFCElementByPk extends TransactionalCommand {
    private final long pk;

    protected void execute(final Connection con, final Logger log)
            throws SQLException, EngineException, CacheException {
        final FlowChartElement flowChartElement =
                this.master.getStore()
                        .getFlowChartElementByPk(con, this.pk);
        if (flowChartElement != null
                && this.master.getConfiguration().getSecurityEnabled()) {
            // make sure the user has access to this flowchart element
            AccessController.checkPermission(new NamespacePermission(
                    FlowchartToNamespace.convert(flowChartElement
                            .getFlowChartName()),
                    "read"));
        }
        // A missing element leaves the result null, and no permission check runs.
        this.result = flowChartElement;
    }

    /**
     * Left empty because the only access check needs the loaded element's flow chart name, so it
     * can only run inside execute.
     */
    protected void performSecurityChecks() {}

    public GetFCElementByPk(final Master master, final long pk) {
        super(master, "flux.Engine.get", new Class[] { Long.TYPE },
                new Long[] { new Long(pk) }, FlowChartElement.class,
                "get flow chart element");
        this.pk = pk;
    }
}
