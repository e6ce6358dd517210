/*
 * Stores a given publisher in the messaging store as a transactional command. The publisher is
 * passed to TransactionalCommand as the only argument, with Publisher as its declared parameter
 * type and null as the result type. The permission check runs only when enforceSecurity was true
 * at construction, and then needs write access under the publisher's own name. The three-argument
 * constructor delegates with isClientCall set to false.
 */
package prisato.messaging.commands;

import flux.EngineException;
import flux.logging.Logger;
import flux.messaging.Publisher;
import flux.security.PublisherAdministratorPermission;

import prisato.Master;
import prisato.enginecommands.TransactionalCommand;
import prisato.logging.messages.Messaging;

import java.security.AccessController;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * This class implements the command for putting a publisher in a data store.
 */
public class Put extends TransactionalCommand {
    //
    //Helper methods
    //
    protected void execute(Connection con, Logger logger)throws SQLException, EngineException{
        // No result is set, which matches the null result type given at construction.
        master.getStore().getMessagingStore().put(con, publisher);
    }
    
    protected void performSecurityChecks() {
        // When false, the publisher is stored with no AccessController check.
        if (enforceSecurity) {
            AccessController.checkPermission(
                new PublisherAdministratorPermission(publisher.getName(),
                    "write"));
        }
    }

    /**
     * @param master
     * @param publisher
     */
    public Put(Master master, Publisher publisher, boolean enforceSecurity) {
        // Defaults isClientCall to false, unlike Get, which defaults it to true.
        this(master, publisher, enforceSecurity, false);
    }

    public Put(Master master, Publisher publisher, boolean enforceSecurity,
        boolean isClientCall) {
        // The parameter-type array and the argument array line up by position. The cached
        // Publisher class describes the single publisher argument.
        super(master, "flux.messaging.PublisherAdminsitrator.put",
            new Class[] { publisherClass != null ? publisherClass : (publisherClass = loadClass("flux.messaging.Publisher")) },
            new Object[] { publisher }, null, Messaging.putNdc(publisher));
        // The publisher is kept so execute can store it and the permission check can read its
        // name.
        this.publisher = publisher;
        this.enforceSecurity = enforceSecurity;
    }

    //Data
    private Publisher publisher;
    /**
     * Decides whether performSecurityChecks checks anything at all.
     */
    private boolean enforceSecurity;
    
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
