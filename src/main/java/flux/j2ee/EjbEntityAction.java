package flux.j2ee;

import flux.DynamicMethod;
import flux.EngineException;

/**
 * Entity bean action keyed by an object, with a listener and a home method.
 */
public interface EjbEntityAction extends EjbListener, J2eeKeyAction {
    DynamicMethod getHomeMethod() throws EngineException;
    void setListener(String listenerName, Class listenerClass);
    void setHomeMethod(DynamicMethod homeMethod) throws EngineException;
}
