package flux;

/**
 * A cron for-loop: starting at the times of a start slice, it fires at the times of an
 * increment slice until an end slice is reached or a count of firings is made.
 */
public interface CronForLoop extends Cron
{
    /**
     * These are CronColumn constants, shared instances that can be compared with == or compareTo.
     */
    public CronColumn getForLoopStartingCronColumn();

    public CronColumn getForLoopEndingCronColumn();

    public CronSlice getStartConstraint();

    /**
     * Returns <code>null</code> when the loop ends by count only.
     */
    public CronSlice getEndConstraint();

    /**
     * After the start, each firing follows the times of this slice.
     */
    public CronSlice getIncrementConstraint();

    /**
     * Returns -1 when the loop has no count.
     */
    public int getCount();
}
