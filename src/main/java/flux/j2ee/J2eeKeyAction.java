package flux.j2ee;

/**
 * J2EE action that carries an arbitrary key object.
 */
public interface J2eeKeyAction extends J2eeAction {
    void setKey(Object key);
    Object getKey();
}
