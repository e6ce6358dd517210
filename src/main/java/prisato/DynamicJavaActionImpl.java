/*
 * Runs a public method of a Java class whose name is set on the action and loaded through the flow
 * chart's class loader. The class name is kept in a Dy_Java_Action variable. lookupListener
 * returns the Class itself when the signature's method is static, and a new instance built with
 * the no-argument constructor otherwise. The inherited invocation then calls the method on that
 * target. Verification adds a non-null listener check and, for instance methods only, the class
 * validator.
 */
package prisato;

import flux.DynamicJavaAction;
import flux.EngineException;
import flux.logging.Logger;

import prisato.logging.messages.action.DynamicJavaActionMessages;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class DynamicJavaActionImpl extends AbstractDynamicActionImpl implements DynamicJavaAction {
	/**
	 * Holder for the listener class name; clone copies the fields shallowly.
	 */
	public static class Dy_Java_Action implements Serializable, Cloneable {

		public String listener;
		public String signature;

		public Object clone() throws CloneNotSupportedException {
		    return super.clone();
		}

	}

	/**
	 * The interface check always passes, so any listener class is accepted on that point.
	 */
	private static final ClassValidator validator = new ClassValidator(getDynamicJavaActionClass().getName()) {
	    protected final String getListenerAsString(Object variable) { return ((Dy_Java_Action) variable).listener; }

	    protected final boolean checkImplementedInterface(Class listener) {
	        return true;
	    }
	};

	/**
	 * Returns null when no class name is set. A class that cannot be loaded becomes
	 * EngineException.
	 */
	public Class getListener() throws EngineException {
	    try {
	        if(getVariable().listener == null) {
	            return null;
	        }
	        return ClassForName.forName(getVariable().listener, fc.getClassLoader());
	    }
	    catch (ClassNotFoundException e) {
	        throw new EngineException(ErrorMessages.makeClassNotFoundError(getVariable().listener));
	    }
	}

	public String getListenerAsString() {
	        return getVariable().listener;
	}

	public void setListener(Class listener) {
	    String listenerAsString = listener.getName();
	    setListenerAsString(listenerAsString);
	}

	/**
	 * Resolves the method with the same signature-derived parameter types that the invocation
	 * uses, so a missing method throws NoSuchMethodException here.
	 */
	public boolean isListenerMethodStatic() throws EngineException, NoSuchMethodException {
	    boolean isStatic = false;

	    Class listener = getListener();

	    int paramCount = getListenerMethodArgCount();
	    Class[] classArray = new Class[paramCount];
	    for(int i = 0; i < paramCount; i++) {
	        classArray[i] = getArgumentType(i);
	    }
	    Method m = listener.getMethod(getListenerMethodName(), classArray);

	    if(Modifier.isStatic(m.getModifiers())) { isStatic = true; }

	    return isStatic;
	}


	public void setListenerAsString(String listener) {
		StringUtil.verifyString(listener, "listener");

		// The variable is read, changed and written back through putVariable.
		Dy_Java_Action variable = getVariable();

		variable.listener = listener;

		putVariable(variable);
	}

	protected Object lookupListener(Logger log) throws EngineException {
	    // Reads the variable directly under the key DY_JAVA_ACTION. Failures in loading, method
	    // lookup and instantiation all surface as EngineException.
	    Dy_Java_Action variable = (Dy_Java_Action)getVariableManager().get("DY_JAVA_ACTION");


	    try {
	        log.fine(DynamicJavaActionMessages.createListener(variable.listener));

	        Class clazz = ClassForName.forName(variable.listener, fc.getClassLoader());

	        Class[] params = buildParameterTypeArray(getVariableManager());

	        try {
	            Method method = clazz.getMethod(getListenerMethodName(), params);
    	        if(!Modifier.isStatic(method.getModifiers())) {
        	        try {
        	            return clazz.newInstance();
        	        }
        	        catch(InstantiationException ce) {
        	            throw new EngineException(ce);
        	        }
        	        catch(IllegalAccessException iae) {
        	            throw new EngineException(iae);
        	        }
    	        }
    	        else {
    	            return clazz;
    	        }
    	    }
    	    catch(NoSuchMethodException nsme) {
    	        throw new EngineException(nsme);
    	    }
    	}
    	catch(ClassNotFoundException cnfe) {
    	    throw new EngineException(cnfe);
    	}
	}

	/**
	 * Runs only the inherited checks and the non-null listener check, without resolving the method
	 * or calling validator.verify.
	 */
	public void verifyOnClient() throws EngineException {
	    super.verify();
	    validator.verifyNonNullListener(getVariable());
	}

	public void verify() throws EngineException {
	    super.verify();
		validator.verifyNonNullListener(getVariable());

		try {
		    // A static method needs no instance, so the full class validation runs only for
		    // instance methods.
		    if(!this.isListenerMethodStatic()) {
    	        validator.verify(getVariable(), fc.getClassLoader());
    	    }
		}
		catch(java.lang.NoSuchMethodException nsme) {
		    throw new EngineException(nsme);
		}
	}

	public Class getResultInfo() {
		return objectClass != null ? objectClass : (objectClass = loadClass("java.lang.Object"));
	}

	private static Class dynamicJavaActionClass;
	private static Class getDynamicJavaActionClass() {
	    return dynamicJavaActionClass != null ? dynamicJavaActionClass : (dynamicJavaActionClass = loadClass("flux.DynamicJavaAction"));
	}

	private static Class objectClass;

	/**
	 * A missing class becomes NoClassDefFoundError. The static validator field uses this method,
	 * so the class fails to initialize when flux.DynamicJavaAction cannot be loaded.
	 */
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Builds its own FlowChartImpl and uses a fixed action name.
	 */
	public DynamicJavaActionImpl() {
		super(new FlowChartImpl(), "Dynamic Java Action");
	}

	public DynamicJavaActionImpl(FlowChartImpl fc, String name) {
		super(fc, name);
	}
}
