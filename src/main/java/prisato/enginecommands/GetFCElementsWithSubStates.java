/*
 * Lists flow chart elements under a namespace, filtered by a set of sub-states and a super-state,
 * with an optional limit. The namespace permission is checked, when enabled, on the caller's
 * namespace. The store query then runs on the group-prefixed namespace, and its results are
 * wrapped in an iterator that keeps using the open connection.
 */
package prisato.enginecommands;

import flux.EngineException;
import flux.FlowChartElementIterator;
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
import java.util.Set;

import org.jboss.cache.CacheException;

public class GetFCElementsWithSubStates extends NamespaceCommand {
    SuperState superState;
    Set subStates;
    /**
     * Stays -1 unless the five-argument constructor supplies a limit; the value is passed
     * unchanged to the store query.
     */
    int limit = -1;

    protected void execute(final Connection con, final Logger log)
            throws SQLException, EngineException, CacheException {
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
                        this.subStates,
                        this.superState,
                        this.limit));
    }

    /**
     * Kept open because the result iterator reads through the same connection it was given in
     * execute.
     */
    protected boolean closeConnection() {
        return false;
    }

    public GetFCElementsWithSubStates(
            final Master master,
            final String namespace,
            final SuperState superState,
            final Set subStates) {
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
        this.subStates = subStates;
    }

    public GetFCElementsWithSubStates(
            final Master master,
            final String namespace,
            final SuperState superState,
            final Set subStates,
            final int limit) {
        // Delegates to the four-argument constructor for all shared setup, then replaces the
        // default limit of -1 with the given one.
        this(master, namespace, superState, subStates);
        this.limit = limit;
    }
}
