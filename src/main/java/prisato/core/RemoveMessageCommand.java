/*
 * A transaction-break command which, when executed on the given connection, asks the messaging
 * store to remove the message for the publisher and message keys supplied at construction.
 */
package prisato.core;

import prisato.store.MessagingStore;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * This command removes the message that the publisher currently has assigned to it.
 */
public class RemoveMessageCommand implements TransactionBreakCommand {
    
    private final MessagingStore store;
    private final Number publisher;
    private final Number currentMessage;


    public void execute(Connection con) throws SQLException {
        store.removeMessageForTrigger(con, publisher, currentMessage);
    }
    
    public RemoveMessageCommand(MessagingStore store, Number publisher, Number currentMessage) {
        this.store = store;
        this.publisher = publisher;
        this.currentMessage = currentMessage;
    }

}
