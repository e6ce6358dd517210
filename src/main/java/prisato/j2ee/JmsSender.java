package prisato.j2ee;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.naming.Context;
import java.io.Serializable;

/**
 * Sends one message to a JMS destination; the connection factory and the destination are looked
 * up by their JNDI names.
 */
class JmsSender {

	/**
	 * Makes the message to send in the session.
	 */
	interface MessageMaker {
		Message make(Session session, Context context) throws Exception;
	}

	/**
	 * Sends the key through the initial context of the JNDI settings: a string as a text message,
	 * anything else as an object message.
	 */
	static void sendKey(J2ee_Action j2eeVariable, String connectionFactoryName, String destinationName, final Object key) throws Exception {
		// The context is closed in finally, even when the send fails.
		Context context = j2eeVariable.makeInitialContext();
		try {
			send(context, connectionFactoryName, destinationName, new MessageMaker() {
				public Message make(Session session, Context context) throws Exception {
					// Only a String becomes a text message. A null key falls through to an object
					// message.
					if (key instanceof String) {
						return session.createTextMessage((String) key);
					}
					return session.createObjectMessage((Serializable) key);
				}
			});
		} finally {
			context.close();
		}
	}

	/**
	 * Uses the JMS defaults: persistent delivery, priority 4 and a time to live of 0 (never
	 * expires).
	 */
	static void send(Context context, String connectionFactoryName, String destinationName, MessageMaker maker) throws Exception {
		send(context, connectionFactoryName, destinationName, maker, Message.DEFAULT_DELIVERY_MODE,
			Message.DEFAULT_PRIORITY, Message.DEFAULT_TIME_TO_LIVE);
	}

	static void send(Context context, String connectionFactoryName, String destinationName, MessageMaker maker,
		int deliveryMode, int priority, long timeToLive) throws Exception {
		// Both lookups happen before the connection opens, so a missing or wrongly typed binding
		// fails with nothing to close.
		ConnectionFactory factory = (ConnectionFactory) context.lookup(connectionFactoryName);
		Destination destination = (Destination) context.lookup(destinationName);
		Connection connection = factory.createConnection();
		try {
			// A non-transacted, auto-acknowledge session, so the send takes effect without a
			// commit.
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageProducer producer = session.createProducer(destination);
			// The message is made inside the session, so an exception from the maker still reaches
			// the finally.
			producer.send(maker.make(session, context), deliveryMode, priority, timeToLive);
		} finally {
			// Closing the connection also closes its session and producer.
			connection.close();
		}
	}
}
