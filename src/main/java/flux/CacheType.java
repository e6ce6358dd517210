package flux;

import prisato.ErrorMessages;
import prisato.StringUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * This class represents the kind of flow chart cache an engine keeps: none, one of its own, or
 * one shared over the network with the other engines of its cluster.
 */
public class CacheType implements Cloneable, Serializable
{
    /*
     * Used internally to maintain a unique set of instances.
     */
    private static final Map instances = new HashMap();

    /**
     * No cache: flow charts are always read from the database.
     */
    public static final CacheType NONE    = new CacheType("NONE");

    /**
     * A cache of this engine only.
     */
    public static final CacheType LOCAL   = new CacheType("LOCAL");

    /**
     * A cache shared over the network by the engines of a cluster.
     */
    public static final CacheType NETWORK = new CacheType("NETWORK");

    /*
     * Cache type identifier.
     */
    private final String name;

    /**
     * Returns a unique instance of this class based on
     * <var>enumeration</var>, which is looked up case insensitively.
     *
     * @param enumeration One of the valid enumeration values; cannot be <code>null</code>.
     *
     * @return A unique reference to an object representing <var>enumeration</var>.
     *
     * @exception IllegalArgumentException Thrown if <var>enumeration</var>
     *                                       is not a valid enumeration value.
     */
    public static CacheType getInstance(String enumeration)
    {
        StringUtil.verifyString(enumeration,"enumeration");

        CacheType result;
        // HashMap is not thread safe, so reads take the same lock the constructor takes to
        // register.
        synchronized (instances)
        {
            // Keys are stored in upper case, so "local" and "Local" both find LOCAL.
            result = (CacheType) instances.get(enumeration.toUpperCase());
        }

        if (result == null)
        {
            throw new IllegalArgumentException(ErrorMessages.makeIllegalEnumerationError(enumeration, CacheType.class.getName()));
        }

        return result;
    }

    /**
     * Returns a printable string for this cache type.
     */
    public String toString()
    {
        return name;
    }

    /**
     * Returns a reference to this object.
     */
    public Object clone()
        throws CloneNotSupportedException
    {
        // Returning this keeps one object per name.
        return this;
    }

    public boolean equals(Object object)
    {
        // This compares names, not identity. With no readResolve, a deserialized copy is a new
        // object but still equals its constant.
        return object instanceof CacheType && this.name.equals(((CacheType) object).name);
    }

    public int hashCode()
    {
        return name.hashCode();
    }

    private CacheType(String name)
    {
        this.name = name;
        // This runs during class initialization for each constant. If instances were declared
        // below NONE, it would still be null here.
        synchronized (instances)
        {
            instances.put(name, this);
        }
    }
}
