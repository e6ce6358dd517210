package flux.bpm;

import prisato.ErrorMessages;
import prisato.StringUtil;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
    This class represents how a form is answered: with a
    decision of the participant, which the business process
    branches on, or without one.
    <p>
    Written by the scheduler core so that the API compiles.
*/
public class FormResponseStyle
    implements Comparable, Serializable
{
    /**
     * The styles set and the instances map must be declared above the constants, because each
     * constant's constructor adds itself to both collections.
     */
    private static final SortedSet styles =
        new TreeSet();

    private static final Map instances =
        new HashMap();

    public static final FormResponseStyle NO_DECISION =
        new FormResponseStyle("NO_DECISION");
    public static final FormResponseStyle PARTICIPANT_DECISION =
        new FormResponseStyle("PARTICIPANT_DECISION");

    private final String name;

    public static SortedSet getAll()
    {
        // A read-only view of the live set, ordered by name, so NO_DECISION comes before
        // PARTICIPANT_DECISION.
        return Collections.unmodifiableSortedSet(styles);
    }

    /**
     * The lookup ignores case. An unknown name throws IllegalArgumentException.
     */
    public static FormResponseStyle getInstance(String enumeration)
    {
        StringUtil.verifyString(enumeration, "enumeration");
        FormResponseStyle result;
        synchronized (instances)
        {
            result = (FormResponseStyle) instances.get(enumeration.toUpperCase());
        }

        if (result == null)
            throw new IllegalArgumentException
                (ErrorMessages.makeIllegalEnumerationError(enumeration,
                 FormResponseStyle.class.getName()));

        return result;
    }

    /**
     * Orders by name.
     */
    public int compareTo(Object o)
    {
        FormResponseStyle other = (FormResponseStyle)o;
        // Matches the TreeSet order in styles. Two styles are equal here only when their names are
        // equal, so each name is held once in the set. A non-style argument throws
        // ClassCastException.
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

    private FormResponseStyle(String name)
    {
        this.name = name;
        synchronized (instances)
        {
            // Both collections are filled under the instances lock, the same lock getInstance
            // reads under.
            instances.put(name,this);
            styles.add(this);
        }
    }
}
