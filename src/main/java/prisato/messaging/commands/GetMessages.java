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
 * Returns an iterator over a publisher's messages, filtered by state and selector.
 */
public class GetMessages extends NameCommand {
    //Data
    private MessageState messageState;
    private String messageSelector;

    //Constructors
    /**
     * Constructor.
     *
     * @param master  the client master object that created this request.
     */
    public GetMessages(Master master, String publisherName,
        MessageState messageState, String messageSelector) {
        super(master, publisherName, "flux.messaging.MessageAdministrator.get",
            messageIteratorClass != null ? messageIteratorClass : (messageIteratorClass = loadClass("flux.messaging.MessageIterator")),
            Messaging.getMessages(), true);

        // A null state means every state.
        if (messageState == null) {
            messageState = MessageState.ALL;
        }

        // The state is normalized to the instance looked up by its name.
        this.messageState = MessageState.getInstance(messageState.toString());
        this.messageSelector = messageSelector;
    }

    //Commands
    /**
     * This is an exception to the rule that commands are used to access flux
     * data.  We do not automatically close the connection to the store since
     * the iterator needs to access it.  It is up to the iterator to close the
     * connection.
     */
    protected boolean closeConnection() {
        // The returned iterator still reads through this connection, so it must stay open; closing
        // it falls to the iterator.
        return false;
    }

    //Helper methods
    protected void execute(Connection con, Logger log) throws SQLException, EngineException {
        result = master.getStore().getMessagingStore().getAllMessages(con, name,
            messageState, messageSelector);
    }
    
    protected void performSecurityChecks() {
        AccessController.checkPermission(
            new MessageAdministratorPermission(name, "read"));
    }

    /*
     * Lazily loaded class literal.
     */
    private static Class messageIteratorClass;

    static Class loadClass(String className) {
           
            try {
                 return Class.forName(className);
            } catch( ClassNotFoundException e) {
                            throw new NoClassDefFoundError( e.getMessage());
            }            
                
    }
}
