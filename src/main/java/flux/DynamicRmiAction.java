package flux;

/**
    An action that calls a method, chosen by name and signature,
    on a remote object looked up in an RMI registry.
*/
public interface DynamicRmiAction extends Rmi, Action, DynamicMethod
{
    /**
        Sets the key object sent to the remote object.
    */
    public void setKey(Object key);
}
