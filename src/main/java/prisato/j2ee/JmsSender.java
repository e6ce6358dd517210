package prisato.j2ee;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.naming.Context;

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

	static void send(Context context, String connectionFactoryName, String destinationName, MessageMaker maker) throws Exception {
		send(context, connectionFactoryName, destinationName, maker, Message.DEFAULT_DELIVERY_MODE,
			Message.DEFAULT_PRIORITY, Message.DEFAULT_TIME_TO_LIVE);
	}

	static void send(Context context, String connectionFactoryName, String destinationName, MessageMaker maker,
		int deliveryMode, int priority, long timeToLive) throws Exception {
		ConnectionFactory factory = (ConnectionFactory) context.lookup(connectionFactoryName);
		Destination destination = (Destination) context.lookup(destinationName);
		Connection connection = factory.createConnection();
		try {
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageProducer producer = session.createProducer(destination);
			producer.send(maker.make(session, context), deliveryMode, priority, timeToLive);
		} finally {
			connection.close();
		}
	}
}
