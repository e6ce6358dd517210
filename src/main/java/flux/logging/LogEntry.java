package flux.logging;

import java.io.Serializable;
import java.util.Date;

/**
 * This interface represents an entry in a
 * <code>LogIterator</code>
 *
 * @see flux.logging.LogIterator
 */
public interface LogEntry extends Serializable
{

    /**
     * Returns the name of the logger which
     * generated this <code>LogEntry</code>.
     *
     * @return an <code>String</code> value representing
     *         the logger name which created this entry
     */
    public String getLogger();

    /**
     * Returns the <code>Level</code> in which this entry was logged.
     *
     * @return a <code>Level</code>
     *
     * @see flux.logging.Level
     */
    public Level getLoggingLevel();

    /**
     * Returns the <code>Date</code> in which this entry was logged.
     *
     * @return a <code>Date</code>
     */
    public Date getTimestamp();

    /**
     * Returns the engine name for this entry.
     *
     * @return a <code>String</code> representing the engine name
     *         for this log entry; may be <code>null</code> if this
     *         is an engine level log entry
     */
    public String getEngineName();

    /**
     * Returns the namespace name for this entry.
     *
     * @return a <code>String</code> representing the namespace name
     *         for this log entry; may be <code>null</code> if this
     *         is an engine level log entry
     */
    public String getNamespace();

    /**
     * Returns the username for this entry.
     *
     * @return a <code>String</code> representing the username
     *         for this log entry; may be <code>null</code> if no
     *         user associated with this entry
     */
    public String getUsername();

    /**
     * Returns the groupname for this entry.
     *
     * @return a <code>String</code> representing the groupname
     *         for this log entry; may be <code>null</code> if no
     *         group associated with this entry
     */
    public String getGroupname();

    /**
     * Returns the message for this entry.
     *
     * @return a <code>String</code> representing the message string
     *         for this log entry; may be <code>null</code> if no
     *         information is available
     */
    public String getMessage();



}
