/*
 * Reads all publishers from the messaging store and returns them in a TreeSet ordered by publisher
 * name. The constructor declares SortedSet as the result type, which TreeSet implements. Reading
 * all publishers at once needs read permission under the wildcard name "*".
 */
package prisato.messaging.commands;

import flux.EngineException;
import flux.logging.Logger;
import flux.messaging.Publisher;
import flux.security.PublisherAdministratorPermission;

import prisato.Master;
import prisato.enginecommands.TransactionalCommand;
import prisato.logging.messages.Messaging;

import java.io.Serializable;
import java.security.AccessController;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

/**
 * This class implements the command for getting all the publishers in a data
 * store as a sorted set.  That is, the objects returned are of type
 * <code>SortedSet</code>.
 */
public class GetAsSortedSet extends TransactionalCommand {
    //constructors
    /**
     * @param master
     */
    public GetAsSortedSet(Master master) {
        // There are no parameters, so empty arrays are passed. The SortedSet class is cached in a
        // static field after the first lookup.
        super(master, "flux.messaging.PublisherAdministrator.getAsSortedSet",
            new Class[] {  }, new Object[] {  },
            sortedSetClass != null ? sortedSetClass : (sortedSetClass = loadClass("java.util.SortedSet")),
            Messaging.getAsSortedSetNdc());
    }

    //
    //Helper methods
    //
    protected void execute(Connection con, Logger log) throws SQLException, EngineException{
        // The store may return null here, which the check below handles.
        Collection list = master.getStore().getMessagingStore().getAll(con);

        //Sort the publishers by name
        Set sortedSet = new TreeSet(new PublisherComparartor());
        // A null collection leaves the set empty, so the result is an empty set rather than null.
        if (list != null) {
            // TreeSet uses the comparator to decide duplicates. Two publishers with equal names
            // count as one, and only the first one added is kept.
            sortedSet.addAll(list);
        }

        // The result is the TreeSet itself, not a copy.
        result = sortedSet;
    }
    
    protected void performSecurityChecks() {
        AccessController.checkPermission(
            new PublisherAdministratorPermission("*", "read"));
    }
    
    //
    //Nested classes
    //
    private static class PublisherComparartor implements Comparator, Serializable {
        /**
         * Orders by String.compareTo on the names, which is case-sensitive: "B" sorts before "a".
         * A publisher with a null name throws a NullPointerException.
         */
        public int compare(Object obj1, Object obj2) {
            // A non-Publisher element in the collection fails here with a ClassCastException.
            Publisher p1 = (Publisher)obj1;
            Publisher p2 = (Publisher)obj2;

            return p1.getName().compareTo(p2.getName());
        }
    }
        
    /*
     * Lazily loaded class literal.
     */
    private static Class sortedSetClass; 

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
