package flux;

import java.util.Set;

/**
 * A cron that fires at the times of any of its slices.
 */
public interface CronOr extends Cron
{
    /**
     * Returns the slices of this or.
     */
    public Set getComponents();

    /**
     * Returns the number of slices.
     */
    public int size();
}
