/*
 * Renames a publisher inside a transactional command. execute checks on the same connection that
 * the old name exists and the new name is free, and throws EngineException otherwise. It calls
 * rename only after both checks pass, so a failed check leaves the store untouched.
 * performSecurityChecks needs write permission on both names. precondition is overridden with an
 * empty body.
 */
package prisato.messaging.commands;

import flux.EngineException;
import flux.logging.Logger;
import flux.messaging.Publisher;
import flux.security.PublisherAdministratorPermission;

import prisato.ErrorMessages;
import prisato.Master;
import prisato.enginecommands.TransactionalCommand;
import prisato.logging.messages.Messaging;
import prisato.store.MessagingStore;

import java.security.AccessController;
import java.sql.Connection;
import java.sql.SQLException;

public class Rename extends TransactionalCommand {
    private final String oldName;
    private final String newName;

    protected void execute(Connection con, Logger log) throws SQLException, EngineException {
        MessagingStore messagingStore = master.getStore().getMessagingStore();

        Publisher old = messagingStore.get(con, oldName);
        if (old == null) {
            throw new EngineException(ErrorMessages.makePublisherDoesNotExists(oldName));
        }
        Publisher newCp = messagingStore.get(con, newName);
        // Renaming onto a name already in use is refused, so the rename cannot merge into or
        // overwrite another publisher.
        if (newCp != null) {
            throw new EngineException(ErrorMessages.makeCheckpointAlreadyExists(newName));
        }

        messagingStore.rename(con, oldName, newName);
    }

    protected void performSecurityChecks() {
        // Both names are checked because the command gives up the old name and claims the new one;
        // lacking either permission stops the command.
        AccessController.checkPermission(new PublisherAdministratorPermission(oldName, "write"));
        AccessController.checkPermission(new PublisherAdministratorPermission(newName, "write"));
    }

    protected void precondition() throws EngineException {
        // do nothing here, the names are checked inside execute
    }

    public Rename(Master master, String oldName, String newName) {
        // null stands where other commands give their result class, because execute sets no
        // result.
        super(master, "flux.messaging.PublisherAdministrator.rename",
                new Class[] { String.class, String.class },
                new Object[] { oldName, newName }, null, Messaging.renameNdc(oldName, newName));
        this.oldName = oldName;
        this.newName = newName;
    }
}
