package prisato.core.superstate;

import flux.ErrorResult;

import prisato.ErrorMessages;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * A factory for ErrorResults.
 */
public class ErrorResultFactory
{

    /**
     * Name of the throwing action.
     */
    public static final String THROWING_ACTION_NAME = "THROWING_ACTION";

    /**
     * Makes an ErrorResult from the cause and causing action.
     * @param throwable The cause Throwable/Exception
     * @param throwingActionName The name of the causing Action.
     * @return An ErrorResult.
     */
    public static ErrorResult makeErrorResult(Throwable throwable, String throwingActionName)
    {
        // The fields are copied straight from the throwable, so message may be null when the
        // throwable has none.
        ErrorResult error = new ErrorResult();
        error.clazz = throwable.getClass().getName();
        error.message = throwable.getMessage();
        error.throwingAction = throwingActionName;
        error.exception = throwable;
        
        // The stack trace is rendered into memory so it can be stored as text with the result.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stream = new PrintStream(out);
        ErrorMessages.displayStackTrace(throwable, stream);

        // Decoded with the platform default charset, the same one PrintStream used to encode it.
        error.stackTrace = new String(out.toByteArray());
        stream.close();
        return error;
    }
    
    /**
     * Makes an ErrorResult from the causing Exception, without a throwing action name.
     * @param throwable The cause Throwable/Exception
     * @return An ErrorResult.
     */
    public static ErrorResult makeErrorResult(Throwable throwable)
    {
        // A null throwing action name means the causing action is not recorded.
        return makeErrorResult(throwable, null);
    }
    
    /** Don't instantiate this class. */
    private ErrorResultFactory(){};
}
