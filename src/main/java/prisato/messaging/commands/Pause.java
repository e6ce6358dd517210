/*
 * Pauses a named publisher. It loads the publisher from the messaging store, calls pause on it,
 * and writes it back with put on the same connection. If the store has no publisher by that name,
 * nothing is changed and no error is raised. No result is set, and the constructor passes null as
 * the result type.
 */
package prisato.messaging.commands;

import flux.EngineException;
import flux.logging.Logger;
import flux.messaging.Publisher;
import flux.security.PublisherAdministratorPermission;

import prisato.Master;
import prisato.logging.messages.Messaging;
import prisato.store.MessagingStore;

import java.security.AccessController;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * This class implements the command for pausing a publisher.
 */
public class Pause extends NameCommand {
    //
    //Helper methods
    //
    protected void execute(Connection con, Logger log) throws SQLException, EngineException {
        MessagingStore messagingStore = master.getStore().getMessagingStore();
        // The read and the write below share one connection.
        Publisher publisher = messagingStore.get(con, name);

        // A missing publisher is skipped silently.
        if (publisher != null) {
            publisher.pause();
            
            // The paused state is saved by this put. Without it, only the loaded object would be
            // changed.
            messagingStore.put(con, publisher);
        }
    }
    
    protected void performSecurityChecks() {
        // Pausing changes the publisher, so write permission on its name is needed.
        AccessController.checkPermission(
            new PublisherAdministratorPermission(name, "write"));
    }

    /**
     * Constructor.
     */
    public Pause(Master master, String name) {
        // null is passed as the result type because execute never sets a result.
        super(master, name, "flux.message.PublisherAdministrator.pause", null, Messaging.pauseNdc(name),
            true);
    }
}
