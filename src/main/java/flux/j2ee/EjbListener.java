package flux.j2ee;

import flux.EngineException;

/**
 * Listener settings: a JNDI name and a home given either as a class or as a string.
 */
public interface EjbListener {
    String getListenerJndiName();
    Class getListenerHome() throws EngineException;
    String getListenerHomeAsString();
    void setListener(String listenerName, Class listenerClass);
    void setListener(String listenerName, String jndiName);
}
