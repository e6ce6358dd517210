/*
 * Deletes every publisher in the data store as one transactional command and keeps the store's int
 * result, boxed as an Integer, in the inherited result field. The constructor passes empty
 * argument and parameter arrays, because the command has no inputs, and gives Integer as the
 * result type. performSecurityChecks asks for write access to all publishers.
 */
package prisato.messaging.commands;

import flux.EngineException;
import flux.logging.Logger;
import flux.security.PublisherAdministratorPermission;

import prisato.Master;
import prisato.enginecommands.TransactionalCommand;
import prisato.logging.messages.Messaging;

import java.security.AccessController;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * This class implements the command for clearing all the publishers in a data
 * store.
 */
public class Clear extends TransactionalCommand {
    //
    //Helper Methods
    //
    protected void execute(Connection con, Logger log) throws SQLException, EngineException {
        // The messaging store returns a primitive int, so it is boxed before being stored as the
        // command result.
        result = new Integer(master.getStore().getMessagingStore().clear(con));
    }

    protected void performSecurityChecks() {
        // The wildcard name "*" covers every publisher, which matches the scope of a clear that
        // touches them all.
        AccessController.checkPermission(new PublisherAdministratorPermission("*", "write"));
    }

    /**
     * @param master
     */
    public Clear(Master master) {
        // The Integer class is looked up on first construction and cached in the static field, so
        // later instances skip Class.forName.
        super(master, "flux.messaging.PublisherAdministrator.clear",
                new Class[] {}, new Object[] {},
                integerClass != null ? integerClass : (integerClass = loadClass("java.lang.Integer")),
                        Messaging.clearNdc());
    }

    
    //Lazily loaded class literal.
    private static Class integerClass;

    /**
     * Resolves a class by name. A ClassNotFoundException becomes a NoClassDefFoundError, so
     * callers have no checked exception to handle.
     */
    static Class loadClass(String className) {

            try {
                 return Class.forName(className);
            } catch( ClassNotFoundException e) {
                            throw new NoClassDefFoundError( e.getMessage());
            }

    }
}
