/*
 * Holds the state of a message trigger variable: the message, the publisher's name, numeric
 * publisher and message positions, and a message selector. It is serializable, and cloning copies
 * all fields shallowly except the message.
 */
package prisato.variables.messaging;

import flux.messaging.Message;

import prisato.messaging.MessageImpl;

import java.io.Serializable;

public class Message_Trigger implements Serializable, Cloneable {

    private Message message;
    public String publisherName;

    //message trigger
    public Number publisher;
    public Number last_message;
    public Number currentMessage;
    public String message_selector;

    public String getPublisherName() {
        return publisherName;
    }

    public void setPublisherName(String publisherName) {
        this.publisherName = publisherName;
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message regularMessage) {
        this.message = regularMessage;
    }

    /**
     * super.clone() shares the message reference, so a non-null message is swapped for the result
     * of MessageImpl's clone; the cast throws ClassCastException if the message is some other
     * Message type, and a null message stays null.
     */
    public Object clone() throws CloneNotSupportedException {
        Message_Trigger o = (Message_Trigger) super.clone();
        if (message != null) {
            o.message = (Message )((MessageImpl)message).clone();
        }
        return o;
    }
}
