package prisato.j2ee;

import flux.EngineException;

import prisato.ClassForName;
import prisato.ErrorMessages;

import java.io.Serializable;
import java.lang.reflect.Method;

/**
 * The EJB an EJB action calls: the JNDI name its home is bound under and the home interface's
 * class name, stored in the flow chart's variable manager under EJB_LISTENER.
 */
public class Ejb_Listener implements Serializable {

	static final String VARIABLE_NAME = "EJB_LISTENER";

	public String jndi_name;
	public String home;

	/**
	 * Returns null when no home class name is set; a name that cannot be loaded with the given
	 * loader becomes an EngineException.
	 */
	Class getHomeClass(ClassLoader loader) throws EngineException {
		if (home == null) {
			return null;
		}
		try {
			return ClassForName.forName(home, loader);
		} catch (ClassNotFoundException e) {
			throw new EngineException(ErrorMessages.makeClassNotFoundError(home));
		}
	}

	/**
	 * Creates a session bean through its home's create() method.
	 */
	static Object create(Object home) throws Exception {
		// Calls the home's public no-argument create(); an exception thrown by the bean arrives
		// wrapped in an InvocationTargetException.
		Method create = home.getClass().getMethod("create", new Class[0]);
		return create.invoke(home, new Object[0]);
	}

	/**
	 * Calls a home method, such as a finder of an entity bean, and returns the bean it gives.
	 */
	static Object invokeHomeMethod(Object home, flux.DynamicMethod homeMethod) throws Exception {
		Object[] arguments = homeMethod.getArguments();
		Class[] types = new Class[arguments.length];
		for (int i = 0; i < types.length; i++) {
			types[i] = homeMethod.getArgumentType(i);
		}
		// The parameter types come from the DynamicMethod's declared argument types, not from the
		// arguments' runtime classes, so a null argument still matches.
		Method method = home.getClass().getMethod(homeMethod.getListenerMethodName(), types);
		return method.invoke(home, arguments);
	}
}
