/*
 * Interrupts flow charts under a namespace through the store, which also receives the network
 * publisher, and returns the long the store gives back, boxed. Write permission on the caller's
 * namespace is checked when security checks are on. The store sees the group-prefixed namespace.
 * After the command, postcondition wakes every thread waiting on the master's monitor.
 */
package prisato.enginecommands;

import flux.EngineException;
import flux.logging.Logger;
import flux.security.NamespacePermission;

import prisato.FlowchartToNamespace;
import prisato.Master;
import prisato.logging.messages.ClientNdcMessages;
import prisato.net.NetworkPublisher;

import java.security.AccessController;
import java.sql.Connection;
import java.sql.SQLException;

public class Interrupt extends NamespaceCommand {
    private NetworkPublisher net;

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
                new Long(this.master.getStore().interrupt(
                        con,
                        newNamespace,
                        log,
                        this.net));
    }

    protected void postcondition() throws EngineException {
        // The master must be locked to call notifyAll on it; without this block the call would
        // throw IllegalMonitorStateException.
        synchronized (this.master) {
            // wake up threads waiting on the master after the interrupt
            this.master.notifyAll();
        }
    }

    public Interrupt(
            final Master master,
            final String namespace,
            final NetworkPublisher net) {
        super(
                master,
                "flux.Engine.interrupt",
                new Class[] { String.class },
                new Object[] { namespace },
                long.class,
                ClientNdcMessages.interruptNdc(namespace),
                namespace,
                "write");
        // Kept for execute, which passes it on to the store's interrupt call.
        this.net = net;
    }
}
