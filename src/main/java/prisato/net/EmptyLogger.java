package prisato.net;

/**
 * A Logger that discards everything it is given.
 */
public class EmptyLogger implements Logger
{

    /**
     * Writes to the log.
     * @param message the message to log.
     */
    public void log(String message)
    {
    }

    /**
     * Method logs the exception with a default message.
     * @param e the Exception to log
     */
    public void log(Exception e)
    {
    }

    /**
     * Method logs the exception with the provided message
     * @param message the message to display concerning the exception.
     * @param e the exception to display.
     */
    public void log(String message, Exception e)
    {
    }
}
