package flux.messaging;

import prisato.ErrorMessages;
import prisato.StringUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Type safe enumeration class that defines the publisher state of a message
 * in order to select messages from a publisher queue
 *
 * @see flux.messaging.MessageAdministrator#review(String)
 * @see flux.messaging.MessageAdministrator#review(String,MessageState,String)
 * @see flux.messaging.MessageAdministrator#size(String)
 * @see flux.messaging.MessageAdministrator#size(String,MessageState,String)
 */
public class MessageState implements Cloneable, Serializable
{
    /*
     * Used internally to maintain a unique set of instances.
     */
    private static final Map instances = new HashMap();

    /**
     * Message state to select all messages in a queue.
     */
    public static final MessageState ALL           = new MessageState("ALL");

    /**
     * Message state to select messages that have been delivered.
     */
    public static final MessageState DELIVERED     = new MessageState("DELIVERED");

    /**
     * Message state to select messages that have not been delivered.
     */
    public static final MessageState NOT_DELIVERED = new MessageState("NOT_DELIVERED");

   /*
    * Private constructor for making unique, immutable instances of this class.
    *
    * @param name The name of the instance.
    */
    private MessageState(String name)
    {
        this.name = name;
        
        synchronized (messageStateClass != null ? messageStateClass : (messageStateClass = classForName("flux.messaging.MessageState")))
        {
            // instances is declared above the constants, so the map exists when their constructors
            // run.
            instances.put(name,this);
        }
    }

    /**
     * Not final, and assigned only in the constructor. MessageState does not override equals, so
     * instances compare by identity. getInstance returns only the registered constants, or throws.
     */
    private String name;

    /**
     * Returns a reference to the unique instance representing
     * <var>name</var>.  Note that <var>name</var> is converted
     * to uppercase before the case insensitive lookup of
     * <code>instances</code> is performed.
     *
     * @param name The name of the instance to return.
     *
     * @return A reference to the unique instance
     *         representing <var>name</var>.
     *
     * @exception IllegalArgumentException Thrown if <var>name</var>
     *                                     does not represent a valid instance.
     * @exception NullPointerException Thrown if <var>name</var>
     *                                 is <code>null</code>.
     */
    public static MessageState getInstance(String name)
    {
        StringUtil.verifyString(name,"enumeration");

        MessageState result = null;

        synchronized (messageStateClass != null ? messageStateClass : (messageStateClass = classForName("flux.messaging.MessageState")))
        {
            // "not_delivered" finds NOT_DELIVERED. The error message below quotes the name exactly
            // as it was given.
            result = (MessageState) instances.get(name.toUpperCase());
        }

        if (result == null)
        {
            throw new IllegalArgumentException(ErrorMessages.makeIllegalEnumerationError(name,(messageStateClass != null ? messageStateClass : (messageStateClass = classForName("flux.messaging.MessageState"))).getName()));
        }

        return result;
    }

    /**
     * Returns a printable string for this instance.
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
        // Returning this keeps one instance per state. The declared exception is never thrown
        // here.
        return this;
    }

    /*
     * Replaces a deserialized copy with the registered instance of the same name.
     */
    private Object readResolve()
    {
        return getInstance(name);
    }

    /**
     * Cached on first use and looked up again whenever it is null. It is also used to name the
     * class in the error message.
     */
    private static Class messageStateClass;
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
