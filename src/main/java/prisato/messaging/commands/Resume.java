/*
 * Resumes a named publisher. execute loads it by name, calls resume on it and writes it back with
 * put on the same connection. A name that matches no publisher is silently ignored. Running it
 * requires write permission on that name.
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

public class Resume extends NameCommand {

    protected void execute(Connection con, Logger log) throws SQLException, EngineException {
        MessagingStore messagingStore = master.getStore().getMessagingStore();

        Publisher checkpointType = messagingStore.get(con, name);
        // A missing publisher is not an error here, unlike in Rename, which throws.
        if (null != checkpointType) {
            checkpointType.resume();
            messagingStore.put(con, checkpointType);
        }
    }

    protected void performSecurityChecks() {
        AccessController.checkPermission(new PublisherAdministratorPermission(name, "write"));
    }

    public Resume(Master master, String name) {
        super(master, name, "flux.messaging.PublisherAdministrator.resume", null, Messaging.resumeNdc(name), true);
    }
}
