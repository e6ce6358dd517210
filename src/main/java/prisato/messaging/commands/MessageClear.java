/*
 * Clears the messages of one named publisher. The long the messaging store returns is boxed as a
 * Long and kept as the command result. Write permission on message administration for that
 * publisher name is needed. The Long result class is cached in a static field after the first
 * construction.
 */
package prisato.messaging.commands;

import flux.EngineException;
import flux.logging.Logger;
import flux.security.MessageAdministratorPermission;

import prisato.Master;
import prisato.logging.messages.Messaging;

import java.security.AccessController;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * This class implements the command for clearing the messages of a publisher
 * in a data store.
 */
public class MessageClear extends NameCommand {
    //
    //Helper methods
    //
    protected void execute(Connection con, Logger log) throws SQLException, EngineException {
        // The primitive long from clearMessage is wrapped so it can be held in the Object result
        // field.
        result = new Long(master.getStore().getMessagingStore().clearMessage(con,
                    name));
    }
    
    protected void performSecurityChecks() {
        // The permission is scoped to the one publisher name, unlike the "*" used when clearing
        // all messages.
        AccessController.checkPermission(
            new MessageAdministratorPermission(name, "write"));
    }

    /**
     * Constructor.
     */
    public MessageClear(Master master, String name) {
        // The final true marks this as a client call.
        super(master, name, "flux.messaging.MessagingAdministrator.clear",
            longClass != null ? longClass : (longClass = loadClass("java.lang.Long")), Messaging.messageClearNdc(), true);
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
