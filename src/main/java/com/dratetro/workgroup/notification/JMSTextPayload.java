/*
 * Exposes a JMS TextMessage as a text payload and converts read failures to NotificationException.
 */
package com.dratetro.workgroup.notification;

import javax.jms.JMSException;
import javax.jms.TextMessage;

public class JMSTextPayload extends AbstractJMSPayload<TextMessage> implements ITextPayload {


	private static final long serialVersionUID = 256L;

	public JMSTextPayload(TextMessage jmsMessage) {
		super(jmsMessage);
	}

	
	public String getText() throws NotificationException {
		
		try {		
			return getMessage().getText();
		} catch (JMSException e) {
			throw new NotificationException("Cannot read message", e);
		}
		
	}
	

	@Override
	protected String toStringDetails() {

		String strText = null;

        // A read failure is replaced by a placeholder, so building the string never throws; a null
        // body appears as text="null".
        try {
        	
            strText = getMessage().getText();
            
		} catch (JMSException e) {
			// There's not much we can do here, this is just a debug-time view issue
			strText = "<could not read text>";
		}

        return super.toStringDetails() + ",text=\"" + strText + "\"";
	}

	
}
