package flux.messaging;

import prisato.ErrorMessages;

import java.io.Serializable;

/**
 * This class represents the style of publishing being done from an activity/process
 *
 *
 */
public class PublishingStyle implements Serializable
{
    /**
     * Queue publishing style with immediate reception.
     */
    public static final PublishingStyle QUEUE_IMMEDIATE_RECEPTION = new PublishingStyle("Queue Immediate Reception");
    /**
     * Queue publishing style with reception at a transaction break.
     */
    public static final PublishingStyle QUEUE_TRANSACTION_BREAK_RECEPTION = new PublishingStyle("Queue Transaction Break Reception");
    /**
     * Topic publishing style.
     */
    public static final PublishingStyle TOPIC  = new PublishingStyle("Topic");

    private final String type;

    /**
     * Returns a unique instance of this class based on <var>type</var>,
     * compared case insensitively with the names of the known styles.
     *
     * @param type One of the valid type values; case insensitive.
     * @return A unique reference to an object representing <var>type</var>.
     *
     * @exception IllegalArgumentException Thrown if <var>type</var> does not
     *                                     name a valid publishing style.
     */
    public static PublishingStyle getInstance(String type)
    {
        // Matches the display names, spaces included: "topic" and "queue immediate reception"
        // work, but "QUEUE_IMMEDIATE_RECEPTION" does not. A null type matches no branch and
        // reaches the throw.
        if(PublishingStyle.QUEUE_TRANSACTION_BREAK_RECEPTION.toString().equalsIgnoreCase(type))
            return QUEUE_TRANSACTION_BREAK_RECEPTION;
        else if (PublishingStyle.QUEUE_IMMEDIATE_RECEPTION.toString().equalsIgnoreCase(type))
            return QUEUE_IMMEDIATE_RECEPTION;
        else if(PublishingStyle.TOPIC.toString().equalsIgnoreCase(type))
            return TOPIC;
        else
            throw new IllegalArgumentException(ErrorMessages.makeIllegalEnumerationError(type,(publishingStyleClass != null ? publishingStyleClass : (publishingStyleClass = classForName("flux.messaging.PublishingStyle"))).getName()));
    }

    /**
     * Returns a printable string for this publishing type instance.
     * @return A <code>String</code> representation of this object.
     */
    public String toString()
    {
        return type;
    }

   /*
    * Private constructor for making unique, immutable instances of this class.
    *
    * @param type The name of the publishing style.
    */
    private PublishingStyle(final String type)
    {
        this.type = type;
    }

    private final Object readResolve()
    {
        // Swaps a deserialized copy for the matching constant, so == checks against the constants
        // still hold. equals is not overridden, so identity is the only equality this class has.
        return getInstance(type);
    }

    /**
     * Used only to name the class in the error message.
     */
    private static Class publishingStyleClass;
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
