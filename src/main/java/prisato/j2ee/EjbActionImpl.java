package prisato.j2ee;

import flux.EngineException;
import flux.logging.Logger;

import prisato.ActionError;
import prisato.FlowChartImpl;
import prisato.StringUtil;

import javax.naming.Context;

/**
 * The bean's home, looked up under the listener's JNDI name, for the EJB actions.
 */
public abstract class EjbActionImpl extends J2eeActionImpl {

	// -- EjbListener: the bean's home --

	public String getListenerJndiName() { return getListenerVariable().jndi_name; }
	public String getListenerHomeAsString() { return getListenerVariable().home; }

	public Class getListenerHome() throws EngineException {
		// The home class is loaded through the flow chart's class loader, so home interfaces that
		// only that loader can see still resolve.
		return getListenerVariable().getHomeClass(fc.getClassLoader());
	}

	/**
	 * @param listenerName the JNDI name the home is bound under
	 * @param listenerClass the home interface
	 */
	public void setListener(String listenerName, Class listenerClass) {
		// The class name becomes the home and listenerName becomes the JNDI name. A null class
		// clears the home name.
		setListener(listenerClass == null ? null : listenerClass.getName(), listenerName);
	}

	/**
	 * @param listenerName the home interface's class name
	 * @param jndiName the JNDI name the home is bound under
	 */
	public void setListener(String listenerName, String jndiName) {
		Ejb_Listener v = getListenerVariable();
		v.home = listenerName;
		v.jndi_name = jndiName;
		// The variable is always put back, since getListenerVariable may have returned an unstored
		// fresh instance.
		getVariableManager().put(Ejb_Listener.VARIABLE_NAME, v);
	}

	private final Ejb_Listener getListenerVariable() {
		Ejb_Listener variable = (Ejb_Listener) getVariableManager().get(Ejb_Listener.VARIABLE_NAME);
		// When nothing is stored, a new empty Ejb_Listener is returned without being stored.
		return variable == null ? new Ejb_Listener() : variable;
	}

	/**
	 * Looks the bean's home up under its JNDI name.
	 */
	protected final Object lookupHome(Logger log) throws Exception {
		String jndiName = getListenerJndiName();
		log.fine("Looking up the EJB home " + jndiName);
		Context context = getJ2eeVariable().makeInitialContext();
		try {
			return context.lookup(jndiName);
		} finally {
			// The context is closed even when the lookup throws.
			context.close();
		}
	}

	protected final void verifyListener() throws EngineException {
		// A null or empty JNDI name is rejected before any lookup is tried.
		if (StringUtil.isNullOrEmpty(getListenerJndiName())) {
			throw new EngineException(ActionError.makeNullOrEmptyError("listener JNDI name"));
		}
	}

	protected EjbActionImpl(FlowChartImpl fc, String name) {
		super(fc, name);
	}
}
