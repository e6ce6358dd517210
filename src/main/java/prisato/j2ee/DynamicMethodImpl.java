package prisato.j2ee;

import flux.DynamicMethod;
import flux.EngineException;

import prisato.ActionError;
import prisato.ClassForName;
import prisato.DynamicActionImpl;
import prisato.DynamicMethodParser;
import prisato.ErrorMessages;

import java.io.Serializable;
import java.lang.reflect.Array;

/**
 * A method named by a signature such as "findByPrimaryKey(java.lang.String)", with the arguments
 * to call it with; the EJB entity actions call it on the bean's home to find the bean.
 */
public class DynamicMethodImpl implements DynamicMethod, Serializable {

	private String signature;
	/**
	 * It starts empty, so put rejects every index until a signature with parameters has been set.
	 */
	private Object[] arguments = new Object[0];
	/**
	 * The parser is transient. After deserialization getParser rebuilds it from the signature.
	 */
	private transient DynamicMethodParser parser;

	private final DynamicMethodParser getParser() {
		if (parser == null) {
			parser = new DynamicMethodParser();
			// With no signature the parser stays unparsed, and its counts and names come from a
			// blank parser.
			if (signature != null) {
				parser.parseSignature(signature);
			}
		}
		return parser;
	}

	public String getListenerSignature() {
		return signature;
	}

	/**
	 * Arguments that still fit the new signature are kept.
	 */
	public void setListenerSignature(String sig) {
		DynamicMethodParser newParser = new DynamicMethodParser();
		// A bad signature throws before any field changes, so the old signature, parser and
		// arguments stay as they were.
		if (!newParser.parseSignature(sig)) {
			throw new IllegalArgumentException(ActionError.makeBadSignatureError(sig));
		}
		Object[] newArguments = new Object[newParser.getListenerMethodArgCount()];
		// Arguments are kept by position only, whatever their type. Three arguments and a new
		// two-parameter signature keep the first two. A four-parameter signature keeps all three
		// and leaves the fourth null.
		System.arraycopy(arguments, 0, newArguments, 0, Math.min(arguments.length, newArguments.length));
		signature = sig;
		parser = newParser;
		arguments = newArguments;
	}

	public String getListenerMethodName() {
		return getParser().getMethodName();
	}

	public int getListenerMethodArgCount() {
		return getParser().getListenerMethodArgCount();
	}

	public int getArgumentCount() {
		return getListenerMethodArgCount();
	}

	public Class getArgumentType(int index) throws EngineException {
		checkIndex(index);
		String className = (String) getParser().getParams().get(index);
		Class type = DynamicMethodParser.getKnownType(className);
		if (type != null) {
			return type;
		}
		// For "java.lang.String[]" the element class String is loaded and a zero-length array of
		// it gives the String[] class.
		int arrayIndex = className.indexOf("[]");
		try {
			if (arrayIndex > 0) {
				return Array.newInstance(ClassForName.forName(className.substring(0, arrayIndex)), 0).getClass();
			}
			return ClassForName.forName(className);
		} catch (ClassNotFoundException e) {
			// A class that cannot be loaded is reported as an EngineException naming it.
			throw new EngineException(ErrorMessages.makeUnableToLoadClassError(className));
		}
	}

	public Object getArgument(int index) throws EngineException {
		return getArguments(index);
	}

	public Object getArguments(int index) throws EngineException {
		checkIndex(index);
		return arguments[index];
	}

	public Object[] getArguments() throws EngineException {
		// Callers get a copy of the array, so they cannot replace the stored entries. The elements
		// themselves are shared.
		return arguments.clone();
	}

	public void setArguments(Object[] params) throws EngineException {
		// Both setArguments overloads hand over to DynamicActionImpl.setArgument.
		DynamicActionImpl.setArgument(this, params);
	}

	public void setArguments(int index, Object argument) throws EngineException {
		DynamicActionImpl.setArgument(this, index, argument);
	}

	public void setArgument(int index, Boolean arg) {
		put(index, arg);
	}

	public void setArgument(int index, boolean arg) {
		put(index, Boolean.valueOf(arg));
	}

	public void setArgument(int index, Byte arg) {
		put(index, arg);
	}

	public void setArgument(int index, byte arg) {
		put(index, Byte.valueOf(arg));
	}

	public void setArgument(int index, char arg) {
		put(index, Character.valueOf(arg));
	}

	public void setArgument(int index, Character arg) {
		put(index, arg);
	}

	public void setArgument(int index, Double arg) {
		put(index, arg);
	}

	public void setArgument(int index, double arg) {
		put(index, Double.valueOf(arg));
	}

	public void setArgument(int index, Float arg) {
		put(index, arg);
	}

	public void setArgument(int index, float arg) {
		put(index, Float.valueOf(arg));
	}

	public void setArgument(int index, int arg) {
		put(index, Integer.valueOf(arg));
	}

	public void setArgument(int index, Integer arg) {
		put(index, arg);
	}

	public void setArgument(int index, Long arg) {
		put(index, arg);
	}

	public void setArgument(int index, long arg) {
		put(index, Long.valueOf(arg));
	}

	public void setArgument(int index, Short arg) {
		put(index, arg);
	}

	public void setArgument(int index, short arg) {
		put(index, Short.valueOf(arg));
	}

	public void setArgument(int index, String arg) {
		put(index, arg);
	}

	public void setArgument(int index, String[] arg) {
		put(index, arg);
	}

	public void setArgument(int index, Object arg) {
		put(index, arg);
	}

	private final void put(int index, Object argument) {
		// put checks against the stored array and throws an unchecked exception. checkIndex checks
		// against the parsed count and throws EngineException.
		if (index < 0 || index >= arguments.length) {
			throw new IllegalArgumentException(ActionError.makeInvalidArgumentIndex(index, arguments.length));
		}
		arguments[index] = argument;
	}

	private final void checkIndex(int index) throws EngineException {
		if (index < 0 || index >= getListenerMethodArgCount()) {
			throw new EngineException(ActionError.makeInvalidArgumentIndex(index, getListenerMethodArgCount()));
		}
	}
}
