package flux;

/**
    Describes a method to call by name and signature, and the
    arguments to call it with. Dynamic actions call such a method
    on their listener.
*/
public interface DynamicMethod
{
    /**
        Returns the argument.
    */
    public Object getArgument(int index) throws EngineException;

    /**
        Returns the arguments.
    */
    public Object getArguments(int index) throws EngineException;

    /**
        Returns the arguments.
    */
    public Object[] getArguments() throws EngineException;

    /**
        Sets the arguments.
    */
    public void setArguments(Object[] params) throws EngineException;

    /**
        Sets the arguments.
    */
    public void setArguments(int index, Object argument) throws EngineException;

    /**
        Returns the argument count.
    */
    public int getArgumentCount();

    /**
        Returns the argument type.
    */
    public Class getArgumentType(int index) throws EngineException;

    /**
        Returns the listener method name.
    */
    public String getListenerMethodName();

    /**
        Returns the listener method arg count.
    */
    public int getListenerMethodArgCount();

    /**
        Sets the argument.
    */
    public void setArgument(int index, Boolean arg);

    /**
        Sets the argument.
    */
    public void setArgument(int index, boolean arg);

    /**
        Sets the argument.
    */
    public void setArgument(int index, Byte arg);

    /**
        Sets the argument.
    */
    public void setArgument(int index, byte arg);

    /**
        Sets the argument.
    */
    public void setArgument(int index, char arg);

    /**
        Sets the argument.
    */
    public void setArgument(int index, Character arg);

    /**
        Sets the argument.
    */
    public void setArgument(int index, Double arg);

    /**
        Sets the argument.
    */
    public void setArgument(int index, double arg);

    /**
        Sets the argument.
    */
    public void setArgument(int index, Float arg);

    /**
        Sets the argument.
    */
    public void setArgument(int index, float arg);

    /**
        Sets the argument.
    */
    public void setArgument(int index, int arg);

    /**
        Sets the argument.
    */
    public void setArgument(int index, Integer arg);

    /**
        Sets the argument.
    */
    public void setArgument(int index, Long arg);

    /**
        Sets the argument.
    */
    public void setArgument(int index, long arg);

    /**
        Sets the argument.
    */
    public void setArgument(int index, Short arg);

    /**
        Sets the argument.
    */
    public void setArgument(int index, short arg);

    /**
        Sets the argument.
    */
    public void setArgument(int index, String arg);

    /**
        Sets the argument.
    */
    public void setArgument(int index, String[] arg);

    /**
        Sets the argument.
    */
    public void setArgument(int index, Object arg);

    /**
        Returns the listener signature.
    */
    public String getListenerSignature();

    /**
        Sets the listener signature.
    */
    public void setListenerSignature(String sig);

}
