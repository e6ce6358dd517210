/*
 * Defines a fixed set of named sub-state constants, each registering itself during class
 * initialization in a name lookup map and a name-sorted set. getInstance turns a string back into
 * its constant, ignoring case, and readResolve uses it so that a deserialized value becomes the
 * registered constant itself. Every access to the two shared collections is synchronized on the
 * SubState Class object.
 */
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
    This class represents any of the possible sub
    states of a {@link FlowChart}
    in the engine.
*/

public class SubState
    implements Comparable, Serializable
{
    /**
     * Ordered by compareTo, which compares names alphabetically, so AGENT_FINISHED comes before
     * ANY.
     */
    private static final SortedSet states =
        new TreeSet();

    /**
     * Keyed by the exact name passed to the constructor. Both collections are declared above the
     * constants so that they already exist when each constant's constructor registers itself.
     */
    private static final Map instances =
        new HashMap();
    
    public static final SubState ANY     =
        new SubState("ANY");
    public static final SubState AGENT_FINISHED =
        new SubState("AGENT_FINISHED");
    public static final SubState FAILED  =
        new SubState("FAILED");
    public static final SubState FINISHED =
        new SubState("FINISHED");
    public static final SubState FIRING =
        new SubState("FIRING");
    public static final SubState JOINING =
        new SubState("JOINING");
    public static final SubState PARENTING =
        new SubState("PARENTING");
    public static final SubState PARENTING_FINISHED =
        new SubState("PARENTING_FINISHED");
    public static final SubState PAUSED =
        new SubState("PAUSED");
    public static final SubState TRIGGERING =
        new SubState("TRIGGERING");
    public static final SubState WAITING =
        new SubState("WAITING");
    public static final SubState WAITING_FOR_AGENT_TO_FINISH =
        new SubState("WAITING_FOR_AGENT_TO_FINISH");
    public static final SubState WAITING_FOR_FREE_AGENT =
        new SubState("WAITING_FOR_FREE_AGENT");

    private final String name;

    public static SortedSet getAll()
    {
        // The returned view is read-only, so callers cannot add to or remove from the registered
        // set.
        return Collections.unmodifiableSortedSet(states);
    }

    public static SubState getInstance(String enumeration)
    {
        SubState result = null;
        StringUtil.verifyString(enumeration, "enumeration");
        synchronized (
            subStateClass != null
            ? subStateClass
            : (subStateClass =
                classForName("flux.SubState")))
        {
            // Upper-casing the argument lets "paused" find PAUSED. This works only because every
            // constant name is upper case.
            result = (SubState) instances.get(enumeration.toUpperCase());
        }

        // An unknown name fails here with an IllegalArgumentException instead of returning null.
        if (result == null)
            throw new IllegalArgumentException
                (ErrorMessages.makeIllegalEnumerationError(enumeration,
                 (subStateClass != null
                  ? subStateClass
                  : (subStateClass =
                      classForName("flux.SubState"))).getName()));

        return result;
    }

    public int compareTo(Object o)
    {
        SubState other = (SubState)o;
        return name.compareTo(other.name);
    }

    public String toString() { return name; }

    private final Object readResolve()
    {
        // Replacing the deserialized copy with the registered constant keeps reference comparison
        // with == working after serialization.
        return getInstance(name);
    }

    static Class classForName(String className)
    {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Caches the Class object used as the lock. Because the field has no initializer, the value
     * set while the constants are being built is kept.
     */
    private static Class subStateClass;

    private SubState(String name)
    {
        this.name = name;
        synchronized (
            subStateClass != null
            ? subStateClass
            : (subStateClass =
                classForName("flux.SubState")))
        {
            instances.put(name,this);
            states.add(this);
        }
    }
}
