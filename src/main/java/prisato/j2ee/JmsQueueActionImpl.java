package prisato.j2ee;

import flux.EngineException;
import flux.FlowContext;
import flux.j2ee.JmsQueueAction;

import prisato.ActionError;
import prisato.FlowChartImpl;
import prisato.StringUtil;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Sends the key to the JMS queue bound under the queue name, through the queue connection
 * factory bound under its name: a string as a text message, anything else as an object message.
 */
public class JmsQueueActionImpl extends J2eeActionImpl implements JmsQueueAction {

	private static final String VARIABLE_NAME = "JMS_QUEUE_ACTION";
	/**
	 * The key is stored under its own name, apart from the settings, so setKey never rewrites the
	 * Jms_Queue_Action.
	 */
	private static final String KEY = "JMS_QUEUE_ACTION_KEY";

	/**
	 * The destination and its connection factory, stored in the flow chart's variable manager.
	 */
	public static class Jms_Queue_Action implements Serializable {
		public String queue;
		public String queue_connection_factory;
	}

	public Object execute(FlowContext flowContext) throws Exception {
		Jms_Queue_Action variable = getVariable();
		final Object key = getKey();
		flowContext.getLogger().fine("Sending a JMS message to the queue " + variable.queue);
		// Sent with the JMS default delivery mode, priority and time to live. Of the shared JNDI
		// settings, this action uses only these.
		JmsSender.sendKey(getJ2eeVariable(), variable.queue_connection_factory, variable.queue, key);
		return null;
	}

	/**
	 * Only the names are checked. The key is not checked until it is sent.
	 */
	public void verify() throws EngineException {
		Jms_Queue_Action variable = getVariable();
		if (StringUtil.isNullOrEmpty(variable.queue)) {
			throw new EngineException(ActionError.makeNullOrEmptyError("queue"));
		}
		if (StringUtil.isNullOrEmpty(variable.queue_connection_factory)) {
			throw new EngineException(ActionError.makeNullOrEmptyError("queue connection factory"));
		}
	}

	public String getQueue() { return getVariable().queue; }
	public String getQueueConnectionFactory() { return getVariable().queue_connection_factory; }
	public void setQueue(String queue) { Jms_Queue_Action v = getVariable(); v.queue = queue; putVariable(v); }
	public void setQueueConnectionFactory(String queueConnectionFactory) { Jms_Queue_Action v = getVariable(); v.queue_connection_factory = queueConnectionFactory; putVariable(v); }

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

	private final Jms_Queue_Action getVariable() {
		Jms_Queue_Action variable = (Jms_Queue_Action) getVariableManager().get(VARIABLE_NAME);
		// With nothing stored, this returns new, unstored defaults.
		return variable == null ? new Jms_Queue_Action() : variable;
	}

	private final void putVariable(Jms_Queue_Action variable) {
		getVariableManager().put(VARIABLE_NAME, variable);
	}

	public JmsQueueActionImpl(FlowChartImpl fc, String name) {
		super(fc, name);
	}

	public JmsQueueActionImpl() {
		// A no-argument constructor for JavaBeans tools, which builds the action on a flow chart
		// of its own.
		super(new FlowChartImpl(), "JMS Queue Action");
	}
}
