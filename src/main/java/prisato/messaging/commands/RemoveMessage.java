/*
 * Deletes one stored message as a transactional command. execute loads the message's publisher by
 * its key on the given connection, checks write permission on that publisher's name when security
 * is enabled, and then removes the message by its key. The store's boolean outcome goes into
 * result, and wasCommandSuccessful reads it back.
 */
package prisato.messaging.commands;

import flux.EngineException;
import flux.logging.Logger;
import flux.messaging.Message;
import flux.messaging.Publisher;
import flux.security.MessageAdministratorPermission;

import prisato.Master;
import prisato.enginecommands.TransactionalCommand;
import prisato.messaging.MessageImpl;

import java.security.AccessController;
import java.sql.Connection;
import java.sql.SQLException;

public class RemoveMessage extends TransactionalCommand {
    private MessageImpl message;

    protected void execute(Connection con, Logger log) throws SQLException, EngineException {
        // The publisher is loaded before the permission check because the permission is scoped by
        // publisher name, while the message only holds the publisher's key.
        Publisher publisher = master.getStore().getMessagingStore().getByPk(con, message.publisher);
        if (master.getConfiguration().getSecurityEnabled()) {
            AccessController.checkPermission(new MessageAdministratorPermission(publisher.getName(), "write"));
        }
        // The boolean is boxed so the inherited result field can hold it.
        result = new Boolean(master.getStore().getMessagingStore().removeMessage(con, message.PK));
    }

    protected void performSecurityChecks() {
        // do nothing here, checks are done inside execute method since we need publisher object
    }

    /**
     * A null result, meaning no outcome was recorded, counts as failure.
     */
    protected boolean wasCommandSuccessful() {
        if (result != null) {
            return ((Boolean) result).booleanValue();
        } else {
            return false;
        }
    }

    public RemoveMessage(Master master, MessageImpl message) {
        super(master, "flux.messaging.MessageIterator.remove",
                new Class[] { Message.class }, new Object[] { message }, boolean.class, "");
        this.message = message;
    }
}
