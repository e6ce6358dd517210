/*
 * Loads one flow chart by primary key inside a transactional command, removes its group name, and,
 * when security is enabled, requires read permission on the namespace derived from that name
 * before returning it as the result.
 */
package prisato.enginecommands;

import flux.EngineException;
import flux.FlowChart;
import flux.logging.Logger;
import flux.security.NamespacePermission;

import prisato.FlowChartImpl;
import prisato.FlowchartToNamespace;
import prisato.Master;
import prisato.logging.messages.ClientNdcMessages;

import java.security.AccessController;
import java.sql.Connection;
import java.sql.SQLException;

public class GetByPk extends TransactionalCommand {

    private final long pk;

    @Override
    protected void execute(Connection con, Logger log) throws SQLException, EngineException {
        FlowChart fc = master.getStore().getOneFlowChart(con, pk, true, true, log);
        // A missing flow chart skips renaming and the permission check, so the result is simply
        // null.
        if (fc != null) {
            ((FlowChartImpl) fc).setNameWithoutCheckingForDollarSign(CommandUtil.removeGroupName(master, con,
                    ((FlowChartImpl) fc).getNameWithGroup()));
            // The namespace is built from the name after the group is removed, so the renaming
            // must come first.
            if (master.getConfiguration().getSecurityEnabled()) {
                // make sure the user may read this flow chart's namespace
                AccessController.checkPermission(new NamespacePermission(FlowchartToNamespace.convert(fc.getName()),
                        "read"));
            }
        }
        result = fc;
    }

    @Override
    protected void performSecurityChecks() {
        // the namespace is only known once the flow chart is loaded, so execute checks it
    }

    public GetByPk(Master master, long pk) {
        // Describes the call as flux.Engine.get with one long argument returning a FlowChart,
        // tagged with the key.
        super(master, "flux.Engine.get", new Class[] { long.class }, new Long[] { new Long(pk) }, FlowChart.class,
                ClientNdcMessages.getNdc(pk));
        this.pk = pk;
    }

}
