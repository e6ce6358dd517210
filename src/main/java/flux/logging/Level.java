package flux.logging;

import prisato.ErrorMessages;
import prisato.StringUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Typesafe enumeration defining log entry levels.
 */
public final class Level implements Cloneable, Comparable, Serializable
{
    /*
     * Used internally to maintain a unique set of instances.
     */
    private static final Map instances = new HashMap();

    /**
     * Logging level: Severe
     */
    public static Level SEVERE  = new Level("SEVERE");

    /**
     * Logging level: Warning
     */
    public static Level WARNING = new Level("WARNING");

    /**
     * Logging level: Information
     */
    public static Level INFO    = new Level("INFO");

    /**
     * Logging level: Config
     */
    public static Level CONFIG  = new Level("CONFIG");

    /**
     * Logging level: Fine
     */
    public static Level FINE    = new Level("FINE");

    /**
     * Logging level: Finer
     */
    public static Level FINER   = new Level("FINER");

    /**
     * Logging level: Finest
     */
    public static Level FINEST  = new Level("FINEST");

    /**
     * Declared after the seven constants, so the constructors have already counted it up (SEVERE
     * gets 0, FINEST 6) before this initializer sets it back to 0. Moving it above the constants
     * would leave the ranks the same, but it would then stay at 7.
     */
    private static int rank = 0;

    private final String level;
    
    private final int levelRank;

    /*
     * This class doesn't support cloning.
     */
    public final Object clone()
    {
        // Returning this keeps each level a single shared instance.
        return this;
    }

    /*
     * Private constructor for making unique instances of this class.
     */
    private Level(final String level)
    {
        this.level = level;
        levelRank  = rank++;
        // Locks the Level class object, which is the same lock getInstance takes, around the
        // shared map. The first constructor call caches that class in levelClass.
        synchronized (levelClass != null ? levelClass : (levelClass = classForName("flux.logging.Level")))
        {
            // instances is declared above the constants, so the map already exists when their
            // constructors run.
            instances.put(level,this);
        }
    }

    /**
     * Compares this object with the specified object for order.
     */
    public final int compareTo(Object object)
    {

        // A lower rank sorts first, so more severe levels come first: SEVERE.compareTo(FINEST) is
        // 0 - 6 = -6. A non-Level argument throws ClassCastException.
        return levelRank - ((Level)object).levelRank;

    }

    /**
     * Determines whether or not this object is equal to the given object.
     *
     * @param object The object for comparison.
     *
     * @return <code>true</code> if <var>object</var>
     *         equals this object; <code>false</code> otherwise.
     */
    public final boolean equals(Object object)
    {

        if (this == object)
        {

            return true;

        }
        else if(object instanceof Level)
        {

            Level level = (Level) object;

            // Equality is by name, matching hashCode, so a deserialized copy equals the constant
            // of the same name even though it is not ==.
            return this.level.equals(level.level);

        }
        else
        {

            return false;

        }

    }

    /**
     * Gets a unique instance of this class based on the specified
     * <var>enumeration</var>.  Note that this method is case
     * insensitive, so <var>enumeration</var> is converted to uppercase
     * before the case insensitive lookup in <code>instances</code> is
     * performed.
     *
     * @param enumeration The enumeration.
     *
     * @return A reference to the unique instance of this class
     *         representing <var>enumeration</var>.
     *
     * @exception IllegalArgumentException Thrown if <var>enumeration</var>
     *                                       does not represent a valid
     *                                       enumeration value.
     * @exception NullPointerException Thrown if <var>enumeration</var>
     *                                 is <code>null</code>.
     */
    public static final Level getInstance(final String enumeration)
    {
        StringUtil.verifyString(enumeration,"enumeration");

        Level result = null;

        synchronized (levelClass != null ? levelClass : (levelClass = classForName("flux.logging.Level")))
        {
            // The name is upper-cased before the lookup, so "fine" and "Fine" both return FINE.
            result = (Level) instances.get(enumeration.toUpperCase());
        }

        if (result == null)
        {
            throw new IllegalArgumentException(ErrorMessages.makeIllegalEnumerationError(enumeration,(levelClass != null ? levelClass : (levelClass = classForName("flux.logging.Level"))).getName()));
        }

        return result;
    }

    /**
     * Returns a hashcode for this object.
     */
    public final int hashCode()
    {
        return level.hashCode();
    }

    /**
     * Returns a string representation of this object.
     */
    public final String toString()
    {
        return level;
    }

    /**
     * Filled lazily. It has no initializer, so the value cached while the constants are built is
     * not cleared afterwards.
     */
    private static Class levelClass;
    static Class classForName(String classname)
    {
        try
        {
           return Class.forName(classname);
        }
        catch(ClassNotFoundException exception)
        {
            throw new NoClassDefFoundError(exception.getMessage());
        }
    }
}
