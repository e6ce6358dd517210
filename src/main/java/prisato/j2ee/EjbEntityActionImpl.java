package prisato.j2ee;

import flux.DynamicMethod;
import flux.EngineException;
import flux.FlowContext;
import flux.RemoteActionListener;
import flux.logging.Logger;
import flux.j2ee.EjbEntityAction;

import prisato.AbstractDynamicActionImpl;
import prisato.ActionError;
import prisato.FlowChartImpl;
import prisato.RemoteKeyFlowContextImpl;
import prisato.StringUtil;

import java.util.HashSet;
import java.util.Set;

/**
 * Calls an entity bean: finds it through the home method (a finder) of the home looked up under
 * the listener's JNDI name and hands it the key, as a RemoteActionListener's actionFired. The
 * bean's answer is the result.
 */
public class EjbEntityActionImpl extends EjbActionImpl implements EjbEntityAction {

	/**
	 * The variable names that the key and the home method are stored under. Both are also listed
	 * as hidden.
	 */
	private static final String KEY = "EJB_ENTITY_ACTION_KEY";
	private static final String HOME_METHOD = "EJB_ENTITY_ACTION_HOME_METHOD";

	public Object execute(FlowContext flowContext) throws Exception {
		Logger log = flowContext.getLogger();
		// The home is looked up first, then its home method is invoked to find the entity bean.
		Object bean = Ejb_Listener.invokeHomeMethod(lookupHome(log), getHomeMethod());
		// The bean must implement RemoteActionListener, or the cast throws. It receives the flow
		// chart's name, the key and this action's name.
		return ((RemoteActionListener) bean).actionFired(
			new RemoteKeyFlowContextImpl(flowContext.getFlowChart().getName(), getKey(), getName()));
	}

	public void verify() throws EngineException {
		// The JNDI name is checked first, then the home method. The first failure is thrown.
		verifyListener();
		verifyHomeMethod();
	}

	public Object getKey() {
		return getVariableManager().get(KEY);
	}

	public void setKey(Object key) {
		getVariableManager().put(KEY, key);
	}

	// -- the home method that finds the entity bean --

	public DynamicMethod getHomeMethod() throws EngineException {
		return (DynamicMethod) getVariableManager().get(HOME_METHOD);
	}

	public void setHomeMethod(DynamicMethod homeMethod) throws EngineException {
		getVariableManager().put(HOME_METHOD, homeMethod);
	}

	private final void verifyHomeMethod() throws EngineException {
		// A home method counts as unset when it is null or its signature is null or empty.
		if (getHomeMethod() == null || StringUtil.isNullOrEmpty(getHomeMethod().getListenerSignature())) {
			throw new EngineException(ActionError.makeNullOrEmptyError("home method"));
		}
	}

	public Set getHiddenVariableNames() {
		// The hidden names are the JNDI settings, the listener, the key and the home method.
		Set set = new HashSet();
		set.add(J2ee_Action.VARIABLE_NAME);
		set.add(Ejb_Listener.VARIABLE_NAME);
		set.add(KEY);
		set.add(HOME_METHOD);
		return set;
	}

	public EjbEntityActionImpl(FlowChartImpl fc, String name) {
		super(fc, name);
	}

	public EjbEntityActionImpl() {
		super(new FlowChartImpl(), "EJB Entity Action");
	}
}
