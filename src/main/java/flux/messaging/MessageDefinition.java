package flux.messaging;

import java.io.Serializable;
import java.util.Map;

/**
 * This interface represents any object used as a message definition
 * for a publish event.
 *
 * @see flux.messaging.MessageAdministrator#publish(MessageDefinition,String)
 */
public interface MessageDefinition extends Serializable
{
    /**
     * Gets the message body for this object.
     *
     * @return A <code>Map</code> (possibly empty).
     */
    public Map getMessageBody();

    /**
     * Gets the message properties for this object.
     *
     * @return A <code>Map</code> (possibly empty).
     */
    public Map getMessageProperties();

    /**
     * Gets the priority of this object.  Higher values represent
     * higher priorities, e.g., a message with priority 5 will sort
     * before a message with priority zero.
     *
     * @return A message priority.
     *
     * @see flux.messaging.MessageState
     */
    public int getPriority();

    /**
     * Sets the message data based on <code>data</code>.
     *
     * @param data A <code>Map</code> instance or a class which implements
     *             the <code>Map</code> interface; may be <code>null</code>.
     */
    public void setMessageBody(Map data);

    /**
     * Sets the messageProperties to <var>props</var>.
     *
     * @param props A <code>Map</code>; may be empty or <code>null</code>.
     */
    public void setMessageProperties(Map props);

    /**
     * Sets the <var>priority</var> of the message.  Higher values represent
     * higher priorities, e.g., a message with priority 5 will sort
     * before a message with priority 3.
     *
     * @param priority A message priority.
     *
     * @see flux.messaging.MessageState
     */
    public void setPriority(int priority);
}
