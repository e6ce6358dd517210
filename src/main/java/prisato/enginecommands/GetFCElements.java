/*
 * Returns an iterator over the flow chart elements found under a namespace, narrowed by a
 * sub-state and a super-state. execute first checks the namespace permission when the inherited
 * security flag is set. It then prefixes the namespace through CommandUtil.addGroupName and asks
 * the store for matching elements. Those elements are wrapped, with the same connection, in a
 * FlowChartElementIteratorImpl.
 */
package prisato.enginecommands;

import flux.EngineException;
import flux.FlowChartElementIterator;
import flux.SubState;
import flux.SuperState;
import flux.logging.Logger;
import flux.security.NamespacePermission;

import prisato.FlowChartElementIteratorImpl;
import prisato.FlowchartToNamespace;
import prisato.Master;
import prisato.logging.messages.ClientNdcMessages;

import java.security.AccessController;
import java.sql.Connection;
import java.sql.SQLException;

public class GetFCElements extends NamespaceCommand {
    private SubState subState;
    private SuperState superState;

    protected void execute(final Connection con, final Logger log)
            throws SQLException, EngineException {
        // The permission is checked against the namespace as the caller gave it, before any group
        // name is added.
        if (this.performSecurityCheck) {
            AccessController.checkPermission(new NamespacePermission(
                    FlowchartToNamespace.convert(this.namespace),
                    this.namespaceAction));
        }

        final String newNamespace =
                CommandUtil.addGroupName(this.master, con, this.namespace);
        this.result = new FlowChartElementIteratorImpl(
                this.master,
                con,
                this.master.getStore().findFlowChartElements(
                        con,
                        newNamespace,
                        log,
                        this.subState,
                        this.superState));
    }

    /**
     * Returns false so the connection stays open after execute, since the returned iterator was
     * built on that connection.
     */
    protected boolean closeConnection() {
        return false;
    }

    public GetFCElements(
            final Master master,
            final String namespace,
            final SubState subState,
            final SuperState superState) {
        super(
                master,
                "flux.Engine.getFlowChartElements",
                new Class[] { String.class },
                new Object[] { namespace },
                FlowChartElementIterator.class,
                ClientNdcMessages.getAllNdc(),
                namespace,
                "read");
        this.superState = superState;
        this.subState = subState;
    }
}
