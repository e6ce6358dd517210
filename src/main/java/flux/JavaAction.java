package flux;

/**
    This interface defines the methods that must
    be implemented by a module that connnects
    with a listener written in Java that runs locally
    within the engine's JVM.
*/
public interface JavaAction extends Action
{
    /**
     * The key object is held by this action.
     */
    public Object getKey();
    
    public Class getListener() throws EngineException;

    /**
        Returns the listener class name in the
        form <CODE>my.listener.package.MyListener</CODE>.
    */
    public String getListenerAsString();

    public void setKey(Object key);

    /**
     * Takes the listener as a Class. setListenerAsString takes the same listener as a fully
     * qualified class name.
     */
    public void setListener(Class listener);

    public void setListenerAsString(String value);
}
