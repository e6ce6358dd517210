package flux.logging;

import prisato.ErrorMessages;
import prisato.StringUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * This class represents a logger type, e.g., commons logging, log4j, etc.
 */
public class LoggerType implements Cloneable, Serializable
{
    /*
     * Used internally to maintain a unique set of instances.
     */
    private static final Map instances = new HashMap();

    /*
     * Logger type enumeration constant declarations.
     */
    /**
     * Jakarta Commons Logging logger.
     */
    public static final LoggerType COMMONS_LOGGING        = new LoggerType("COMMONS_LOGGING");

    /**
     * Flux-internal asynchronous logger.
     */
    public static final LoggerType INTERNAL_ASYNCHRONOUS  = new LoggerType("INTERNAL_ASYNCHRONOUS");

    /**
     * Flux-internal synchronous logger.
     */
    public static final LoggerType INTERNAL_SYNCHRONOUS   = new LoggerType("INTERNAL_SYNCHRONOUS");

    /**
     * Java JDK logger.
     */
    public static final LoggerType JDK                    = new LoggerType("JDK");

    /**
     * Jakarta Log4J logger.
     */
    public static final LoggerType LOG4J                  = new LoggerType("LOG4J");

    /**
     * Null (i.e., discard) logger.
     */
    public static final LoggerType NULL                   = new LoggerType("NULL");

    /**
     * Standard error logger.
     */
    public static final LoggerType STANDARD_ERROR         = new LoggerType("STANDARD_ERROR");

    /*
     * Logger type identifier.
     */
    private final String name;

    /**
     * Returns a unique instance of this class based on
     * <var>enumeration</var>.  Note that <var>enumeration</var>
     * is converted to uppercase before the case insensitive
     * lookup in <code>instances</code> is performed.
     *
     * @param enumeration One of the valid enumeration
     *                    values; case insensitive; cannot be
     *                    <code>null</code>.
     *
     * @return A unique reference to an object representing
     *         <var>enumeration</var>.
     *
     * @exception IllegalArgumentException Thrown if <var>enumeration</var>
     *                                       is not a valid enumeration
     *                                       value.
     * @exception NullPointerException Thrown if <var>enumeration</var>
     *                                 is <code>null</code>.
     */
    public static LoggerType getInstance(String enumeration)
    {
        StringUtil.verifyString(enumeration,"enumeration");

        LoggerType result = null;

        // Takes the same class-object lock the constructor takes around instances. The argument is
        // upper-cased first, so "log4j" finds LOG4J.
        synchronized (loggerTypeClass != null ? loggerTypeClass : (loggerTypeClass = classForName("flux.logging.LoggerType")))
        {
            result = (LoggerType) instances.get(enumeration.toUpperCase());
        }

        if (result == null)
        {
            // The error message quotes the caller's original text, not the upper-cased form.
            throw new IllegalArgumentException(ErrorMessages.makeIllegalEnumerationError(enumeration,(loggerTypeClass != null ? loggerTypeClass : (loggerTypeClass = classForName("flux.logging.LoggerType"))).getName()));
        }

        return result;
    }

    /**
     * Returns a printable string for this logger type.
     *
     * @return A <code>String</code> representation of this object.
     */
    public String toString()
    {
        return name;
    }

    /**
     * Returns a reference to this object.
     *
     * @return This object.
     */
    public Object clone()
        throws CloneNotSupportedException
    {
        // Returning this keeps one instance per type. CloneNotSupportedException is declared but
        // never thrown here.
        return this;
    }

    /**
     * Determines whether this object is equal to <var>object</var>.
     *
     * @param object The object to test.
     *
     * @return <code>true</code> if this object is equal to
     *         <var>object</var>; <code>false</code>, otherwise.
     */
    public boolean equals(Object object)
    {
         if (object instanceof LoggerType)
         {
             LoggerType that = (LoggerType) object;

             // This comparison ignores case while hashCode does not. The two still agree because
             // every name passed to the private constructor is already upper case.
             return this.name.equalsIgnoreCase(that.name);
         }
         else
         {
             return false;
         }
    }

    /**
     * Returns a hash code for this object.
     *
     * @return A hashcode for this object.
     */
    public int hashCode()
    {
        return name.hashCode();
    }

   /*
    * Private constructor for making unique, immutable instances of this class.
    *
    * @param name The name of the instance.
    */
    private LoggerType(String name)
    {
        this.name = name;
        synchronized (loggerTypeClass != null ? loggerTypeClass : (loggerTypeClass = classForName("flux.logging.LoggerType")))
        {
            // instances is declared above the constants, so the map exists when their constructors
            // run here.
            instances.put(name,this);
        }
    }

    /**
     * Set on first use. It has no initializer, so the value cached while the constants are built
     * survives class initialization, and a null value is simply looked up again.
     */
    private static Class loggerTypeClass;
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
