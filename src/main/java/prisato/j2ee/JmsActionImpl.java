package prisato.j2ee;

import flux.EngineException;
import flux.FlowContext;
import flux.j2ee.JmsAction;
import flux.j2ee.JmsMessageType;

import prisato.ActionError;
import prisato.FlowChartImpl;
import prisato.StringUtil;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.naming.Context;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Sends one JMS message of the chosen message type to the queue or topic bound under the
 * destination name, through the connection factory bound under its name. The body is the text of
 * a text message, the object of an object message, the entries of a map message (a Map), the
 * bytes of a bytes message (a byte[]) or the values of a stream message (an array or a
 * Collection); a plain message has none. The properties become message properties.
 */
public class JmsActionImpl extends J2eeActionImpl implements JmsAction {

	private static final String VARIABLE_NAME = "JMS_ACTION";

	/**
	 * The JMS action's settings, stored in the flow chart's variable manager.
	 */
	public static class Jms_Action implements Serializable {
		public String connection_factory;
		public String destination_name;
		public String type;
		public boolean queue_messages = true;
		public JmsMessageType message_type = JmsMessageType.TEXT;
		public Object body;
		public Map properties = new HashMap();
		public String correlation_id;
		/**
		 * The JMS defaults: a time to live of 0 (never expires) and priority 4.
		 */
		public long time_to_live = Message.DEFAULT_TIME_TO_LIVE;
		public String reply_to_name;
		public int priority = Message.DEFAULT_PRIORITY;
		public boolean delivery_mode_persistent = true;
	}

	public Object execute(FlowContext flowContext) throws Exception {
		// Final so the anonymous MessageMaker can read it.
		final Jms_Action variable = getVariable();
		flowContext.getLogger().fine("Sending a JMS " + variable.message_type + " message to " + variable.destination_name);
		// The context stays open until send returns, because the MessageMaker looks up the
		// reply-to destination in it. It is closed in finally even when sending fails.
		Context context = getJ2eeVariable().makeInitialContext();
		try {
			JmsSender.send(context, variable.connection_factory, variable.destination_name, new JmsSender.MessageMaker() {
				public Message make(Session session, Context context) throws Exception {
					Message message = makeMessage(session, variable);
					for (Iterator it = variable.properties.entrySet().iterator(); it.hasNext();) {
						Map.Entry property = (Map.Entry) it.next();
						// Keys are turned into strings. Values must be types JMS accepts as
						// properties, or setObjectProperty throws a MessageFormatException.
						message.setObjectProperty(String.valueOf(property.getKey()), property.getValue());
					}
					// The type and the correlation id are set whenever they are non-null, even
					// when empty. The reply-to is set only when its name is non-empty.
					if (variable.type != null) {
						message.setJMSType(variable.type);
					}
					if (variable.correlation_id != null) {
						message.setJMSCorrelationID(variable.correlation_id);
					}
					if (!StringUtil.isNullOrEmpty(variable.reply_to_name)) {
						// The name must be bound to a Destination in the same context as the
						// target, or the cast fails.
						message.setJMSReplyTo((Destination) context.lookup(variable.reply_to_name));
					}
					return message;
				}
			}, variable.delivery_mode_persistent ? DeliveryMode.PERSISTENT : DeliveryMode.NON_PERSISTENT,
				variable.priority, variable.time_to_live);
		} finally {
			context.close();
		}
		return null;
	}

	/**
	 * Builds a message of the chosen type holding the body. Any type not listed here gets a plain
	 * message with no body.
	 */
	private static final Message makeMessage(Session session, Jms_Action variable) throws Exception {
		JmsMessageType type = variable.message_type;
		Object body = variable.body;
		if (type == JmsMessageType.TEXT) {
			// A null body gives a text message with null text. Any other body is sent as its
			// toString().
			return session.createTextMessage(body == null ? null : body.toString());
		} else if (type == JmsMessageType.OBJECT) {
			// The body must be Serializable, or the cast throws.
			return session.createObjectMessage((Serializable) body);
		} else if (type == JmsMessageType.MAP) {
			MapMessage message = session.createMapMessage();
			if (body != null) {
				// The body must be a Map. Each key is turned into a string.
				for (Iterator it = ((Map) body).entrySet().iterator(); it.hasNext();) {
					Map.Entry entry = (Map.Entry) it.next();
					message.setObject(String.valueOf(entry.getKey()), entry.getValue());
				}
			}
			return message;
		} else if (type == JmsMessageType.BYTES) {
			BytesMessage message = session.createBytesMessage();
			if (body != null) {
				// The body must be a byte[].
				message.writeBytes((byte[]) body);
			}
			return message;
		} else if (type == JmsMessageType.STREAM) {
			StreamMessage message = session.createStreamMessage();
			// Any body that is neither an array nor a Collection, including null, gives an empty
			// stream message.
			if (body instanceof Object[]) {
				Object[] values = (Object[]) body;
				for (int i = 0; i < values.length; i++) {
					message.writeObject(values[i]);
				}
			} else if (body instanceof Collection) {
				for (Iterator it = ((Collection) body).iterator(); it.hasNext();) {
					message.writeObject(it.next());
				}
			}
			return message;
		}
		return session.createMessage();
	}

	/**
	 * Only the two JNDI names are checked here. The type and body are not checked until execute.
	 */
	public void verify() throws EngineException {
		Jms_Action variable = getVariable();
		if (StringUtil.isNullOrEmpty(variable.connection_factory)) {
			throw new EngineException(ActionError.makeNullOrEmptyError("connection factory"));
		}
		if (StringUtil.isNullOrEmpty(variable.destination_name)) {
			throw new EngineException(ActionError.makeNullOrEmptyError("destination name"));
		}
	}

	public String getConnectionFactory() { return getVariable().connection_factory; }
	public String getDestinationName() { return getVariable().destination_name; }
	public String getType() { return getVariable().type; }
	public boolean isQueueMessages() { return getVariable().queue_messages; }
	public JmsMessageType getMessageType() { return getVariable().message_type; }
	public Object getBody() { return getVariable().body; }
	public Map getProperties() { return getVariable().properties; }
	public String getCorrelationId() { return getVariable().correlation_id; }
	public long getTimeToLive() { return getVariable().time_to_live; }
	public String getReplyToName() { return getVariable().reply_to_name; }
	public int getPriority() { return getVariable().priority; }
	public boolean isDeliveryModePersistent() { return getVariable().delivery_mode_persistent; }

	public void setConnectionFactory(String jmsConnectionFactory) { Jms_Action v = getVariable(); v.connection_factory = jmsConnectionFactory; putVariable(v); }
	public void setDestinationName(String jmsDestinationName) { Jms_Action v = getVariable(); v.destination_name = jmsDestinationName; putVariable(v); }
	public void setType(String jmsMessageType) { Jms_Action v = getVariable(); v.type = jmsMessageType; putVariable(v); }
	public void setQueueMessages(boolean isQueueMessages) { Jms_Action v = getVariable(); v.queue_messages = isQueueMessages; putVariable(v); }
	public void setBody(Object body) { Jms_Action v = getVariable(); v.body = body; putVariable(v); }
	public void setCorrelationId(String correlationId) { Jms_Action v = getVariable(); v.correlation_id = correlationId; putVariable(v); }
	public void setTimeToLive(long timeToLive) { Jms_Action v = getVariable(); v.time_to_live = timeToLive; putVariable(v); }
	public void setReplyToName(String replyToName) { Jms_Action v = getVariable(); v.reply_to_name = replyToName; putVariable(v); }
	public void setPriority(int priority) { Jms_Action v = getVariable(); v.priority = priority; putVariable(v); }
	public void setDeliveryModePersistent(boolean deliveryModePersistent) { Jms_Action v = getVariable(); v.delivery_mode_persistent = deliveryModePersistent; putVariable(v); }

	public void setMessageType(JmsMessageType messageType) {
		Jms_Action v = getVariable();
		// Null is stored as TEXT, the default type.
		v.message_type = messageType == null ? JmsMessageType.TEXT : messageType;
		putVariable(v);
	}

	public void setProperties(Map properties) {
		Jms_Action v = getVariable();
		// Null is stored as an empty map because execute iterates it.
		v.properties = properties == null ? new HashMap() : properties;
		putVariable(v);
	}

	/**
	 * The variable manager entries holding this action's own settings and the shared JNDI
	 * settings.
	 */
	public Set getHiddenVariableNames() {
		Set set = new HashSet();
		set.add(VARIABLE_NAME);
		set.add(J2ee_Action.VARIABLE_NAME);
		return set;
	}

	/**
	 * Never returns null. With nothing stored, it returns new defaults that are not stored.
	 */
	private final Jms_Action getVariable() {
		Jms_Action variable = (Jms_Action) getVariableManager().get(VARIABLE_NAME);
		return variable == null ? new Jms_Action() : variable;
	}

	private final void putVariable(Jms_Action variable) {
		getVariableManager().put(VARIABLE_NAME, variable);
	}

	public JmsActionImpl(FlowChartImpl fc, String name) {
		super(fc, name);
	}

	/**
	 * A no-argument constructor, as JavaBeans tools need, which builds the action on a flow chart
	 * of its own.
	 */
	public JmsActionImpl() {
		super(new FlowChartImpl(), "JMS Action");
	}
}
