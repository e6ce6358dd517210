/*
 * Counts the messages of a named publisher, filtered by message state and by a selector string,
 * and keeps the count as a Long. The constructor sets up the filter. It treats a null state as ALL
 * and resolves the state again through MessageState.getInstance. execute hands both filters to the
 * messaging store. Read permission on message administration for that publisher name is needed.
 */
package prisato.messaging.commands;

import flux.EngineException;
import flux.logging.Logger;
import flux.messaging.MessageState;
import flux.security.MessageAdministratorPermission;

import prisato.Master;
import prisato.logging.messages.Messaging;

import java.security.AccessController;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Both filter fields are set once in the constructor and only read by execute.
 */
public class MessageSize extends NameCommand {
    //Data
    private MessageState messageState;
    private String messageSelector;

    //constructors
    /**
     * Constructor.
     *
     * @param master  the client master object that created this request.
     */
    public MessageSize(Master master, String publisherName,
        MessageState messageState, String messageSelector) {
        // The Long class is cached after the first lookup. The final true marks this as a client
        // call.
        super(master, publisherName, "flux.messaging.MessageAdministrator.size",
            longClass != null ? longClass : (longClass = loadClass("java.lang.Long")), Messaging.messageSizeNdc(), true);

        // For example, a caller passing null for the state gets the count for MessageState.ALL.
        if (messageState == null) {
            messageState = MessageState.ALL;
        }

        // The state's string form is looked up again, so the command keeps the instance
        // getInstance returns, not the caller's object.
        this.messageState = MessageState.getInstance(messageState.toString());
        // The selector is stored as given, including null, and its meaning is left to the
        // messaging store.
        this.messageSelector = messageSelector;
    }

    //
    //Helper methods
    //
    protected void execute(Connection con, Logger log) throws SQLException, EngineException {
        // The primitive count is boxed as a Long for the result field.
        result = new Long(master.getStore().getMessagingStore().messageSize(con,
                    name, messageState, messageSelector));
    }
    
    protected void performSecurityChecks() {
        // Read access for this one publisher name is needed.
        AccessController.checkPermission(
            new MessageAdministratorPermission(name, "read"));
    }
    
    /*
     * Lazily loaded class literal.
     */
    private static Class longClass;

    /**
     * Resolves a class by name, rethrowing a missing class as a NoClassDefFoundError.
     */
    static Class loadClass(String className) {

            try {
                 return Class.forName(className);
            } catch( ClassNotFoundException e) {
                            throw new NoClassDefFoundError( e.getMessage());
            }

    }
}
