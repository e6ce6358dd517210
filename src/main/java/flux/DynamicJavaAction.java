package flux;

/**
    An action that calls a method, chosen by name and signature,
    on a listener class written in Java that runs locally within
    the engine's JVM.
*/
public interface DynamicJavaAction extends Action, DynamicMethod
{
    /**
        Returns the listener class.
    */
    public Class getListener() throws EngineException;

    /**
        Returns the listener class name in the
        form <CODE>my.listener.package.MyListener</CODE>.
    */
    public String getListenerAsString();

    /**
        Sets the listener class.
    */
    public void setListener(Class listener);

    /**
        Sets the listener as a fully qualified class name.
    */
    public void setListenerAsString(String listener);
}
