package flux;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One column of a cron-style time expression. The columns are ordered from the finest,
 * millisecond, to the coarsest, year; a cron string lists its columns in that order:
 * millisecond, second, minute, hour, day of month, month, day of week, week of month,
 * week of year, day of year, year.
 * <p>
 * Months count from 0 (January) to 11 (December) and days of the week from 1 (Sunday) to 7
 * (Saturday), as in {@link java.util.Calendar}.
 */
public final class CronColumn implements Comparable, Serializable
{
    /**
     * This list must be declared above the constants. Each constructor takes the list's size as
     * its ordinal and then appends itself, so the declaration order below fixes both the ordinals
     * and the cron string order.
     */
    private static final List columns = new ArrayList();

    public static final CronColumn MILLISECOND = new CronColumn("millisecond", 0, 999);
    public static final CronColumn SECOND = new CronColumn("second", 0, 59);
    public static final CronColumn MINUTE = new CronColumn("minute", 0, 59);
    public static final CronColumn HOUR = new CronColumn("hour", 0, 23);
    public static final CronColumn DAY_OF_MONTH = new CronColumn("day of month", 1, 31);
    public static final CronColumn MONTH = new CronColumn("month", 0, 11);
    public static final CronColumn DAY_OF_WEEK = new CronColumn("day of week", 1, 7);
    public static final CronColumn WEEK_OF_MONTH = new CronColumn("week of month", 1, 6);
    public static final CronColumn WEEK_OF_YEAR = new CronColumn("week of year", 1, 53);
    public static final CronColumn DAY_OF_YEAR = new CronColumn("day of year", 1, 366);
    public static final CronColumn YEAR = new CronColumn("year", 1970, 3000);

    /**
     * Every column, from millisecond to year.
     */
    public static final List VALUES = Collections.unmodifiableList(columns);

    private final String name;
    private final int minimum;
    private final int maximum;
    private final int ordinal;

    /**
     * Returns the column after the given one, or null after year.
     */
    public static CronColumn next(CronColumn column)
    {
        // A column's ordinal equals its index in VALUES, so the next column is one position up.
        // Year has ordinal 10, so it gives 11, which is out of range, and the method returns null.
        int index = column.ordinal + 1;
        return index < VALUES.size() ? (CronColumn) VALUES.get(index) : null;
    }

    /**
     * Returns the column before the given one, or null before millisecond.
     */
    public static CronColumn previous(CronColumn column)
    {
        int index = column.ordinal - 1;
        return index >= 0 ? (CronColumn) VALUES.get(index) : null;
    }

    public String getName()
    {
        return name;
    }

    public int getMinimum()
    {
        return minimum;
    }

    public int getMaximum()
    {
        return maximum;
    }

    /**
     * Orders by ordinal, finest first, so MILLISECOND sorts before YEAR. Any argument that is not
     * a CronColumn throws ClassCastException.
     */
    public int compareTo(Object o)
    {
        return ordinal - ((CronColumn) o).ordinal;
    }

    public String toString()
    {
        return name;
    }

    /**
     * Columns are compared by identity, so a deserialized column is the shared instance.
     */
    private Object readResolve() throws ObjectStreamException
    {
        return VALUES.get(ordinal);
    }

    private CronColumn(String name, int minimum, int maximum)
    {
        this.name = name;
        this.minimum = minimum;
        this.maximum = maximum;
        // The list's size before this add becomes the ordinal: MILLISECOND gets 0, SECOND 1, and
        // so on up to YEAR with 10.
        this.ordinal = columns.size();
        columns.add(this);
    }
}
