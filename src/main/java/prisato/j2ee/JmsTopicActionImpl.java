package prisato.j2ee;

import flux.EngineException;
import flux.FlowContext;
import flux.j2ee.JmsTopicAction;

import prisato.ActionError;
import prisato.FlowChartImpl;
import prisato.StringUtil;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Sends the key to the JMS topic bound under the topic name, through the topic connection
 * factory bound under its name: a string as a text message, anything else as an object message.
 */
public class JmsTopicActionImpl extends J2eeActionImpl implements JmsTopicAction {

	private static final String VARIABLE_NAME = "JMS_TOPIC_ACTION";
	/**
	 * The key is stored under its own name, apart from the settings, so setKey never rewrites the
	 * Jms_Topic_Action.
	 */
	private static final String KEY = "JMS_TOPIC_ACTION_KEY";

	/**
	 * The destination and its connection factory, stored in the flow chart's variable manager.
	 */
	public static class Jms_Topic_Action implements Serializable {
		public String topic;
		public String topic_connection_factory;
	}

	public Object execute(FlowContext flowContext) throws Exception {
		Jms_Topic_Action variable = getVariable();
		final Object key = getKey();
		flowContext.getLogger().fine("Sending a JMS message to the topic " + variable.topic);
		// Sent with the JMS default delivery mode, priority and time to live. Of the shared JNDI
		// settings, this action uses only these.
		JmsSender.sendKey(getJ2eeVariable(), variable.topic_connection_factory, variable.topic, key);
		return null;
	}

	/**
	 * Only the names are checked. The key is not checked until it is sent.
	 */
	public void verify() throws EngineException {
		Jms_Topic_Action variable = getVariable();
		if (StringUtil.isNullOrEmpty(variable.topic)) {
			throw new EngineException(ActionError.makeNullOrEmptyError("topic"));
		}
		if (StringUtil.isNullOrEmpty(variable.topic_connection_factory)) {
			throw new EngineException(ActionError.makeNullOrEmptyError("topic connection factory"));
		}
	}

	public String getTopic() { return getVariable().topic; }
	public String getTopicConnectionFactory() { return getVariable().topic_connection_factory; }
	public void setTopic(String topic) { Jms_Topic_Action v = getVariable(); v.topic = topic; putVariable(v); }
	public void setTopicConnectionFactory(String topicConnectionFactory) { Jms_Topic_Action v = getVariable(); v.topic_connection_factory = topicConnectionFactory; putVariable(v); }

	public Object getKey() {
		return getVariableManager().get(KEY);
	}

	/**
	 * Any object can be stored. When it is sent, a non-String key must be Serializable, or sendKey
	 * fails on the cast.
	 */
	public void setKey(Object key) {
		getVariableManager().put(KEY, key);
	}

	/**
	 * The variable manager entries holding the settings, the key and the shared JNDI settings.
	 */
	public Set getHiddenVariableNames() {
		Set set = new HashSet();
		set.add(VARIABLE_NAME);
		set.add(KEY);
		set.add(J2ee_Action.VARIABLE_NAME);
		return set;
	}

	private final Jms_Topic_Action getVariable() {
		Jms_Topic_Action variable = (Jms_Topic_Action) getVariableManager().get(VARIABLE_NAME);
		// With nothing stored, this returns new, unstored defaults.
		return variable == null ? new Jms_Topic_Action() : variable;
	}

	private final void putVariable(Jms_Topic_Action variable) {
		getVariableManager().put(VARIABLE_NAME, variable);
	}

	public JmsTopicActionImpl(FlowChartImpl fc, String name) {
		super(fc, name);
	}

	public JmsTopicActionImpl() {
		// A no-argument constructor for JavaBeans tools, which builds the action on a flow chart
		// of its own.
		super(new FlowChartImpl(), "JMS Topic Action");
	}
}
