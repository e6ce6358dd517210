package flux;

import java.io.Serializable;
import java.util.List;

/**
 * A run of consecutive cron columns, from a starting column to an ending column, each holding
 * the values at which a time expression fires.
 *
 * @see CronColumn
 */
public interface CronSlice extends Serializable
{
    /**
     * Adds a single value to a column.
     */
    public void add(CronColumn scale, int value);

    /**
     * Adds the range of values from start to end, inclusive, to a column.
     */
    public void add(CronColumn scale, int start, int end);

    /**
     * Adds every stepValue-th value from start to end, inclusive, to a column.
     */
    public void add(CronColumn scale, int start, int end, int stepValue);

    /**
     * Adds a value written in the cron syntax, for example "MON" or "1-5/2", to a column.
     */
    public void add(CronColumn scale, String value);

    /**
     * Adds the range from start to end, written in the cron syntax, to a column.
     */
    public void add(CronColumn scale, String start, String end);

    /**
     * Adds the range from start to end with a step, written in the cron syntax, to a column.
     */
    public void add(CronColumn scale, String start, String end, int stepValue);

    /**
     * Makes a column fire on every value.
     */
    public void addAll(CronColumn scale);

    /**
     * Makes a column fire on every stepValue-th value.
     */
    public void addAll(CronColumn scale, int stepValue);

    /**
     * Returns the values of a column as strings.
     */
    public List get(CronColumn scale);

    /**
     * Returns the last column of this slice.
     */
    public CronColumn getEndingCronColumn();

    /**
     * Returns the first column of this slice.
     */
    public CronColumn getStartingCronColumn();

    /**
     * Returns <code>true</code> if every value of the column is included.
     */
    public boolean includesAllValues(CronColumn column);
}
