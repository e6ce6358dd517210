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
 * Returns the average time, in milliseconds, that a flow chart or one of its actions waited before it started, or -1 when there is none.
 * Both bounds null means all runs. This needs "read" permission.
 */
public class GetAverageWaitTime extends NamespaceCommand {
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
                new Long(this.master.getStore().getAverageWaitTime(
                        con,
                        newNamespace,
                        this.actionName,
                        this.lowerBound,
                        this.upperBound));
    }

    public GetAverageWaitTime(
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
                ClientNdcMessages.getAverageRuntime(namespace, actionName, lowerBound, upperBound),
                namespace,
                "read");
        this.actionName = actionName;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }
}
