package flux.j2ee;

import flux.DynamicMethod;

/**
 * Session bean action combining listener, connection settings and runtime method description.
 */
public interface DynamicEjbSessionAction extends EjbListener, J2eeAction, DynamicMethod {
}
