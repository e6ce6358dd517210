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
 * Removes the run history of a namespace, or all of it. This needs "write" permission.
 */
public class ClearRunHistory extends NamespaceCommand
{
    private static final String METHOD_NAME = "flux.Engine.clearRunHistory";

    protected void execute(Connection con, Logger log) throws SQLException, EngineException
    {
        if (performSecurityCheck)
        {
            AccessController.checkPermission(new NamespacePermission(
                FlowchartToNamespace.convert(namespace), namespaceAction));
        }
        // The group name is added only after the permission check. Permissions are matched against
        // the caller's namespace, while the table is cleared under the grouped one.
        String newNamespace = CommandUtil.addGroupName(master, con, namespace);
        master.getStore().getTableValidator().RUN_HISTORY_TABLE.clear(con, newNamespace);
    }

    /**
     * Clears the whole run history.
     */
    public ClearRunHistory(Master master)
    {
        // The root namespace covers every flow chart.
        this(master, "/");
    }

    public ClearRunHistory(Master master, String namespace)
    {
        // The "write" action is what the permission check in execute asks for.
        super(master, METHOD_NAME, new Class[] { String.class }, new Object[] { namespace },
            void.class, ClientNdcMessages.clearRunHistory(namespace), namespace, "write");
    }
}
