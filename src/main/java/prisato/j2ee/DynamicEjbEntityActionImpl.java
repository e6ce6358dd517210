package prisato.j2ee;

import flux.DynamicMethod;
import flux.EngineException;
import flux.FlowContext;
import flux.RemoteActionListener;
import flux.logging.Logger;
import flux.j2ee.DynamicEjbEntityAction;

import prisato.ActionError;
import prisato.ActionImpl;
import prisato.FlowChartImpl;
import prisato.RemoteKeyFlowContextImpl;
import prisato.StringUtil;

import java.util.HashSet;
import java.util.Set;

/**
 * Calls a method, chosen by the listener signature, on an entity bean found through the home
 * method (a finder) of the home looked up under the listener's JNDI name.
 */
public class DynamicEjbEntityActionImpl extends DynamicEjbActionImpl implements DynamicEjbEntityAction {

	/**
	 * The variable name the home method is stored under. It is also listed among the hidden
	 * variable names.
	 */
	private static final String HOME_METHOD = "DYNAMIC_EJB_ENTITY_ACTION_HOME_METHOD";

	protected Object lookupListener(Logger log) throws Exception {
		// First the home is looked up under the JNDI name, then the home method is invoked on it
		// to find the bean.
		return Ejb_Listener.invokeHomeMethod(lookupHome(log), getHomeMethod());
	}

	public void verify() throws EngineException {
		// Checks run in order: the superclass's, then the JNDI name, then the home method. The
		// first failure is thrown.
		super.verify();
		verifyListener();
		verifyHomeMethod();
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
		Set set = new HashSet();
		set.add(J2ee_Action.VARIABLE_NAME);
		set.add(Ejb_Listener.VARIABLE_NAME);
		set.add(HOME_METHOD);
		// The superclass's hidden names are added as well, so this set includes them.
		set.addAll(super.getHiddenVariableNames());
		return set;
	}

	public DynamicEjbEntityActionImpl(FlowChartImpl fc, String name) {
		super(fc, name);
	}

	public DynamicEjbEntityActionImpl() {
		// The no-argument constructor gives the action its own new FlowChartImpl.
		super(new FlowChartImpl(), "Dynamic EJB Entity Action");
	}
}
