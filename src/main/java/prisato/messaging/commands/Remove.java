/*
 * Removes a named publisher from the messaging store and keeps whatever remove returns as the
 * result, declared as a Publisher. Write permission on that publisher name is needed. precondition
 * is overridden with an empty body, so this command runs no precondition logic of its own.
 */
package prisato.messaging.commands;

import flux.EngineException;
import flux.logging.Logger;
import flux.security.PublisherAdministratorPermission;

import prisato.Master;
import prisato.logging.messages.Messaging;

import java.security.AccessController;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * This class implements the command for removing a publisher from a data store.
 */
public class Remove extends NameCommand {
    //
    //Helper methods
    //
    protected void precondition() throws EngineException {
        
    }
    
    protected void execute(Connection con, Logger log) throws SQLException, EngineException {
        // The store's return value is passed back unchanged as the command result.
        result = master.getStore().getMessagingStore().remove(con, name);
    }
    
    protected void performSecurityChecks() {
        // Removal changes the store, so write access is needed, scoped to the one name.
        AccessController.checkPermission(
            new PublisherAdministratorPermission(name, "write"));
    }

    /**
     * @param master
     * @param name
     */
    public Remove(Master master, String name) {
        // The Publisher result class is cached after the first lookup. The final true marks this
        // as a client call.
        super(master, name, "flux.messaging.PublihserAdministrator.remove",
            publisherClass != null ? publisherClass : (publisherClass = loadClass("flux.messaging.Publisher")), Messaging.removeNdc(name),
            true);
    }

    
    /*
     * Lazily loaded class literal.
     */
    private static Class publisherClass;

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
