package flux;

import java.io.Serializable;

/**
    Describes an error that an action raised while its flowchart
    ran. The flow context holds it while the flowchart follows its
    error flow.
*/
public class ErrorResult implements Serializable, Cloneable
{
    /**
        The name of the exception's class.
    */
    public String clazz;

    /**
        The exception that was raised.
    */
    public Throwable exception;

    /**
        The exception's message.
    */
    public String message;

    /**
        The exception's stack trace as text.
    */
    public String stackTrace;

    /**
        The name of the action that raised the exception.
    */
    public String throwingAction;

    /**
        Returns a copy of this error result. The exception is
        shared with the copy.
    */
    public Object clone()
    {
        // The copy is shallow: every field of the copy refers to the same strings and exception as
        // this one.
        try {
            return super.clone();
        }
        catch (CloneNotSupportedException e) {
            // Cannot happen while the class implements Cloneable, so it is reported as an error
            // rather than a checked exception.
            throw new InternalError(e.toString());
        }
    }

    public String toString()
    {
        // Leaves out the exception and stack trace. A null field prints as "null".
        return "ErrorResult[" + clazz + ", " + message + ", " + throwingAction + "]";
    }
}
