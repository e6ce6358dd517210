/*
 * Fetches an iterator over flow chart runs for a namespace between two dates. precondition runs
 * the inherited checks and then rejects an empty namespace. execute checks the read namespace
 * permission when security checks are on and adds the group name to the namespace. It then passes
 * that namespace and both bounds to the store, whose iterator becomes the result.
 */
package prisato.enginecommands;

import flux.EngineException;
import flux.FlowChartRunIterator;
import flux.file.FileActionException;
import flux.logging.Logger;
import flux.security.NamespacePermission;

import prisato.FlowchartToNamespace;
import prisato.Master;
import prisato.StringUtil;
import prisato.logging.messages.ClientNdcMessages;

import java.security.AccessController;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

public class GetFlowChartRunIterator extends NamespaceCommand {
    private static final String METHOD_NAME = "flux.Engine.getRuns";
    private Date lowerBound;
    private Date upperBound;

    protected void precondition() throws EngineException, FileActionException {
        super.precondition();
        // Runs after super.precondition(), so the base checks come before this namespace-specific
        // one.
        StringUtil.verifyNotEmtpy(this.namespace, "namespace");
    }

    protected void execute(final Connection con, final Logger log)
            throws SQLException, EngineException {

        if (this.performSecurityCheck) {
            AccessController.checkPermission(new NamespacePermission(
                    FlowchartToNamespace.convert(this.namespace),
                    this.namespaceAction));
        }

        // Group prefixing happens after the permission check, so the permission applies to the
        // namespace the caller supplied.
        final String newNamespace =
                CommandUtil.addGroupName(this.master, con, this.namespace);
        this.result =
                this.master.getStore().getFlowChartRunIterator(
                        con,
                        newNamespace,
                        this.lowerBound,
                        this.upperBound);
    }

    public GetFlowChartRunIterator(
            final Master master,
            final String namespace,
            final Date lowerBound,
            final Date upperBound) {
        super(
                master,
                METHOD_NAME,
                new Class[] { String.class },
                new Object[] { namespace, lowerBound, upperBound },
                FlowChartRunIterator.class,
                ClientNdcMessages.getRuns(namespace, lowerBound, upperBound),
                namespace,
                "read");
        // Both bounds are kept for execute and handed to the store exactly as given, with no check
        // here.
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }
}
