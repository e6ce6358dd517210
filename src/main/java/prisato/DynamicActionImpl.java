/*
 * Stores the arguments of a listener method as flow variables and calls that method through
 * reflection when the action runs. A signature string supplied by subclasses is parsed on demand
 * into a method name and parameter type names. Argument count and argument types are taken from
 * that parse. Each argument is kept under a variable named ARG plus its index, with a type name
 * under that name plus _TYPE. Arbitrary objects are stored inside a wrapper that every reader here
 * unwraps. execute verifies the action, parses the signature, asks the subclass for a target,
 * invokes the method and then runs cleanup.
 */
package prisato;

import flux.AlwaysSerialized;
import flux.DynamicMethod;
import flux.EngineException;
import flux.FlowContext;
import flux.VariableManager;
import flux.logging.Logger;

import prisato.logging.messages.action.DynamicJavaActionMessages;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;

public abstract class DynamicActionImpl extends ActionImpl implements
		DynamicMethod {
	// this should not be permanent
	private transient DynamicMethodParser parser = new DynamicMethodParser();

	/**
	 * The parser field is transient, so it is null after deserialization. This getter rebuilds it
	 * lazily, which is why the code here goes through the getter instead of the field.
	 */
	protected DynamicMethodParser getDynamicMethodParser() {
		if (parser == null)
			parser = new DynamicMethodParser();

		return parser;
	}

	// begin - these are adapters to the actual methods

	public Object getArgument(int index) throws EngineException {
		// Performs the same lookup as getArguments(int), including the range check and the
		// unwrapping.
		return getArguments(index);
	}

	/**
	 * The signature is reparsed first so that the bound matches the current signature. An index
	 * outside 0 to count minus one throws instead of returning null. An argument that was never
	 * set yields null, and a wrapped object comes back as the value it holds.
	 */
	public Object getArguments(int index) throws EngineException {
		parseSignature(getListenerSignature());

		if(index >= 0 && index < getDynamicMethodParser().getListenerMethodArgCount()) {
			Object result = getVariableManager().get(makeArgumentName(index));
			if(result instanceof ObjectArgumentSerializedWrapper) {
				result = ((ObjectArgumentSerializedWrapper) result).getArg();
			}

			return result;
		}

		throw new EngineException(ActionError.makeInvalidArgumentIndex(index, getDynamicMethodParser().getListenerMethodArgCount()));
	}

	/**
	 * Delegates to the static helper with this action, which reads every index below
	 * getArgumentCount.
	 */
	public Object[] getArguments() throws EngineException {
		return getArgument(this);
	}

	/**
	 * Null entries are skipped by the helper, so those indices keep whatever they held before.
	 */
	public void setArguments(Object[] params) throws EngineException {
		setArgument(this, params);
	}

	public void setArguments(int index, Object argument) throws EngineException {
		setArgument(this, index, argument);
	}

    /**
     * Works against any DynamicMethod. Each index below getArgumentCount is read with getArgument,
     * and any wrapper is replaced by the value it holds. With a two-parameter signature the result
     * has length two, holding null where nothing was set.
     */
    public static Object[] getArgument(DynamicMethod method) throws EngineException {
        Object[] retval = new Object[method.getArgumentCount()];
        for(int i = 0; i < retval.length; i++) {
            retval[i] = method.getArgument(i);
            if(retval[i] instanceof DynamicActionImpl.ObjectArgumentSerializedWrapper) {
                retval[i] = ((DynamicActionImpl.ObjectArgumentSerializedWrapper)retval[i]).getArg();
            }
        }
        return retval;
    }

    /**
     * Array position i becomes argument i. Null entries are skipped rather than cleared, so the
     * previous value at that index stays.
     */
    public static void setArgument(DynamicMethod method, Object[] params) throws EngineException {
        for(int i = 0; i < params.length; i++) {
            Object o = params[i];
            if(o != null) {
                setArgument(method, i, o);
            }
        }
    }

    /**
     * Picks the typed overload from the declared parameter type. It falls back to the runtime
     * class of the argument when getArgumentType throws for that index. For a primitive parameter,
     * the argument must be the matching non-null wrapper, because it is cast and unboxed. For
     * example, a parameter declared int with Integer 5 goes to setArgument(index, int), which
     * records the type as int.
     */
    public static void setArgument(DynamicMethod method, int index, Object argument) throws EngineException {
        // if we get null we should look for the arg type with getArgType
        Class argType = null;
        try {
            argType = method.getArgumentType(index);
        } catch (flux.EngineException ee) {
            if (argument != null) {
                // For now, just use the type of the object.
                // We could improve this by looking up the method and seeing
                // if it takes primitive args.
                argType = argument.getClass();
            }
        }
        if(argType == boolean.class) {
            method.setArgument(index, ((Boolean)argument).booleanValue());
        }
        else if(argType == int.class) {
            method.setArgument(index, ((Integer)argument).intValue());
        }
        else if(argType == byte.class) {
            method.setArgument(index, ((Byte)argument).byteValue());
        }
        else if(argType == char.class) {
            method.setArgument(index, ((Character)argument).charValue());
        }
        else if(argType == double.class) {
            method.setArgument(index, ((Double)argument).doubleValue());
        }
        else if(argType == float.class) {
            method.setArgument(index, ((Float)argument).floatValue());
        }
        else if(argType == long.class) {
            method.setArgument(index, ((Long)argument).longValue());
        }
        else if(argType == short.class) {
            method.setArgument(index, ((Short)argument).shortValue());
        }
        else if(argument instanceof Boolean) {
            method.setArgument(index, (Boolean)argument);
        }
        else if(argument instanceof Byte) {
            method.setArgument(index, (Byte)argument);
        }
        else if(argument instanceof Character) {
            method.setArgument(index, (Character)argument);
        }
        else if(argument instanceof Double) {
            method.setArgument(index, (Double)argument);
        }
        else if(argument instanceof Float) {
            method.setArgument(index, (Float)argument);
        }
        else if(argument instanceof Integer) {
            method.setArgument(index, (Integer)argument);
        }
        else if(argument instanceof Long) {
            method.setArgument(index, (Long)argument);
        }
        else if(argument instanceof Short) {
            method.setArgument(index, (Short)argument);
        }
        else if(argument instanceof String) {
            method.setArgument(index, (String)argument);
        }
        else if(argument instanceof String[]) {
            method.setArgument(index, (String[])argument);
        }
        else if(argument == null) {
            method.setArgument(index, (String)null);
        }
        else {
            // Any other object reaches the Object overload, which wraps it and records its type as
            // Object.
            method.setArgument(index, argument);
        }
	}

	public int getArgumentCount() {
		// The signature is parsed on every call, so the count follows the current signature.
		parseSignature(getListenerSignature());

		return getDynamicMethodParser().getListenerMethodArgCount();
	}

	/**
	 * Maps the parameter's type name from the parsed signature to a Class. Names known to the
	 * parser are returned directly. Otherwise a [] suffix is cut off, the element class is loaded,
	 * and a zero-length array of it yields the array class; for example, java.util.Date[] becomes
	 * Date[].class. A class that cannot be loaded, or an index out of range, raises
	 * EngineException.
	 */
	public Class getArgumentType(int index) throws EngineException {
		parseSignature(getListenerSignature());

		if(index >= 0 && index < getDynamicMethodParser().getListenerMethodArgCount()) {
  		    String className = (String) getDynamicMethodParser().getParams().get(index);

  		    Class c = DynamicMethodParser.getKnownType(className);

  		    if(c == null) {
  		        int arrayIndex = className.indexOf("[]");
  		        boolean isArray = arrayIndex > 0;
  		        if(isArray) {
  		            className = className.substring(0, arrayIndex);
  		        }

   		        try {
   		            c = ClassForName.forName(className);

   		            if(isArray) {
   		                c = Array.newInstance(c, 0).getClass();
   		            }
  		        }
  		        catch(ClassNotFoundException cnfe) {
  		            throw new EngineException(ErrorMessages.makeUnableToLoadClassError(className));
  		        }
  		    }

  		    return c;
		}

		throw new EngineException(ActionError.makeInvalidArgumentIndex(index, getDynamicMethodParser().getListenerMethodArgCount()));
	}

	/**
	 * This getter and getListenerMethodArgCount do not parse, so they reflect the most recent
	 * parseSignature call.
	 */
	public String getListenerMethodName() {
		return getDynamicMethodParser().getMethodName();
	}

	public int getListenerMethodArgCount() {
		return getDynamicMethodParser().getListenerMethodArgCount();
	}

	/**
	 * Callers in this class ignore the returned flag.
	 */
	protected boolean parseSignature(String sig) {
		return getDynamicMethodParser().parseSignature(sig);
	}
	// end the abstract method implementations

    /**
     * Note that the type information is also kept here.
     */
	public void setArgument(int index, Boolean arg) {
		// A null Boolean stores no value, because setArgPrivate ignores null, but the type entry
		// is still written.
		setArgPrivate(index, arg);
		getVariableManager().put(makeArgumentTypeName(index), "java.lang.Boolean");
	}
	/**
	 * The primitive overloads box the value and record the primitive type name, such as boolean,
	 * rather than the java.lang name used by the boxed overloads.
	 */
	public void setArgument(int index, boolean arg) {
		if (arg) {
		    setArgPrivate(index, Boolean.TRUE);
		} else {
		    setArgPrivate(index, Boolean.FALSE);
		}
		getVariableManager().put(makeArgumentTypeName(index), "boolean");
	}

	public void setArgument(int index, Byte arg) {
		setArgPrivate(index, arg);
		getVariableManager().put(makeArgumentTypeName(index), "java.lang.Byte");
	}
	public void setArgument(int index, byte arg) {
		setArgPrivate(index, new Byte(arg));
		getVariableManager().put(makeArgumentTypeName(index), "byte");
	}
	public void setArgument(int index, char arg) {
		setArgPrivate(index, new Character(arg));
		getVariableManager().put(makeArgumentTypeName(index), "char");
	}
	public void setArgument(int index, Character arg) {
		setArgPrivate(index, arg);
		getVariableManager().put(makeArgumentTypeName(index), "java.lang.Character");
	}
	public void setArgument(int index, Double arg) {
		setArgPrivate(index, arg);
		getVariableManager().put(makeArgumentTypeName(index), "java.lang.Double");
	}
	 public void setArgument(int index, double arg) {
		setArgPrivate(index, new Double(arg));
		getVariableManager().put(makeArgumentTypeName(index), "double");
	}
	 public void setArgument(int index, Float arg) {
		 setArgPrivate(index, arg);
		 getVariableManager().put(makeArgumentTypeName(index), "java.lang.Float");
	}
	 public void setArgument(int index, float arg) {
		 setArgPrivate(index, new Float(arg));
		 getVariableManager().put(makeArgumentTypeName(index), "float");
	}
	 public void setArgument(int index, int arg) {
		 setArgPrivate(index, new Integer(arg));
		 getVariableManager().put(makeArgumentTypeName(index), "int");
	}
	 public void setArgument(int index, Integer arg) {
		 setArgPrivate(index, arg);
		 getVariableManager().put(makeArgumentTypeName(index), "java.lang.Integer");
	}
	 public void setArgument(int index, Long arg) {
		 setArgPrivate(index, arg);
		 getVariableManager().put(makeArgumentTypeName(index), "java.lang.Long");
	}
	 public void setArgument(int index, long arg) {
		 setArgPrivate(index, new Long(arg));
		 getVariableManager().put(makeArgumentTypeName(index), "long");
	}
	 public void setArgument(int index, Short arg) {
		 setArgPrivate(index, arg);
		 getVariableManager().put(makeArgumentTypeName(index), "java.lang.Short");
	}
 	 public void setArgument(int index, short arg) {
		 setArgPrivate(index, new Short(arg));
		 getVariableManager().put(makeArgumentTypeName(index), "short");
   	}
	 public void setArgument(int index, String arg) {
		 setArgPrivate(index, arg);
		 getVariableManager().put(makeArgumentTypeName(index), "java.lang.String");
	}
	 public void setArgument(int index, String[] arg) {
		 setArgPrivate(index, arg);
		 getVariableManager().put(makeArgumentTypeName(index), "java.lang.String[]");
	}
	/**
	 * Holds an arbitrary argument object inside a flow variable. Every reader in this class
	 * replaces the wrapper with the value it holds, so callers receive the plain value.
	 */
	public static class ObjectArgumentSerializedWrapper implements AlwaysSerialized {
		private Object arg = null;

		public Object getArg() {
			return arg;
		}

		public void setArg(Object arg) {
			this.arg = arg;
		}

		public ObjectArgumentSerializedWrapper() {}

		public ObjectArgumentSerializedWrapper(Object arg) { this.arg = arg; }
	}

	/**
	 * Wraps any value, null included, so a null object argument is still stored, and records the
	 * type as Object. An argument that is already a wrapper leaves both variables unchanged.
	 */
	public void setArgument(int index, Object arg) {
		if(!(arg instanceof ObjectArgumentSerializedWrapper)) {
			ObjectArgumentSerializedWrapper serializedArgumentWrapper = new ObjectArgumentSerializedWrapper();
			serializedArgumentWrapper.setArg(arg);
			setArgPrivate(index, serializedArgumentWrapper);

			getVariableManager().put(makeArgumentTypeName(index), "Object");
		}
	}


	/**
	 * A negative index is rejected with IllegalArgumentException. A null value returns without
	 * touching the variables, so an earlier value at that index stays. Each caller writes the type
	 * entry itself.
	 */
	private final void setArgPrivate(int index, Object arg) {
		if (index < 0) {
			throw new IllegalArgumentException("The argument index must be >= 0.");
		}

		if (arg == null) {
			return;
		}

		getVariableManager().put(makeArgumentName(index), arg);
	}

	protected void throwBadSignature(String signature) {
		throw new IllegalArgumentException(ActionError.makeBadSignatureError(signature));
	}

	public abstract String getListenerSignature();

	public abstract void setListenerSignature(String sig);

	/**
	 * Requires a non-blank signature, then checks every stored argument index against the parsed
	 * count. With a two-parameter signature, a variable named ARG2 fails. Type entries end with
	 * TYPE and are skipped. A name that starts with ARG but has no number after it makes
	 * Integer.valueOf throw NumberFormatException.
	 */
	public void verify() throws EngineException {
		if (getListenerSignature() == null || getListenerSignature().equals("")) {
			throw new EngineException(ErrorMessages.makeListenerSignatureNullOrBlankError());
		} else {
			int maxArgIndex = getArgumentCount();
			Iterator<?> it = getVariableManager().getNames().iterator();

			while (it.hasNext()) {
				String name = (String) (it.next());

				if (name.startsWith("ARG") && !name.endsWith("TYPE")) {
					Integer i = Integer.valueOf(name.substring("ARG".length()));

					if (i.intValue() >= maxArgIndex)
						throw new EngineException(new StringBuffer("The argument index must be >= 0 and < ").append(maxArgIndex).toString());
				}
			}

			return;
		}
	}

	protected abstract Object lookupListener(Logger log) throws Exception;

	/**
	 * Parameter types come from the signature through getArgumentType. The stored type entry is
	 * read only to name it in the error message.
	 */
	protected Class[] buildParameterTypeArray(VariableManager vm) throws EngineException {
		Class[] params = new Class[getListenerMethodArgCount()];
		for (int index = 0; index < getListenerMethodArgCount(); index++) {
		    String type = (String) vm.get(makeArgumentTypeName(index));
            Class clazz = getArgumentType(index);
		    if(clazz == null) {
               throw new EngineException("Missing type information for \"" + type + "\".");
           }
           params[index] = clazz;
		}
		return params;
	}

	/**
	 * Reads each argument by index and unwraps wrappers. An unset index gives null at that
	 * position.
	 */
	private final Object[] buildArgumentArray(VariableManager vm) throws EngineException {
		Object[] args = new Object[getListenerMethodArgCount()];
		for (int index = 0; index < getListenerMethodArgCount(); index++) {
			args[index] = vm.get(makeArgumentName(index));
			if(args[index] instanceof ObjectArgumentSerializedWrapper) {
				args[index] = ((ObjectArgumentSerializedWrapper)args[index]).getArg();
			}
		}
		return args;
	}

	/**
	 * A Class callee stands for a static method: the lookup uses that class, and the Class object
	 * is passed as the target, which reflection ignores for static methods. Any other callee is
	 * looked up through its runtime class. getMethod finds only public methods with exactly these
	 * parameter types. An exception thrown by the method arrives wrapped in
	 * InvocationTargetException.
	 */
	protected Object invokeDynamicMethod(Object callee, FlowContext flowContext, Logger log) throws EngineException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		VariableManager vm = getVariableManager();
		Class listenerClass = null;
		if(callee instanceof Class) {
			listenerClass = (Class)callee;
		}
		else {
			listenerClass = callee.getClass();
		}
		Class[] params = buildParameterTypeArray(vm);
		Object[] args = buildArgumentArray(vm);

		flowContext.returnTransient();
		Method method = listenerClass.getMethod(getListenerMethodName(), params);
		return method.invoke(callee, args);
	}

	/**
	 * Verification runs before any lookup. cleanup sits in the finally block, so it runs after
	 * both success and failure. The result is the method's return value, or null for a void
	 * method.
	 */
	public Object execute(FlowContext flowContext) throws Exception {
		verify();

		Logger log = flowContext.getLogger();

		log.fine(DynamicJavaActionMessages.methodSig(getListenerSignature()));

		parseSignature(getListenerSignature());

		try {
			Object listener = lookupListener(log);
			return invokeDynamicMethod(listener, flowContext, log);
		} finally {
			cleanup(log);
		}
	}

	public DynamicActionImpl(FlowChartImpl fc, String name) {
		super(fc, name);
	}

	/**
	 * Index 3 gives ARG3 here and ARG3_TYPE below. verify relies on value names not ending in
	 * TYPE.
	 */
	protected String makeArgumentName(int index) { return new StringBuffer(ARG).append(index).toString(); }

	protected String makeArgumentTypeName(int index) { return new StringBuffer(ARG).append(index).append(TYPE).toString(); }

	/**
	 * Hook run after every execute attempt; it does nothing by default.
	 */
	protected void cleanup(Logger log) {}

	private final String ARG = "ARG";
	private final String TYPE = "_TYPE";
}
