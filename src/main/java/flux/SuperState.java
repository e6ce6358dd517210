/*
 * Defines the super-state constants ANY, ERROR and NORMAL, each registering itself during class
 * initialization in a name map and a name-sorted set. getInstance looks a constant up by its name,
 * ignoring case, and deserialization resolves to the same registered instance. All access to the
 * shared collections is synchronized on the SuperState Class object.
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
    This class represents all of the possible super
    states of a {@link FlowChart}
    context in the engine.
    A SuperState has an associated {@link SubState}.
*/
public class SuperState
    implements Comparable, Serializable
{
    private static final SortedSet states =
        new TreeSet();

    /**
     * Must be declared above the constants, because each constructor adds its instance to this map
     * and to states.
     */
    private static final Map instances =
        new HashMap();
    
    public static final SuperState ANY    =
        new SuperState("ANY");
    public static final SuperState ERROR   =
        new SuperState("ERROR");
    public static final SuperState NORMAL =
        new SuperState("NORMAL");
    
    private final String name;

    public static SortedSet getAll()
    {
        return Collections.unmodifiableSortedSet(states);
    }

    public static SuperState getInstance(String enumeration)
    {
        SuperState result = null;
        StringUtil.verifyString(enumeration, "enumeration");
        synchronized (
            superStateClass != null
            ? superStateClass
            : (superStateClass =
                classForName("flux.SuperState")))
        {
            // For example, "error" is upper-cased to ERROR and found. A name that is not
            // registered leaves result null.
            result = (SuperState) instances.get(enumeration.toUpperCase());
        }

        if (result == null)
            throw new IllegalArgumentException
                (ErrorMessages.makeIllegalEnumerationError(enumeration,
                 (superStateClass != null
                  ? superStateClass
                  : (superStateClass =
                      classForName("flux.SuperState"))).getName()));

        return result;
    }

    public int compareTo(Object o)
    {
        SuperState other = (SuperState)o;
        return name.compareTo(other.name);
    }

    public String toString() { return name; }

    private final Object readResolve()
    {
        // Returns the registered constant so that == comparisons hold for deserialized values.
        return getInstance(name);
    }

    static Class classForName(String className)
    {
        try {
            // A missing class is rethrown as an unchecked error, so callers do not need to handle
            // it.
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Filled lazily on first use; it is set while the constants are being built.
     */
    private static Class superStateClass;

    private SuperState(String name)
    {
        this.name = name;
        synchronized (
            superStateClass != null
            ? superStateClass
            : (superStateClass =
                classForName("flux.SuperState")))
        {
            instances.put(name,this);
            states.add(this);
        }
    }
}
