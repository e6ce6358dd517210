package prisato;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.SQLException;

/**
 * Nested SQLException - you don't always know the exception you are going to 
 * bubble up into your API since some low-level stuff will throw certain
 * exceptions that you don't expose because they are unique to that vender.
 * This so you can wrap it up and return it and let people debug the stack trace
 * in the exception if necessary.
 * 
 */
public class NestedSQLException
extends SQLException
{
    
    private Throwable targetException;
    
    public void printStackTrace()
    {
        // The target is optional, so it is printed first only when present, followed by this
        // exception's own trace.
        if (targetException != null)
            targetException.printStackTrace();
        super.printStackTrace();
    }
    
    public void printStackTrace(PrintStream ps)
    {
        if (targetException != null)
            targetException.printStackTrace(ps);;
        super.printStackTrace(ps);
    }
    
    public void printStackTrace(PrintWriter pw)
    {
        if (targetException != null)
            targetException.printStackTrace(pw);;
        super.printStackTrace(pw);
    }
    
    /**
     * A cause set through the standard cause chain takes precedence. The constructor's target is
     * only the fallback.
     */
    public Throwable getCause()
    {
        if (super.getCause() != null)
            return super.getCause();
        return targetException;
    }
    
    public NestedSQLException(String reason, Throwable targetException)
    {
        super(reason);
        this.targetException = targetException;
    }
    
    /**
     * With this constructor the exception has no reason text of its own.
     */
    public NestedSQLException(Throwable targetException)
    {
        this.targetException = targetException;
    }
}
