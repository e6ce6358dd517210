package prisato.enginecommands;

import flux.EngineException;
import flux.logging.Logger;
import flux.security.NamespacePermission;

import prisato.ErrorMessages;
import prisato.FlowchartToNamespace;
import prisato.Master;
import prisato.logging.messages.ClientNdcMessages;

import java.security.AccessController;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Returns the seal of a flow chart, which changes each time the flow chart is changed. This
 * needs "read" permission.
 */
public class GetSeal extends NamespaceCommand
{
    private static final String METHOD_NAME = "flux.Engine.getSeal";

    protected void execute(Connection con, Logger log) throws SQLException, EngineException
    {
        if (performSecurityCheck)
        {
            AccessController.checkPermission(new NamespacePermission(
                FlowchartToNamespace.convert(namespace), namespaceAction));
        }
        String newNamespace = CommandUtil.addGroupName(master, con, namespace);
        // A null seal means no flow chart exists under the grouped namespace.
        Long seal = master.getStore().getFlowChartSeal(con, newNamespace);
        if (seal == null)
        {
            // The message uses the namespace as the caller gave it, without the group prefix.
            throw new EngineException(ErrorMessages.makeFlowChartDoesNotExistError(namespace));
        }
        // Stored as a Long so that getResultAsLong can unbox it, matching the long.class result
        // type.
        result = seal;
    }

    public GetSeal(Master master, String namespace)
    {
        // The "read" action is what the permission check in execute asks for.
        super(master, METHOD_NAME, new Class[] { String.class }, new Object[] { namespace },
            long.class, ClientNdcMessages.getNdc(namespace), namespace, "read");
    }
}
