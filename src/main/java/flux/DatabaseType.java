package flux;

import prisato.ErrorMessages;
import prisato.StringUtil;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
    This class represents the kinds of databases that
    the engine can keep its data in. The default is HSQL,
    an embedded database.
    @see Configuration#setDatabaseType
*/
public class DatabaseType
    implements Comparable, Serializable
{
    /**
     * The types set and the instances map must be declared above the constants, because each
     * constant's constructor adds itself to both collections.
     */
    private static final SortedSet types =
        new TreeSet();

    private static final Map instances =
        new HashMap();

    public static final DatabaseType DB2 =
        new DatabaseType("DB2");
    public static final DatabaseType HSQL =
        new DatabaseType("HSQL");
    public static final DatabaseType MYSQL =
        new DatabaseType("MYSQL");
    public static final DatabaseType ORACLE =
        new DatabaseType("ORACLE");
    public static final DatabaseType SQL_SERVER =
        new DatabaseType("SQL_SERVER");
    public static final DatabaseType SYBASE =
        new DatabaseType("SYBASE");
    public static final DatabaseType SYBASE_ASA =
        new DatabaseType("SYBASE_ASA");

    private final String name;

    public static SortedSet getAll()
    {
        // This is a read-only view kept in name order, so DB2 comes first and SYBASE_ASA last,
        // after SYBASE, which is its prefix.
        return Collections.unmodifiableSortedSet(types);
    }

    /**
     * The lookup ignores case. An unknown name throws IllegalArgumentException.
     */
    public static DatabaseType getInstance(String enumeration)
    {
        StringUtil.verifyString(enumeration, "enumeration");
        DatabaseType result;
        // The constructor adds to this map under the same lock.
        synchronized (instances)
        {
            // The keys are the constants' names, all upper case, so upper-casing the argument
            // makes the lookup ignore case: "mysql" finds MYSQL.
            result = (DatabaseType) instances.get(enumeration.toUpperCase());
        }

        if (result == null)
            throw new IllegalArgumentException
                (ErrorMessages.makeIllegalEnumerationError(enumeration,
                 DatabaseType.class.getName()));

        return result;
    }

    /**
     * Orders by name.
     */
    public int compareTo(Object o)
    {
        DatabaseType other = (DatabaseType)o;
        return name.compareTo(other.name);
    }

    /**
     * Returns the same name getInstance() accepts.
     */
    public String toString() { return name; }

    /**
     * Maps a deserialized copy back to the registered instance, so == comparisons stay valid.
     */
    private final Object readResolve()
    {
        return getInstance(name);
    }

    private DatabaseType(String name)
    {
        this.name = name;
        synchronized (instances)
        {
            // Each type is stored under its exact name. getInstance upper-cases its argument, so a
            // name here must be upper case to be found. The set orders types by name through
            // compareTo.
            instances.put(name,this);
            types.add(this);
        }
    }
}
