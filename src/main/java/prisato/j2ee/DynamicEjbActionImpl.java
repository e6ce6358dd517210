package prisato.j2ee;

import flux.EngineException;
import flux.logging.Logger;

import prisato.AbstractDynamicActionImpl;
import prisato.ActionError;
import prisato.FlowChartImpl;
import prisato.StringUtil;

import javax.naming.Context;
import java.util.Properties;

/**
 * The bean's home, looked up under the listener's JNDI name, and the JNDI settings for the
 * dynamic EJB actions.
 */
public abstract class DynamicEjbActionImpl extends AbstractDynamicActionImpl {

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
		// The variable is always put back, because getListenerVariable may have returned a fresh
		// instance that was never stored.
		getVariableManager().put(Ejb_Listener.VARIABLE_NAME, v);
	}

	private final Ejb_Listener getListenerVariable() {
		Ejb_Listener variable = (Ejb_Listener) getVariableManager().get(Ejb_Listener.VARIABLE_NAME);
		// When nothing is stored, a new empty Ejb_Listener is returned without being stored, so
		// the getters see its defaults.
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
			// The context is closed even when the lookup throws. The home returned by the lookup
			// stays usable to the caller.
			context.close();
		}
	}

	protected final void verifyListener() throws EngineException {
		// A null or empty JNDI name is rejected before any lookup is tried.
		if (StringUtil.isNullOrEmpty(getListenerJndiName())) {
			throw new EngineException(ActionError.makeNullOrEmptyError("listener JNDI name"));
		}
	}

	// -- J2eeAction: the JNDI settings --

	public String getInitialContextFactory() { return getJ2eeVariable().initial_context_factory; }
	public String getProviderUrl() { return getJ2eeVariable().provider_url; }
	public String getUsername() { return getJ2eeVariable().username; }
	public String getPassword() { return getJ2eeVariable().password; }
	public Properties getExtraInitialContextProperties() { return getJ2eeVariable().extra_initial_context_properties; }

	/**
	 * Each setter reads the whole J2ee_Action, changes one field and writes it back, so the other
	 * settings survive.
	 */
	public void setInitialContextFactory(String initialContextFactory) { J2ee_Action v = getJ2eeVariable(); v.initial_context_factory = initialContextFactory; putJ2eeVariable(v); }
	public void setProviderUrl(String providerUrl) { J2ee_Action v = getJ2eeVariable(); v.provider_url = providerUrl; putJ2eeVariable(v); }
	public void setUsername(String username) { J2ee_Action v = getJ2eeVariable(); v.username = username; putJ2eeVariable(v); }
	public void setPassword(String password) { J2ee_Action v = getJ2eeVariable(); v.password = password; putJ2eeVariable(v); }

	public void setExtraInitialContextProperties(Properties env) {
		J2ee_Action v = getJ2eeVariable();
		// A null map becomes an empty Properties, so after this setter the getter returns a map
		// rather than null.
		v.extra_initial_context_properties = env == null ? new Properties() : env;
		putJ2eeVariable(v);
	}

	protected final J2ee_Action getJ2eeVariable() {
		J2ee_Action variable = (J2ee_Action) getVariableManager().get(J2ee_Action.VARIABLE_NAME);
		return variable == null ? new J2ee_Action() : variable;
	}

	private final void putJ2eeVariable(J2ee_Action variable) {
		getVariableManager().put(J2ee_Action.VARIABLE_NAME, variable);
	}

	protected DynamicEjbActionImpl(FlowChartImpl fc, String name) {
		super(fc, name);
	}
}
