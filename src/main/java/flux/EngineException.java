package flux;

/**
    This exception is thrown by the engine and the objects
    it hands out whenever an operation can not be carried
    out. It carries a message, the exception that caused it,
    or both.
*/
public class EngineException extends Exception
{
    /**
        Creates an exception with the given message.
        @param message the message describing the failure.
    */
    public EngineException(String message)
    {
        super(message);
    }

    /**
        Creates an exception that wraps the given cause.
        The cause's own message becomes this exception's message.
        @param cause the exception that caused this one.
    */
    public EngineException(Throwable cause)
    {
        // A null cause gives a null message instead of a NullPointerException. The message is the
        // cause's toString, which usually holds the class name before its message, not the bare
        // message.
        super(cause == null ? null : cause.toString(), cause);
    }

    /**
        Creates an exception with the given message that wraps
        the given cause.
        @param message the message describing the failure.
        @param cause the exception that caused this one.
    */
    public EngineException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
