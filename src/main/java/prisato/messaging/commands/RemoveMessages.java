/*
 * Asks the messaging store to remove the messages that match a selector for one named publisher,
 * as a transactional command. performSecurityChecks demands write permission on that publisher
 * name, and execute stores the store's returned count in result.
 */
package prisato.messaging.commands;

import flux.EngineException;
import flux.logging.Logger;
import flux.security.MessageAdministratorPermission;

import prisato.Master;
import prisato.enginecommands.TransactionalCommand;
import prisato.messaging.selector.Selector;

import java.security.AccessController;
import java.sql.Connection;
import java.sql.SQLException;

public class RemoveMessages extends TransactionalCommand {
    private Selector selector;
    private String publisherName;

    protected void execute(Connection con, Logger log) throws SQLException, EngineException {
        // The long from the store is boxed to match the Long.class result type passed to the
        // superclass.
        result = new Long(master.getStore().getMessagingStore().removeMessages(con, selector, publisherName));
    }

    protected void performSecurityChecks() {
        AccessController.checkPermission(new MessageAdministratorPermission(publisherName, "write"));
    }

    public RemoveMessages(Master master, Selector selector, String publisherName) {
        super(master, "flux.messaging.MessageIterator.remove",
                new Class[] { Selector.class,
                        String.class },
                new Object[] { selector, publisherName }, Long.class, "");
        this.selector = selector;
        this.publisherName = publisherName;
    }
}
