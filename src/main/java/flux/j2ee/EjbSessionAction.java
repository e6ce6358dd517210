package flux.j2ee;

/**
 * Session bean action keyed by an object, with a listener.
 */
public interface EjbSessionAction extends EjbListener, J2eeKeyAction {
    void setListener(String listenerName, Class listenerClass);
}
