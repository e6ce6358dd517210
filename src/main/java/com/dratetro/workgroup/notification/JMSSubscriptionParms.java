package com.dratetro.workgroup.notification;

import javax.jms.Session;

/**
 * 
 * For passing JMS-specific configuration information into the subscribe method of a consumer (caller).
 * 
 * This class is used by the subscribe method that takes a Subscription.Parms object.
 *
 */
public class JMSSubscriptionParms extends Subscription.Parms {

	/**
	 * Destination types
	 * 
	 * @see javax.jms.Destination
	 */
	public static enum DestinationType {
		/**
		 * The names match the JMS destination kinds; the consumer chooses which JMS destination to
		 * create from this value.
		 */
		TOPIC,
		QUEUE
		};

		
	/**
	 * Acknowledgement modes
	 * 
	 * @see javax.jms.Session
	 */
	public static enum AckMode {
		
		/**
		 * 'Auto acknolwedge' value
		 */
		AUTO_ACKNOWLEDGE(Session.AUTO_ACKNOWLEDGE),
		
		/**
		 * 'User acknolwedge' value
		 */
		CLIENT_ACKNOWLEDGE(Session.CLIENT_ACKNOWLEDGE),
		
		/**
		 * 'Allow duplicates acknolwedge' value
		 */
		DUPS_OK_ACKNOWLEDGE(Session.DUPS_OK_ACKNOWLEDGE);
		
		
		/**
		 * Record JMS value
		 * 
		 * @param nValue
		 * @see javax.jms.Session
		 */
		private AckMode(int nValue) {
			// Stores the javax.jms.Session constant so it can be passed straight to session
			// creation through jmsValue().
			m_nValue = nValue;
		}

		/**
		 * Get JMS value
		 * 
		 * @see javax.jms.Session
		 */
		public int jmsValue() {
			return m_nValue;
		}
		
		private int m_nValue;

	}	
	
	
	/**
	 * Both flags default to false, giving a non-durable, non-transacted subscription.
	 */
	private boolean 				m_fDurable;
	private boolean 				m_fTransacted;
	/**
	 * Auto acknowledge is the default. In JMS, the ack mode is ignored when the session is
	 * transacted.
	 */
	private AckMode 				m_ackMode 			= AckMode.AUTO_ACKNOWLEDGE ;
	/**
	 * Topic is the default destination type. Durability only has meaning for topic subscribers.
	 */
	private DestinationType 		m_type			 	= DestinationType.TOPIC;
	/**
	 * May stay null. It is passed through as is, for example as the durable subscription name.
	 */
	private String 					m_strConsumerName;
	private String					m_strMessageSelector;

	
	/**
	 * Creates the parameters for a subscription to the given topic.
	 * 
	 * @param topic	The topic to subscribe to
	 * @param notificationListener The notification callback, given a new payload received message
	 */
	public JMSSubscriptionParms(java.lang.Class topic, INotificationListener notificationListener) {
		super(topic, notificationListener);
	}


	/**
	 * Establishes if a durable topic subscriber is to be used.
	 *
	 * @return true if durable.
	 * @see #setDurable
	 */
	public boolean isDurable() {
		return m_fDurable;
	}


	/**
	 * Sets whether a durable topic subscriber is to be used.
	 * 
	 * @param fDurable  true for durable.
	 * @see #isDurable
	 * @see #setDestinationType(DestinationType)
	 */
	public void setDurable(boolean fDurable) {
		m_fDurable = fDurable;
	}
	
	
	/**
	 * Whether the session this consumer creates is tansacted.
	 *
	 * @return true if transacted.
	 * @see #setTransacted
	 */
	public boolean isTransacted() {
		return m_fTransacted;
	}


	/**
	 * Be able to make this consumer transacted.
	 *
	 * @param fTransacted  true for a transacted session.
	 * @see #isTransacted
	 */
	public void setTransacted(boolean fTransacted) {
		m_fTransacted = fTransacted;
	}

	
	/**
	 * Gets the Acknowledgment mode for this consumer.
	 *
	 * @return The ack mode for this consumer.
	 * @see #setAckMode
	 */
	public AckMode getAckMode() {
		return m_ackMode;
	}


	/**
	 * Sets the Acknowledgment mode for this consumer.
	 *
	 * @param ackMode  The new ack mode for this consumer.
	 * @see #getAckMode
	 */
	public void setAckMode(AckMode ackMode) {
		
		// Null is rejected here so that jmsValue() can always be called on the stored mode.
		if (ackMode == null) {
			throw new IllegalArgumentException("ackMode cannot be null");
		}
		
		m_ackMode = ackMode;
	}


	/**
	 * Gets the Consumer name.
	 *
	 * @return The consumer name.
	 * @see #setConsumerName
	 */
	public String getConsumerName() {
		return m_strConsumerName;
	}


	/**
	 * Sets the Consumer name.
	 *
	 * @param strConsumerName  The new consumer name.
	 * @see #getConsumerName
	 */
	public void setConsumerName(String strConsumerName) {
		m_strConsumerName = strConsumerName;
	}


	/**
	 * Gets the Destination Type.
	 *
	 * @return The destination type.
	 * @see #setDestinationType
	 */
	public DestinationType getDestinationType() {
		return m_type;
	}


	/**
	 * Sets the Destination Type.
	 *
	 * @param type  The new destination type. Default is a topic.
	 * @see #getDestinationType
	 */
	public void setDestinationType(DestinationType type) {
		
		if (type == null) {
			throw new IllegalArgumentException("type cannot be null");
		}
		
		m_type = type;
	}


	/**
	 * Gets the Message selector string from the subscription.
	 *
	 * @return The current selector.
	 * @see #setMessageSelector
	 */
	public String getMessageSelector() {
		return m_strMessageSelector;
	}


	/**
	 * Sets the Message selector string for the subscription.
	 *
	 * @param strMessageSelector The new selector to apply
	 * @see #getMessageSelector
	 */
	public void setMessageSelector(String strMessageSelector) {
		// Null means no selector. The string uses the JMS selector syntax and is checked by the
		// provider, not here.
		m_strMessageSelector = strMessageSelector;
	}
}
