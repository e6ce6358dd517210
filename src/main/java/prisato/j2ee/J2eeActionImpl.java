package prisato.j2ee;

import prisato.ActionImpl;
import prisato.FlowChartImpl;

import java.util.Properties;

/**
 * The JNDI settings every J2EE action keeps in its flow chart's variable manager.
 */
public abstract class J2eeActionImpl extends ActionImpl {

	// -- J2eeAction: the JNDI settings --

	public String getInitialContextFactory() { return getJ2eeVariable().initial_context_factory; }
	public String getProviderUrl() { return getJ2eeVariable().provider_url; }
	public String getUsername() { return getJ2eeVariable().username; }
	public String getPassword() { return getJ2eeVariable().password; }
	public Properties getExtraInitialContextProperties() { return getJ2eeVariable().extra_initial_context_properties; }

	/**
	 * Each setter reads the stored settings, changes one field and puts them back. The getter may
	 * return a fresh, unstored default, so a change without the put would be lost.
	 */
	public void setInitialContextFactory(String initialContextFactory) { J2ee_Action v = getJ2eeVariable(); v.initial_context_factory = initialContextFactory; putJ2eeVariable(v); }
	public void setProviderUrl(String providerUrl) { J2ee_Action v = getJ2eeVariable(); v.provider_url = providerUrl; putJ2eeVariable(v); }
	public void setUsername(String username) { J2ee_Action v = getJ2eeVariable(); v.username = username; putJ2eeVariable(v); }
	public void setPassword(String password) { J2ee_Action v = getJ2eeVariable(); v.password = password; putJ2eeVariable(v); }

	public void setExtraInitialContextProperties(Properties env) {
		J2ee_Action v = getJ2eeVariable();
		// Null is stored as an empty Properties because makeInitialContext copies this into a
		// Hashtable, which cannot take null.
		v.extra_initial_context_properties = env == null ? new Properties() : env;
		putJ2eeVariable(v);
	}

	/**
	 * Never returns null. With nothing stored, this returns new defaults that stay unstored until
	 * a setter puts them.
	 */
	protected final J2ee_Action getJ2eeVariable() {
		J2ee_Action variable = (J2ee_Action) getVariableManager().get(J2ee_Action.VARIABLE_NAME);
		return variable == null ? new J2ee_Action() : variable;
	}

	private final void putJ2eeVariable(J2ee_Action variable) {
		getVariableManager().put(J2ee_Action.VARIABLE_NAME, variable);
	}

	protected J2eeActionImpl(FlowChartImpl fc, String name) {
		super(fc, name);
	}
}
