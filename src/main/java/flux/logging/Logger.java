package flux.logging;

import java.util.Set;

/**
 * This interface represents the Flux loggers used to publish logging
 * events.
 */
public interface Logger
{
    /**
     * Logs a log record with a level of {@link flux.logging.Level#SEVERE}.
     *
     * @param message The message to be logged.
     */
    public void severe(String message);

    /**
     * Logs a log record with a level of {@link flux.logging.Level#WARNING}.
     *
     * @param message The message to be logged.
     */
    public void warning(String message);

    /**
     * Logs a log record with a level of {@link flux.logging.Level#INFO}.
     *
     * @param message The message to be logged.
     */
    public void info(String message);

    /**
     * Logs a log record with a level of {@link flux.logging.Level#CONFIG}.
     *
     * @param message The message to be logged.
     */
    public void config(String message);

    /**
     * Logs a log record with a level of {@link flux.logging.Level#FINE}.
     *
     * @param message The message to be logged.
     */
    public void fine(String message);

    /**
     * Logs a log record with a level of {@link flux.logging.Level#FINER}.
     *
     * @param message The message to be logged.
     */
    public void finer(String message);

    /**
     * Logs a log record with a level of {@link flux.logging.Level#FINEST}.
     *
     * @param message The message to be logged.
     */
    public void finest(String message);

    /**
     * Logs <var>message</var> at logging level <var>level</var>.
     *
     * @param level The <code>Level</code> at which to log <var>message</var>.
     * @param message The message to log.
     */
    public void log(Level level, String message);

    /**
     * Logs <var>message</var> and any <var>parameters</var> at logging
     * level <var>level</var>.
     *
     * @param level The <code>Level</code> at which to log <var>message</var>
     *              and any <var>parameters</var>.
     * @param message The message to log.
     * @param parameters An array of objects that should be used to format
     *                    <var>message</var>.
     */
    public void log(Level level, String message, Object[] parameters);

    /**
     * Logs <var>message</var> and any <var>thrown</var> exception
     * at logging level <var>level</var>.
     *
     * @param level The <code>Level</code> at which to log <var>message</var>
     *              and <var>thrown</var>.
     * @param message The message to log.
     * @param thrown An <code>Exception</code> that was thrown.
     */
    public void log(Level level, String message, Throwable thrown);

    /**
     * Logs <var>message</var> and any <var>thrown</var> exception derived
     * from this object at logging level <var>level</var>.
     *
     * @param level The <code>Level</code> at which to log <var>object</var>.
     * @param thrown An exception object thrown by the caller.
     */
    public void log(Level level, Throwable thrown);

    /**
     * Determines if this logger is loggable at level <var>level</var>.
     *
     * @param level The level at which to test loggability.
     *
     * @return <code>true</code> if this logger is loggable at level
     *         <var>level</var>; <code>false</code> otherwise.
     *
     * @exception IllegalStateException Thrown if the underlying logger
     *                                  has not yet been initialized.
     */
    public boolean isLoggable(Level level) throws IllegalStateException;

    /**
     * Determines if <var>loggerType</var> is currently loggable at
     * level <var>level</var>.
     *
     * @param level The level at which to test loggability.
     * @param loggerType A <code>LoggerType</code> representing
     *                   the underlying logger type to test;
     *                   must not be
     *                   <code>LoggerType.INTERNAL_ASYNCHRONOUS</code>
     *                   or <code>LoggerType.INTERNAL_SYNCHRONOUS</code>.
     *
     * @return <code>true</code> if this logger is loggable at level
     *         <var>level</var>; <code>false</code> otherwise.
     *
     * @exception IllegalArgumentException Thrown if <var>loggerType</var>
     *                                     represents
     *                                     <code>LoggerType.INTERNAL_ASYNCHRONOUS</code>
     *                                     or
     *                                     <code>LoggerType.INTERNAL_SYNCHRONOUS</code>.
     */
    public boolean isLoggable(Level level, LoggerType loggerType) throws IllegalArgumentException;

    /**
     * Returns the underlying logger for this object.
     *
     * @return A logger object; the return type depends on the underlying
     *         log mechanism.
     *
     * @exception IllegalStateException Thrown if the underlying logger
     *                                  has not yet been initialized.
     */
    public Object getRawLogger() throws IllegalStateException;

    /**
     * Returns a set of the raw loggers this object manages.
     *
     * @return A set of raw loggers.
     */
    public Set getRawLoggers();
}
