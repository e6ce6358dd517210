package prisato.j2ee;

import flux.EngineException;
import flux.FlowContext;
import flux.j2ee.JmsQueueAction;

import prisato.ActionError;
import prisato.ActionImpl;
import prisato.FlowChartImpl;
import prisato.StringUtil;

import javax.jms.Message;
import javax.jms.Session;
import javax.naming.Context;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Sends the key to the JMS queue bound under the queue name, through the queue connection
 * factory bound under its name: a string as a text message, anything else as an object message.
 */
public class JmsQueueActionImpl extends ActionImpl implements JmsQueueAction {

	private static final String VARIABLE_NAME = "JMS_QUEUE_ACTION";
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
		Context context = getJ2eeVariable().makeInitialContext();
		try {
			JmsSender.send(context, variable.queue_connection_factory, variable.queue, new JmsSender.MessageMaker() {
				public Message make(Session session, Context context) throws Exception {
					if (key instanceof String) {
						return session.createTextMessage((String) key);
					}
					return session.createObjectMessage((Serializable) key);
				}
			});
		} finally {
			context.close();
		}
		return null;
	}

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

	public void setKey(Object key) {
		getVariableManager().put(KEY, key);
	}

	public Set getHiddenVariableNames() {
		Set set = new HashSet();
		set.add(VARIABLE_NAME);
		set.add(KEY);
		set.add(J2ee_Action.VARIABLE_NAME);
		return set;
	}

	private final Jms_Queue_Action getVariable() {
		Jms_Queue_Action variable = (Jms_Queue_Action) getVariableManager().get(VARIABLE_NAME);
		return variable == null ? new Jms_Queue_Action() : variable;
	}

	private final void putVariable(Jms_Queue_Action variable) {
		getVariableManager().put(VARIABLE_NAME, variable);
	}

	// -- J2eeAction: the JNDI settings --

	public String getInitialContextFactory() { return getJ2eeVariable().initial_context_factory; }
	public String getProviderUrl() { return getJ2eeVariable().provider_url; }
	public String getUsername() { return getJ2eeVariable().username; }
	public String getPassword() { return getJ2eeVariable().password; }
	public Properties getExtraInitialContextProperties() { return getJ2eeVariable().extra_initial_context_properties; }

	public void setInitialContextFactory(String initialContextFactory) { J2ee_Action v = getJ2eeVariable(); v.initial_context_factory = initialContextFactory; putJ2eeVariable(v); }
	public void setProviderUrl(String providerUrl) { J2ee_Action v = getJ2eeVariable(); v.provider_url = providerUrl; putJ2eeVariable(v); }
	public void setUsername(String username) { J2ee_Action v = getJ2eeVariable(); v.username = username; putJ2eeVariable(v); }
	public void setPassword(String password) { J2ee_Action v = getJ2eeVariable(); v.password = password; putJ2eeVariable(v); }

	public void setExtraInitialContextProperties(Properties env) {
		J2ee_Action v = getJ2eeVariable();
		v.extra_initial_context_properties = env == null ? new Properties() : env;
		putJ2eeVariable(v);
	}

	private final J2ee_Action getJ2eeVariable() {
		J2ee_Action variable = (J2ee_Action) getVariableManager().get(J2ee_Action.VARIABLE_NAME);
		return variable == null ? new J2ee_Action() : variable;
	}

	private final void putJ2eeVariable(J2ee_Action variable) {
		getVariableManager().put(J2ee_Action.VARIABLE_NAME, variable);
	}

	public JmsQueueActionImpl(FlowChartImpl fc, String name) {
		super(fc, name);
	}

	public JmsQueueActionImpl() {
		super(new FlowChartImpl(), "JMS Queue Action");
	}
}
