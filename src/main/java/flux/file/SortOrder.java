/*
 * Maps a case-insensitive name to one of four shared sort-order constants, and through
 * getComparator to a new comparator that orders files by timestamp or filename. Each private
 * constructor call registers its instance in a static map under its name, and both lookups
 * uppercase the caller's string before reading that map, always under a lock on the class object.
 * Cloning and deserialization hand back the registered instance, so each name has one object.
 */
package flux.file;

import prisato.ErrorMessages;
import prisato.StringUtil;
import prisato.util.comparators.FilenameComparatorAscending;
import prisato.util.comparators.FilenameComparatorDescending;
import prisato.util.comparators.TimestampComparatorAscending;
import prisato.util.comparators.TimestampComparatorDescending;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class SortOrder implements Cloneable, Serializable {

    /**
     * Must stay declared above the constants: static initializers run in source order and each
     * constant's constructor puts itself here, so a map created later would still be null then.
     */
    private static final Map instances = new HashMap();

    public static final SortOrder TIMESTAMP_ASCENDING = new SortOrder("TIMESTAMP_ASCENDING");
    public static final SortOrder TIMESTAMP_DESCENDING = new SortOrder("TIMESTAMP_DESCENDING");
    public static final SortOrder FILENAME_ASCENDING = new SortOrder("FILENAME_ASCENDING");
    public static final SortOrder FILENAME_DESCENDING = new SortOrder("FILENAME_DESCENDING");

    /**
     * Resolves the name to its constant, then picks the comparator by the constant's name; e.g.
     * "filename_descending" uppercases to FILENAME_DESCENDING and yields a new
     * FilenameComparatorDescending. A null argument fails at toUpperCase, since there is no
     * verifyString check here.
     */
    public static Comparator getComparator(String enumeration) {
        Comparator result = null;
        synchronized(sortOrderClass != null ? sortOrderClass : (sortOrderClass = loadClass("flux.file.SortOrder"))) {
            Object sortOrder = instances.get(enumeration.toUpperCase());
            // unknown names fall through to the illegal enumeration error below
            String sortOrderString = sortOrder != null ? sortOrder.toString() : "";
            if(sortOrderString.equals("TIMESTAMP_ASCENDING"))
                return new TimestampComparatorAscending();
            if(sortOrderString.equals("TIMESTAMP_DESCENDING"))
                return new TimestampComparatorDescending();
            if(sortOrderString.equals("FILENAME_ASCENDING"))
                return new FilenameComparatorAscending();
            if(sortOrderString.equals("FILENAME_DESCENDING"))
                return new FilenameComparatorDescending();
        } /* end synchronized */
        if(result == null) {
            throw new IllegalArgumentException(
                ErrorMessages.makeIllegalEnumerationError(enumeration,
                    (sortOrderClass != null ? sortOrderClass : (sortOrderClass = loadClass("flux.file.SortOrder"))).getName()
                )
            );
        }
        return result;
    }

    /**
     * Returns the same object, so cloning never makes a second instance for a name.
     */
    public Object clone() throws CloneNotSupportedException {
        return this;
    }

    public String toString() {
        return name;
    }

    private String name;

    /**
     * Swaps a deserialized copy for the registered constant of the same name; an unregistered name
     * makes getInstance throw IllegalArgumentException.
     */
    private final Object readResolve() {
        return getInstance(name);
    }

    /**
     * Keys are stored uppercase, so "Timestamp_Ascending" returns TIMESTAMP_ASCENDING; any other
     * name throws IllegalArgumentException naming this class.
     */
    public static SortOrder getInstance(String enumeration) {
        SortOrder result = null;
        StringUtil.verifyString(enumeration, "enumeration");
        synchronized(sortOrderClass != null ? sortOrderClass : (sortOrderClass = loadClass("flux.file.SortOrder"))) {
            result = (SortOrder)instances.get(enumeration.toUpperCase());
        }
        if(result == null) {
            throw new IllegalArgumentException(
                ErrorMessages.makeIllegalEnumerationError(enumeration,
                    (sortOrderClass != null ? sortOrderClass : (sortOrderClass = loadClass("flux.file.SortOrder"))).getName()
                )
            );
        }
        return result;
    }

    /**
     * Class object cached on first use and used as the lock for every map access.
     */
    static private Class sortOrderClass;
    /**
     * Turns a ClassNotFoundException into NoClassDefFoundError, so callers handle no checked
     * exception.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException nfe) {
            throw new NoClassDefFoundError(nfe.getMessage());
        }
    }

    private SortOrder(String name) {
        this.name = name;
        synchronized(sortOrderClass != null ? sortOrderClass : (sortOrderClass = loadClass("flux.file.SortOrder"))) {
            instances.put(name, this);
        }
    }

}
