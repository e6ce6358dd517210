/*
 * Runs the store's expedite operation for every flow chart under a namespace once the caller holds
 * write permission on it. The namespace gets the caller's group prefix first. The store's return
 * value becomes the command's Long result. Afterwards, threads waiting on the master monitor are
 * woken and an expedite message goes out through the network publisher.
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

public class Expedite extends NamespaceCommand {

    private NetworkPublisher net;

    protected void execute(Connection con, Logger log) throws SQLException, EngineException {
        if (performSecurityCheck) {
            // The permission is checked against the namespace as the caller gave it, before the
            // group prefix is added.
            AccessController.checkPermission(new NamespacePermission(FlowchartToNamespace.convert(namespace), namespaceAction));
        }
        String newNamespace = CommandUtil.addGroupName(master, con, namespace);
        result = new Long(master.getStore().expedite(con, newNamespace, log));
    }

    protected void postcondition() throws EngineException {

        // Wakes every thread waiting on the master monitor so they see the expedited work without
        // waiting out their timeouts.
        synchronized (master) {
            master.notifyAll();
        }

        net.publishExpediteMessage(100L);
    }

    public Expedite(Master master, String namespace, NetworkPublisher net) {
        super(master, "flux.Engine.expedite", new Class[] { String.class }, new Object[] { namespace }, Long.TYPE,
                ClientNdcMessages.expediteNdc(namespace), namespace, "write");
        this.net = net;
    }

}
