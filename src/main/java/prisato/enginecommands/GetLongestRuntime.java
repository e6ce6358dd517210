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
import java.util.Date;

/**
 * Returns the longest run time, in milliseconds, of the finished runs of a flow chart or of one of its actions.
 * Both bounds null means all runs. This needs "read" permission.
 */
public class GetLongestRuntime extends NamespaceCommand {
    private final String actionName;
    private final Date lowerBound;
    private final Date upperBound;

    protected void execute(final Connection con, final Logger log)
            throws SQLException, EngineException {
        if (this.performSecurityCheck) {
            AccessController.checkPermission(new NamespacePermission(
                    FlowchartToNamespace.convert(this.namespace),
                    this.namespaceAction));
        }
        final String newNamespace =
                CommandUtil.addGroupName(this.master, con, this.namespace);
        this.result =
                new Long(this.master.getStore().getLongestRuntime(
                        con,
                        newNamespace,
                        this.actionName,
                        this.lowerBound,
                        this.upperBound));
    }

    public GetLongestRuntime(
            final Master master,
            final String methodName,
            final String namespace,
            final String actionName,
            final Date lowerBound,
            final Date upperBound) {
        super(
                master,
                methodName,
                new Class[] { String.class, String.class, Date.class, Date.class },
                new Object[] { namespace, actionName, lowerBound, upperBound },
                long.class,
                ClientNdcMessages.getLongestRuntime(namespace, lowerBound, upperBound),
                namespace,
                "read");
        this.actionName = actionName;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }
}
