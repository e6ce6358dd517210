package prisato.j2ee;

import flux.DynamicMethod;
import flux.EngineException;
import flux.FlowContext;
import flux.RemoteActionListener;
import flux.logging.Logger;
import flux.j2ee.EjbSessionAction;

import prisato.AbstractDynamicActionImpl;
import prisato.FlowChartImpl;
import prisato.RemoteKeyFlowContextImpl;

import java.util.HashSet;
import java.util.Set;

/**
 * Calls a session bean: creates it through the home looked up under the listener's JNDI name and
 * hands it the key, as a RemoteActionListener's actionFired. The bean's answer is the result.
 */
public class EjbSessionActionImpl extends EjbActionImpl implements EjbSessionAction {

	/**
	 * The variable name the key is stored under. It is also listed as hidden.
	 */
	private static final String KEY = "EJB_SESSION_ACTION_KEY";

	public Object execute(FlowContext flowContext) throws Exception {
		Logger log = flowContext.getLogger();
		// The session bean comes from Ejb_Listener.create on the home that was just looked up,
		// once for each execution.
		Object bean = Ejb_Listener.create(lookupHome(log));
		// The bean must implement RemoteActionListener, or the cast throws. It receives the flow
		// chart's name, the key and this action's name.
		return ((RemoteActionListener) bean).actionFired(
			new RemoteKeyFlowContextImpl(flowContext.getFlowChart().getName(), getKey(), getName()));
	}

	public void verify() throws EngineException {
		// Only the JNDI name is required here. The key may stay null.
		verifyListener();
	}

	public Object getKey() {
		return getVariableManager().get(KEY);
	}

	public void setKey(Object key) {
		getVariableManager().put(KEY, key);
	}

	public Set getHiddenVariableNames() {
		Set set = new HashSet();
		set.add(J2ee_Action.VARIABLE_NAME);
		set.add(Ejb_Listener.VARIABLE_NAME);
		set.add(KEY);
		return set;
	}

	public EjbSessionActionImpl(FlowChartImpl fc, String name) {
		super(fc, name);
	}

	public EjbSessionActionImpl() {
		super(new FlowChartImpl(), "EJB Session Action");
	}
}
