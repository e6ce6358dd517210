package prisato.store.sql;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

/**
 * Enumeration of possible states, looked up by their string value.
 */
public class PossibleState {
	/**
	 * Must be declared before the constants, because their constructors put into this map during
	 * static initialisation.
	 */
	private static final Map instances = new HashMap();

	public static final PossibleState RUNNING = new PossibleState("running");
	public static final PossibleState STOPPED = new PossibleState("stopped");
	public static final PossibleState STOP    = new PossibleState("stop");
	public static final PossibleState START   = new PossibleState("start");
	public static final PossibleState IMM_STATE  = new PossibleState("IMM");

	private final String state;

	private static Class possibleStateClass;

	/**
	 * Use the enumeration value to return the appropriate
	 * PossibleState instance or null.
	 *
	 * @param enumeration the enumeration value
	 *
	 * @return a PossibleState or null if not valid
	 */
	public static PossibleState getInstance(String enumeration) {
		PossibleState result = null;

		Class c;
		// The cached class is set without a lock; two threads may both load it, which yields the
		// same Class object.
		if (possibleStateClass != null) {
			c = possibleStateClass;
		}
		else {
			c = loadClass("prisato.store.sql.PossibleState");
			possibleStateClass = c;
		}

		// Lookups and registration both lock on the class object, so map reads and writes are
		// serialised.
		synchronized (c) {
			// Unknown or null strings return null; lookup is case sensitive.
			result = (PossibleState)instances.get(enumeration);
		}

		return result;
	}

	public void enforce(Connection con) {
	}

	/**
	 * Return the string representation of this object.
	 *
	 * @return a string value
	 */
	public String toString() { return this.state; }

	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			// A missing class is rethrown as an Error, so callers need not handle a checked
			// exception.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	private PossibleState(String state) {
		this.state = state;
		Class c;
		if (possibleStateClass != null) {
			c = possibleStateClass;
		}
		else {
			c = loadClass("prisato.store.sql.PossibleState");
			possibleStateClass = c;
		}

		synchronized (c) {
			instances.put(state, this);
		}
	}
}
