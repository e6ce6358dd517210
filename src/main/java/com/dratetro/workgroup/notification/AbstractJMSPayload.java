package com.dratetro.workgroup.notification;

import java.io.Serializable;

import javax.jms.Message;

/**
 * Serializable payload for notifications that wrap a JMS message.
 */
abstract class AbstractJMSPayload<M extends Message> implements Serializable {
    private static final long serialVersionUID = 256L;
    private M m_jmsMessage;
    
    AbstractJMSPayload(M jmsMessage) {
        // The payload must always wrap a message; toStringDetails relies on this and would
        // otherwise fail with NullPointerException.
        if(jmsMessage == null) {
            throw new IllegalArgumentException("jmsMessage cannot be null");
        }
        m_jmsMessage = jmsMessage;
    }
    
    /**
     * @return The real JMS Message wrapped by this payload
     */
    M getMessage() {
        return m_jmsMessage;
    }
    
    @Override
    public String toString() {
        return getClass().getName() + "[" + toStringDetails() + "]";
    }

    protected String toStringDetails() {
        // Only the message class name is shown, never its content.
        return "jmsMessage=" + m_jmsMessage.getClass().getName();
    }
}
