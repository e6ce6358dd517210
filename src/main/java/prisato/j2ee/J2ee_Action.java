package prisato.j2ee;

import prisato.StringUtil;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Properties;

/**
 * The JNDI settings every J2EE action shares, stored in the flow chart's variable manager under
 * J2EE_ACTION. Settings left empty are not passed to the initial context, so it falls back to the
 * JVM's JNDI defaults.
 */
public class J2ee_Action implements Serializable {

	static final String VARIABLE_NAME = "J2EE_ACTION";

	public String initial_context_factory;
	public String provider_url;
	public String username;
	public String password;
	/**
	 * Starts empty, not null, because makeInitialContext copies it.
	 */
	public Properties extra_initial_context_properties = new Properties();

	Context makeInitialContext() throws NamingException {
		// The extra properties are copied first, so each of the four settings below, when
		// non-empty, overrides the same key among them.
		Hashtable env = new Hashtable(extra_initial_context_properties);
		put(env, Context.INITIAL_CONTEXT_FACTORY, initial_context_factory);
		put(env, Context.PROVIDER_URL, provider_url);
		put(env, Context.SECURITY_PRINCIPAL, username);
		put(env, Context.SECURITY_CREDENTIALS, password);
		return new InitialContext(env);
	}

	/**
	 * A null or empty value leaves the key as it was: taken from the extra properties, or absent.
	 */
	private static final void put(Hashtable env, String name, String value) {
		if (!StringUtil.isNullOrEmpty(value)) {
			env.put(name, value);
		}
	}
}
