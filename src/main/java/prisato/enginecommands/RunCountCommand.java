package prisato.enginecommands;

import flux.EngineException;
import flux.logging.Logger;
import flux.security.NamespacePermission;

import prisato.FlowchartToNamespace;
import prisato.Master;
import prisato.store.sql.RunHistoryTable;

import java.security.AccessController;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

/**
 * Counts flow chart runs in a namespace, optionally only the runs active between two dates;
 * subclasses say which runs. This needs "read" permission.
 */
abstract class RunCountCommand extends NamespaceCommand {
    /**
     * Both are null when a subclass is built without bounds.
     */
    private final Date lowerBound;
    private final Date upperBound;

    /**
     * Counts the runs of the namespace (group name added) in the run history table.
     */
    protected abstract long count(RunHistoryTable table, Connection con, String namespace,
            Date lowerBound, Date upperBound) throws SQLException, EngineException;

    /**
     * Order is permission check, then group name, then count. The check always sees the namespace
     * as the caller gave it.
     */
    protected void execute(final Connection con, final Logger log)
            throws SQLException, EngineException {
        if (this.performSecurityCheck) {
            AccessController.checkPermission(new NamespacePermission(
                    FlowchartToNamespace.convert(this.namespace),
                    this.namespaceAction));
        }
        final String newNamespace =
                CommandUtil.addGroupName(this.master, con, this.namespace);
        // Boxed to Long so getResultAsLong can read it back through Number, matching the
        // long.class result type.
        this.result =
                new Long(count(
                        this.master.getStore().getTableValidator().RUN_HISTORY_TABLE,
                        con,
                        newNamespace,
                        this.lowerBound,
                        this.upperBound));
    }

    /**
     * Package-private, so only subclasses in this package use it. Each one supplies its own method
     * name, types and arguments.
     */
    RunCountCommand(
            final Master master,
            final String methodName,
            final Class[] parameterTypes,
            final Object[] arguments,
            final String ndcMessage,
            final String namespace,
            final Date lowerBound,
            final Date upperBound) {
        // Every subclass returns long and needs "read" permission, so both are fixed here.
        super(
                master,
                methodName,
                parameterTypes,
                arguments,
                long.class,
                ndcMessage,
                namespace,
                "read");
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }
}
