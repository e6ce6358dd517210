package flux.messaging;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * This interface represents an input or output message in a Flux
 * messaging environment, regardless of publishing style.
 *
 * @see flux.messaging.MessageDefinition
 * @see flux.messaging.MessageIterator
 */
public interface Message extends Serializable
{
    /**
     * String keys whose values equal their field names. Four of them line up by name with
     * getMessageOrigin, getPriority, getPublishDate and getReceiveDate. Interface fields are
     * implicitly static final, so these are compile-time constants inlined into callers, and
     * changing a value means recompiling those callers.
     */
    public static final String MESSAGE_ORIGIN                = "MESSAGE_ORIGIN";
    public static final String PRIORITY                      = "PRIORITY";
    /**
     * PUBLISHER_ADMINISTRATOR has no matching getter in this interface.
     */
    public static final String PUBLISHER_ADMINISTRATOR       = "PUBLISHER_ADMINISTRATOR";
    public static final String PUBLISH_DATE                  = "PUBLISH_DATE";
    public static final String RECEIVE_DATE                  = "RECEIVE_DATE";

    /**
     * Returns the message body associated with this object.
     *
     * @return A <code>Map</code> (possibly empty).
     */
    public Map getMessageBody();

    /**
     * Returns the string identifying the published source of the
     * message.
     *
     * @return A printable string representing the publisher or system
     *         process which generated the message.
     */
    public String getMessageOrigin();

    /**
     * Returns the message properties for this object.
     *
     * @return A <code>Map</code> (possibly empty).
     */
    public Map getMessageProperties();

    /**
     * Returns the priority of this object.  Higher values represent
     * higher priorities, e.g., a message with priority 5 will sort
     * before a message with priority zero.
     *
     * @return A priority.
     *
     * @see flux.messaging.MessageState
     */
    public int getPriority();

    /**
     * Returns the date, if available, on which the message
     * was published.
     *
     * @return A <code>Date</code>; <code>null</code> if the
     *         message was not explicitly published.
     */
    public Date getPublishDate();

    /**
     * Returns the date on which the message was received.
     *
     * @return A <code>Date</code>; <code>null</code> if the message
     *         was not received.
     */
    public Date getReceiveDate();
}
