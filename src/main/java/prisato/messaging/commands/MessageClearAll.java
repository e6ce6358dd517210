/*
 * Clears the messages in the whole data store in one transactional command and keeps the store's
 * long result as a Long. It takes no publisher name, so it passes empty parameter and argument
 * arrays to TransactionalCommand. It also needs write permission under the wildcard name "*". It
 * builds its logging context with the same Messaging.messageClearNdc call as MessageClear.
 */
package prisato.messaging.commands;

import flux.EngineException;
import flux.logging.Logger;
import flux.security.MessageAdministratorPermission;

import prisato.Master;
import prisato.enginecommands.TransactionalCommand;
import prisato.logging.messages.Messaging;

import java.security.AccessController;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * This class implements the command for clearing all the messages in a data
 * store.
 */
public class MessageClearAll extends TransactionalCommand {
    //
    //Helper methods
    //
    protected void execute(Connection con, Logger log) throws SQLException, EngineException{
        // The primitive long from clearAllMessages is boxed for the Object result field.
        result = new Long(master.getStore().getMessagingStore().clearAllMessages(
            con));
    }
    
    protected void performSecurityChecks() {
        // The wildcard "*" is needed because messages of every publisher are affected.
        AccessController.checkPermission(
            new MessageAdministratorPermission("*", "write"));
    }

    /**
     * @param master
     */
    public MessageClearAll(Master master) {
        // The Long class is looked up once and cached in the static field.
        super(master, "flux.messaging.MessageAdministrator.clear",
            new Class[] {  }, new Object[] {  },
            longClass != null ? longClass : (longClass = loadClass("java.lang.Long")), Messaging.messageClearNdc());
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
