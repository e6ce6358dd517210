/*
 * Fetches one publisher by name from the messaging store and stores whatever the store returns as
 * the command result, declared as a Publisher. The short constructor marks the call as a client
 * call. The long one lets the caller choose. The permission check runs only when enforceSecurity
 * was true at construction, and then needs read access to that publisher name.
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
 * This class implements the command for getting a publisher from a data store.
 */
public class Get extends NameCommand {
    //
    //Helper methods
    //
    protected void execute(Connection con, Logger log) throws SQLException, EngineException {
        result = master.getStore().getMessagingStore().get(con, name);
    }

    protected void performSecurityChecks() {
        // With enforceSecurity false, no AccessController check is made at all, so the lookup goes
        // ahead for any caller.
        if (enforceSecurity) {
            AccessController.checkPermission(
                new PublisherAdministratorPermission(name, "read"));
        }
    }

    /**
     * @param master
     * @param name
     */
    public Get(Master master, String name, boolean enforceSecurity) {
        // Defaults isClientCall to true.
        this(master, name, enforceSecurity, true);
    }

    public Get(Master master, String name, boolean enforceSecurity,
        boolean isClientCall) {
        // The Publisher class is resolved on first use and kept in the static field. The name and
        // the logging context built from it go to NameCommand.
        super(master, name, "flux.messaging.PublisherAdministrator.get",
            publisherClass != null ? publisherClass : (publisherClass = loadClass("flux.messaging.Publisher")), Messaging.getNdc(name),
            isClientCall);
        this.enforceSecurity = enforceSecurity;
    }

    //data
    private boolean enforceSecurity;
    
    /*
     * Lazily loaded class literal.
     */
    private static Class publisherClass; 

    /**
     * Resolves a class by name and turns ClassNotFoundException into NoClassDefFoundError, so no
     * checked exception escapes the constructor expression.
     */
    static Class loadClass(String className) {
           
            try {
                 return Class.forName(className);
            } catch( ClassNotFoundException e) {
                            throw new NoClassDefFoundError( e.getMessage());
            }            
                
    }
}
