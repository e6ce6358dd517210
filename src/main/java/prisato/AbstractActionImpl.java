/*
 * Base for actions whose settings live in the variable manager as one Java_Action object stored
 * under the listener key. The listener and action interfaces are checked and named through classes
 * that are loaded by name on first use and cached in static fields. Subclasses supply verify and
 * execute.
 */
package prisato;

import flux.EngineException;
import flux.FlowContext;
import flux.file.FileActionException;

import java.util.HashSet;
import java.util.Set;

public abstract class AbstractActionImpl extends ActionImpl {
	protected static final String LISTENER = "JAVA_ACTION";
	protected static final String KEY = "JAVA_ACTION_KEY";
	protected String getKeyName() {
		return KEY;
	}
	/**
	 * Hidden Variables that only engine input/output can actually "skip" behind the scenes.
	 */
	public Set getHiddenVariableNames() {
		// Both reserved names are hidden so that engine input and output skip them; a new set is
		// built on each call.
		HashSet v = new HashSet();
		v.add(LISTENER);
		v.add(KEY);
		return v;
	}
	protected boolean checkImplementedInterface(Class listener) {
		// True when the given class implements or extends the listener interface, or is that
		// interface itself.
		return actionListenerClass().isAssignableFrom(listener);
	}
	protected String getListenerInterfaceName() {
		return actionListenerClass().getName();
	}
	protected String getInterfaceName() {
		return javaActionClass().getName();
	}
	protected JavaActionImpl.Java_Action getVariable() {
		// An empty Java_Action is created and stored the first time, so later calls find a stored
		// object.
		if (!getVariableManager().contains(LISTENER))
			getVariableManager().put(LISTENER, new JavaActionImpl.Java_Action());
		return (JavaActionImpl.Java_Action) getVariableManager().get(LISTENER);
	}
	protected void setVariable(JavaActionImpl.Java_Action o) {
		getVariableManager().put(LISTENER, o);
	}
	public abstract void verify() throws EngineException, FileActionException;
	public abstract Object execute(FlowContext fc) throws Exception;

	// Lazily resolved interface classes.
	private static Class actionListenerClass;
	static Class loadClass(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException e) {
			// A missing interface class becomes an error rather than a checked exception.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	private static Class actionListenerClass() {
		return (actionListenerClass != null) ? actionListenerClass
			: (actionListenerClass = loadClass("flux.ActionListener"));
	}
	private static Class javaActionClass;
	private static Class javaActionClass() {
		return (javaActionClass != null) ? javaActionClass
			: (javaActionClass = loadClass("flux.JavaAction"));
	}

	public AbstractActionImpl() {
	}

	public AbstractActionImpl(FlowChartImpl fc, String name) {
		super(fc, name);
	}
}
