package prisato.enginecommands;

import flux.EngineException;
import flux.logging.Logger;
import flux.security.NamespacePermission;

import prisato.FlowchartToNamespace;
import prisato.Master;
import prisato.logging.messages.ClientNdcMessages;

import java.security.AccessController;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Returns the audit trail details of one run history entry of a flow chart. This needs "read"
 * permission.
 */
public class GetActionHistoryDetails extends NamespaceCommand
{
    private static final String METHOD_NAME = "flux.Engine.getActionHistoryDetails";

    private final long fkRunHistoryPk;

    protected void execute(Connection con, Logger log) throws SQLException, EngineException
    {
        if (performSecurityCheck)
        {
            AccessController.checkPermission(new NamespacePermission(
                FlowchartToNamespace.convert(namespace), namespaceAction));
        }
        // Only the namespace gets the group name. The run history key is passed as given.
        String newNamespace = CommandUtil.addGroupName(master, con, namespace);
        // The result is stored as returned, to match String.class.
        result = master.getStore().getActionHistoryDetails(con, newNamespace, fkRunHistoryPk, log);
    }

    public GetActionHistoryDetails(Master master, String flowChartName, long fkRunHistoryPk)
    {
        // The key is boxed because the argument array holds objects. The NDC shows the flow chart
        // name, and its other three parts are null.
        super(master, METHOD_NAME, new Class[] { String.class, long.class },
            new Object[] { flowChartName, new Long(fkRunHistoryPk) }, String.class,
            ClientNdcMessages.getActionHistory(flowChartName, null, null, null), flowChartName,
            "read");
        this.fkRunHistoryPk = fkRunHistoryPk;
    }
}
