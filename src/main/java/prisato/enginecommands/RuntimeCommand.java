package prisato.enginecommands;

import flux.EngineException;
import flux.logging.Logger;
import flux.security.NamespacePermission;

import prisato.FlowchartToNamespace;
import prisato.Master;
import prisato.store.sql.SqlStore;

import java.security.AccessController;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

/**
 * Reads a time, in milliseconds, over the runs of a flow chart or of one of its actions from the
 * store; subclasses say which. Both bounds null means all runs. This needs "read" permission.
 */
abstract class RuntimeCommand extends NamespaceCommand {
    private final String actionName;
    private final Date lowerBound;
    private final Date upperBound;

    /**
     * Reads the time for the namespace (group name added) from the store.
     */
    protected abstract long read(SqlStore store, Connection con, String namespace,
            String actionName, Date lowerBound, Date upperBound) throws SQLException;

    protected void execute(final Connection con, final Logger log)
            throws SQLException, EngineException {
        // Checked only when performSecurityCheck is set. The permission pairs the namespace, as
        // converted by FlowchartToNamespace, with namespaceAction, which is "read" here.
        if (this.performSecurityCheck) {
            AccessController.checkPermission(new NamespacePermission(
                    FlowchartToNamespace.convert(this.namespace),
                    this.namespaceAction));
        }
        // The store is keyed on the namespace with the caller's group name added, so read gets
        // newNamespace and not the raw one.
        final String newNamespace =
                CommandUtil.addGroupName(this.master, con, this.namespace);
        this.result =
                new Long(read(
                        this.master.getStore(),
                        con,
                        newNamespace,
                        this.actionName,
                        this.lowerBound,
                        this.upperBound));
    }

    RuntimeCommand(
            final Master master,
            final String methodName,
            final String namespace,
            final String actionName,
            final Date lowerBound,
            final Date upperBound,
            final String ndcMessage) {
        // The class and value arrays must keep the same length and order: namespace, action name,
        // lower bound, upper bound.
        super(
                master,
                methodName,
                new Class[] { String.class, String.class, Date.class, Date.class },
                new Object[] { namespace, actionName, lowerBound, upperBound },
                long.class,
                ndcMessage,
                namespace,
                "read");
        this.actionName = actionName;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }
}
