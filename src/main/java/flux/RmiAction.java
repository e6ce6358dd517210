package flux;

/**
    This interface provides base functionality
    for any module understanding the
    {@link java.rmi.Remote} interface.
*/

public interface RmiAction extends Rmi, Action
{
    /**
        Retrieves the key object sent to the
        listener upon notification.
        @return an object.
    */
    public Object getKey() throws EngineException;

    /**
        Sets the key object sent to the
        listener upon notification.
        @param key The object to be sent.
    */
    public void setKey(Object key) throws EngineException;
}
