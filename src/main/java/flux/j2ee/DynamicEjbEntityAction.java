package flux.j2ee;

import flux.DynamicMethod;
import flux.EngineException;

/**
 * Entity bean action whose bean method is given at runtime, with a separate home method and
 * listener name, class and signature.
 */
public interface DynamicEjbEntityAction extends EjbListener, J2eeAction, DynamicMethod {
    DynamicMethod getHomeMethod() throws EngineException;
    void setHomeMethod(DynamicMethod homeMethod) throws EngineException;
    void setListener(String listenerName, Class listenerClass);
    void setListenerSignature(String listenerSignature);
}
