/*
 * Reports the messaging store's size as a transactional command that needs read permission on the
 * wildcard publisher name "*". execute boxes the count into result. getResult unboxes it, and
 * getEndMessage formats that number into the closing message.
 */
package prisato.messaging.commands;

import flux.EngineException;
import flux.logging.Logger;
import flux.security.PublisherAdministratorPermission;

import prisato.Master;
import prisato.enginecommands.TransactionalCommand;
import prisato.logging.messages.ClientMessages;
import prisato.logging.messages.Messaging;

import java.security.AccessController;
import java.sql.Connection;
import java.sql.SQLException;

public class Size extends TransactionalCommand {
    protected void execute(Connection con, Logger log) throws SQLException, EngineException {

        result = new Integer(master.getStore().getMessagingStore().size(con));
    }

    public String getEndMessage() {
        return ClientMessages.endSize(getResult());
    }

    public int getResult() {
        // A null command result yields 0 rather than failing on unboxing.
        if (getCommandResult() == null) {
            return 0;
        }
        return ((Integer) getCommandResult()).intValue();
    }

    protected void performSecurityChecks() {
        AccessController.checkPermission(new PublisherAdministratorPermission("*", "read"));
    }

    public Size(Master master) {
        super(master, "flux.messaging.PublisherAdministrator.size", new Class[] {}, new Object[] {},
                Integer.class, Messaging.sizeNdc());
    }
}
