package flux;

import java.util.Date;

/**
 * A cron-style time expression: one slice over every column from millisecond to year, or a
 * for-loop or an or of such slices.
 *
 * @see CronColumn
 * @see CronForLoop
 * @see CronOr
 */
public interface Cron extends TimeExpression, CronSlice
{
    /**
     * Returns the moment in the firing pattern before the last one returned, or before now.
     */
    public Date previous() throws EngineException;

    /**
     * Returns the moment in the firing pattern before the given date.
     */
    public Date previous(Date date) throws EngineException;

    /**
     * Returns <code>true</code> if this is a plain slice, neither a for-loop nor an or.
     */
    public boolean isRegularCron();

    /**
     * Returns <code>true</code> if this is a for-loop.
     */
    public boolean isCronForLoop();

    /**
     * Returns <code>true</code> if this is an or of slices.
     */
    public boolean isCronOr();
}
