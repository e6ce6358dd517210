package flux;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * How a business interval is combined with the ones before it in a {@link BusinessInterval}:
 * included (a union), excluded (a difference) or intersected.
 */
public final class BusinessIntervalOperation implements Serializable
{
    public static final BusinessIntervalOperation INCLUDE = new BusinessIntervalOperation("include");

    public static final BusinessIntervalOperation EXCLUDE = new BusinessIntervalOperation("exclude");

    public static final BusinessIntervalOperation INTERSECTION = new BusinessIntervalOperation("intersection");

    /**
     * This is the only state written when serialized. readResolve picks the shared instance from
     * it.
     */
    private final String name;

    public String toString()
    {
        return name;
    }

    /**
     * Operations are compared by identity, so a deserialized operation is the shared instance.
     */
    private Object readResolve() throws ObjectStreamException
    {
        if (name.equals(EXCLUDE.name)) return EXCLUDE;
        if (name.equals(INTERSECTION.name)) return INTERSECTION;
        // Any name other than exclude or intersection resolves to INCLUDE, so an unknown name
        // never fails deserialization.
        return INCLUDE;
    }

    private BusinessIntervalOperation(String name)
    {
        this.name = name;
    }
}
