package flux.messaging;

import flux.Trigger;

import prisato.util.ObjectCloner;

import java.util.Map;

/**
 * This interface specifies the application programming interface for
 * triggering methods when messages arrive.
 *
 * @see flux.messaging.MessageDefinition
 */
public interface MessageTrigger extends Trigger
{
    /**
     * Gets the message selector for this object.
     *
     * @return A string representing the selector for this object; may
     *         be <code>null</code>.
     */
    public String getMessageSelector();

    /**
     * Gets the publisher name for this object.
     *
     * @return A string representing the publisher name for this object;
     *         may be <code>null</code>.
     */
    public String getPublisher();

    /**
     * Sets the message <var>selector</var> for this object.
     *
     * @param selector A <code>String</code> representing the selector
     *                 for this object; may be <code>null</code>.
     */
    public void setMessageSelector(String selector);

    /**
     * Sets the <var>publisher</var> name for this object.
     *
     * @param publisher A <code>String</code> representing the publisher
     *                  name for this object; may be <code>null</code>.
     */
    public void setPublisher(String publisher);

    /**
     * Message Trigger resource class used to represent data for passing
     * between triggering techniques and entities and initially represents
     * a message trigger's metadata.
     */
    class Message_Res implements Cloneable
    {
        /**
         * Map of message properties header data
         */
        public Map messageProperties = null;
        
        /**
         * Map of message body data
         */
        public Map messageData = null;
        
        public Object clone() throws CloneNotSupportedException 
        {
            // Object.clone copies both map references as they are. Message_Res implements
            // Cloneable, so this call does not throw.
            Message_Res res = (Message_Res)super.clone();
            // Overwrites both references that super.clone copied, so the clone's maps come from
            // ObjectCloner.cloneDeeply rather than being the original's map objects.
            res.messageData       = (Map)ObjectCloner.cloneDeeply(messageData);
            res.messageProperties = (Map)ObjectCloner.cloneDeeply(messageProperties);
            return res;
        }

    }
}
