/*
 * Reports as a Boolean whether a named publisher is paused. The answer comes from loading the
 * publisher through the messaging store and asking it directly. A name the store cannot find gives
 * false, the same answer as a publisher that exists and is running. Read permission on that
 * publisher name is needed.
 */
package prisato.messaging.commands;

import flux.EngineException;
import flux.logging.Logger;
import flux.messaging.Publisher;
import flux.security.PublisherAdministratorPermission;

import prisato.Master;
import prisato.logging.messages.Messaging;

import java.security.AccessController;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * This class implements the command to check whether a publisher is paused or
 * not.
 */
public class IsPaused extends NameCommand {
    //constructors
    /**
     * @param master
     * @param name
     */
    public IsPaused(Master master, String name) {
        // The Boolean class is cached after the first lookup. The final true marks this as a
        // client call.
        super(master, name, "flux.messaging.PublisherAdministrator.isPaused",
            booleanClass != null ? booleanClass : (booleanClass = loadClass("java.lang.Boolean")), Messaging.isPausedNdc(name),
            true);
    }

    //
    //Helper methods
    //
    protected void execute(Connection con, Logger log) throws SQLException, EngineException {
        // Looks up the publisher on the command's own connection.
        Publisher publisher = master.getStore().getMessagingStore().get(con,
                name);
        // A null lookup is treated as "not paused" rather than raising an error.
        if (publisher != null) {
            result = new Boolean(publisher.isPaused());
        } else {
            // For example, asking about a publisher that was never stored returns false here.
            result = new Boolean(false);
        }
    }
    
    protected void performSecurityChecks() {
        // The permission is scoped to this one name, not the wildcard.
        AccessController.checkPermission(
            new PublisherAdministratorPermission(name, "read"));
    }
    
    /*
     * Lazily loaded class literal.
     */
    private static Class booleanClass;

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
