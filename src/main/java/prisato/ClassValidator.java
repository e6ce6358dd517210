/*
 * Checks that a listener named by a variable can be used. The variable must be present and give a
 * non-empty class name. The class must load through the given class loader, or through
 * ClassForName's fallback when the loader is null. It must also have a public no-argument
 * constructor and pass checkImplementedInterface, which by default requires flux.ActionListener.
 * Subclasses supply getListenerAsString to pull the class name out of the variable.
 */
package prisato;

import flux.EngineException;

import java.lang.reflect.Constructor;

public abstract class ClassValidator {
    /**
     * Used only to name the expected interface in the missing-listener error message.
     */
    private String interfactName;
    
    /**
     * A load failure becomes an EngineException. Constructor and interface failures stay
     * IllegalArgumentException.
     */
    public void verify(Object variable, ClassLoader classLoader) throws EngineException {
        verifyNonNullListener(variable);
        
        String listenerClassName = getListenerAsString(variable);
        try {
            Class listener = ClassForName.forName(listenerClassName, classLoader);
            verifyListener(listener);
        }
        catch(ClassNotFoundException e) {
            throw new EngineException(ErrorMessages.makeCouldNotLoadClass(listenerClassName));
        }
    }
    
    /**
     * The constructor check runs first, so a class failing both checks reports the missing
     * constructor.
     */
    public void verifyListener(Class listener) {
        if (!listenerHasDefaultConstructor(listener)) {
            throw new IllegalArgumentException(
                    ActionError.makeNoDefaultConstructorError(listener.getName()));
        }
        
        if (!checkImplementedInterface(listener)) {
            throw new IllegalArgumentException(ActionError.makeListenerNotImplementedError(listener.getName(),
                    (actionListenerClass != null ? actionListenerClass : (actionListenerClass = loadClass("flux.ActionListener"))).getName()));
        }
    }    
    
    /**
     * Subclasses may override this. isAssignableFrom is also true for the interface itself and for
     * its subinterfaces.
     */
    protected boolean checkImplementedInterface(Class listener) {
        return (actionListenerClass != null ? actionListenerClass : (actionListenerClass = loadClass("flux.ActionListener"))).isAssignableFrom(listener);
    }
    
    /**
     * getConstructors returns only public constructors. A private or package-level no-argument
     * constructor therefore does not count, while any public zero-parameter constructor is enough.
     */
    private final boolean listenerHasDefaultConstructor(Class listener) {
        boolean defaultConstructor = false;
        
        Constructor[] con = listener.getConstructors();
        for(int i=0; i < con.length; i++) {
            Constructor c = con[i];
            Class param[] = c.getParameterTypes();
            if (param.length == 0) {
                defaultConstructor = true;
                break;
            }
        }
        
        return defaultConstructor;
    }       
    
    /**
     * A null variable and a variable whose listener string is null or empty both raise the same
     * missing-listener error.
     */
    public void verifyNonNullListener(Object variable) throws EngineException {
        if (variable == null) {
            throw new EngineException(ActionError.makeListenerMissingError(interfactName));
        }
        
        if (StringUtil.isNullOrEmpty(getListenerAsString(variable))) {
            throw new EngineException(ActionError.makeListenerMissingError(interfactName));
        }        
    }    
    
    protected abstract String getListenerAsString(Object variable);
        
    /**
     * Lazily loaded flux.ActionListener, shared by all validators through the static field.
     */
    private static Class actionListenerClass;
    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (java.lang.ClassNotFoundException e) {
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }    
    
    public ClassValidator(String interfactName) {
        this.interfactName = interfactName;
    }
    
}
