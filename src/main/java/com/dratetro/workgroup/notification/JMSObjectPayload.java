/*
 * Exposes a JMS ObjectMessage as an object payload and turns JMS failures into the package's
 * notification exceptions.
 */
package com.dratetro.workgroup.notification;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.ObjectMessage;

final class JMSObjectPayload extends AbstractJMSPayload<ObjectMessage> implements IObjectPayload {

	private static final long serialVersionUID = 256L;

	JMSObjectPayload(ObjectMessage jmsMessage) {
		super(jmsMessage);
	}

	/**
	 * MessageFormatException, raised when the body cannot be deserialized, is caught before
	 * JMSException because it is a subclass of it; any other JMSException becomes a plain
	 * NotificationException.
	 */
	public Serializable getObject() throws NotificationFormatException, NotificationException {
		
        try {
        	
            return getMessage().getObject();
            
        } catch (MessageFormatException e) {
            throw new NotificationFormatException("Object could not be deserialized", e);
            
        
		} catch (JMSException e) {
			throw new NotificationException("Cannot read message", e);
		}

	}


	@Override
	protected String toStringDetails() {

		Object object = null;

        // Any JMSException, including a deserialization failure, is replaced by a placeholder
        // string, so building the string never throws.
        try {
        	
            object = getMessage().getObject();
            
		} catch (JMSException e) {
			// There's not much we can do here, this is just a debug-time view issue
			object = "<could not read text>";
		}

        return super.toStringDetails() + ",object=" + object;
	}
}
