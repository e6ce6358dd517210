package prisato.time_expression;

import flux.CronColumn;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * The candidate date of a cron search, held column by column. Only the hard columns (year,
 * month, day of month, hour, minute, second, millisecond) are stored; the soft columns (day of
 * week, week of month, week of year, day of year) follow from them. A hard column that was never
 * set counts as its minimum.
 */
public class CalendarMap implements Cloneable {

	/**
	 * The hard columns from the coarsest to the finest.
	 */
	private static final CronColumn[] HARD_COLUMNS = { CronColumn.YEAR, CronColumn.MONTH,
			CronColumn.DAY_OF_MONTH, CronColumn.HOUR, CronColumn.MINUTE, CronColumn.SECOND,
			CronColumn.MILLISECOND };

	/**
	 * The soft columns, whose values depend on the day of month.
	 */
	public static final Set SOFT_SET;

	static {
		Set set = new HashSet();
		set.add(CronColumn.DAY_OF_WEEK);
		set.add(CronColumn.WEEK_OF_MONTH);
		set.add(CronColumn.WEEK_OF_YEAR);
		set.add(CronColumn.DAY_OF_YEAR);
		SOFT_SET = Collections.unmodifiableSet(set);
	}

	/**
	 * Only hard columns are ever keys; a missing key reads as the column's minimum, so an empty
	 * map is the earliest date of the minimum year.
	 */
	private Map values = new HashMap();

	private final TimeZone timeZone;

	public static boolean softColumn(CronColumn column) {
		return SOFT_SET.contains(column);
	}

	/**
	 * Returns the column whose period contains the given one: second for millisecond, ..., month
	 * for day of month, year for month. Day of week and week of month are evaluated within the
	 * month, week of year and day of year within the year. Returns <code>null</code> for year.
	 */
	public static CronColumn nextEvalColumn(CronColumn column) {
		if (column == CronColumn.DAY_OF_WEEK || column == CronColumn.WEEK_OF_MONTH)
			return CronColumn.MONTH;
		if (column == CronColumn.WEEK_OF_YEAR || column == CronColumn.DAY_OF_YEAR)
			return CronColumn.YEAR;
		// Starts at 1 because year, at index 0, has no coarser column; year and any column not
		// listed fall through to null.
		for (int i = 1; i < HARD_COLUMNS.length; i++) {
			if (HARD_COLUMNS[i] == column)
				return HARD_COLUMNS[i - 1];
		}
		return null;
	}

	/**
	 * The hard columns from year down to the given one, inclusive.
	 */
	static CronColumn[] hardColumnsDownTo(CronColumn column) {
		int i = 0;
		// Stops at the last index, so a column that is not hard yields every hard column down to
		// millisecond.
		while (i < HARD_COLUMNS.length - 1 && HARD_COLUMNS[i] != column)
			i++;
		CronColumn[] result = new CronColumn[i + 1];
		System.arraycopy(HARD_COLUMNS, 0, result, 0, i + 1);
		return result;
	}

	public int get(CronColumn column) {
		// Soft columns are never stored; they are read from a calendar built from all hard
		// columns.
		if (softColumn(column))
			return buildCalendar().get(column);
		Integer value = (Integer) values.get(column);
		return value == null ? column.getMinimum() : value.intValue();
	}

	public void set(CronColumn column, int value) {
		values.put(column, IntegerPool.findInteger(value));
	}

	public void set(CronColumn column, Integer value) {
		values.put(column, value);
	}

	public void setToMinimum(CronColumn column) {
		set(column, column.getMinimum());
	}

	/**
	 * Builds a calendar from every column.
	 */
	public CronCalendar buildCalendar() {
		return buildCalendar(CronColumn.MILLISECOND);
	}

	/**
	 * Builds a calendar from the columns from year down to the given one; the finer columns are
	 * at their minimum. A soft column builds down to the day of month.
	 */
	public CronCalendar buildCalendar(CronColumn column) {
		if (softColumn(column))
			column = CronColumn.DAY_OF_MONTH;
		CronCalendar calendar = new CronCalendar(null, timeZone);
		java.util.Calendar cal = calendar.getCalendar();
		// Clears the fields the new calendar took from the current time, so only the hard columns
		// set below decide the date.
		cal.clear();
		boolean below = false;
		for (int i = 0; i < HARD_COLUMNS.length; i++) {
			CronColumn hard = HARD_COLUMNS[i];
			// Lenient, so an out-of-range value such as day 31 in a 30-day month rolls into the
			// next month instead of failing.
			cal.set(CronCalendar.toField(hard), below ? hard.getMinimum() : get(hard));
			if (hard == column)
				below = true;
		}
		// getCalendar returned a copy, so the result is rebuilt from that copy's time.
		return new CronCalendar(cal.getTime(), timeZone);
	}

	public Date getTime() {
		return buildCalendar().getTime();
	}

	public TimeZone getTimeZone() {
		return timeZone;
	}

	public Object clone() {
		try {
			CalendarMap clone = (CalendarMap) super.clone();
			// The map must be copied or the clone's set calls would change this map; the Integer
			// values are immutable and can be shared.
			clone.values = new HashMap(values);
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	/**
	 * @param date the date whose columns fill the map, or <code>null</code> for an empty map
	 * @param timeZone the time zone of the columns, or <code>null</code> for the default one
	 */
	public CalendarMap(Date date, TimeZone timeZone) {
		this.timeZone = timeZone == null ? TimeZone.getDefault() : timeZone;
		if (date != null) {
			CronCalendar calendar = new CronCalendar(date, this.timeZone);
			// Every hard column is set, so the map reproduces the date down to the millisecond.
			for (int i = 0; i < HARD_COLUMNS.length; i++) {
				set(HARD_COLUMNS[i], calendar.get(HARD_COLUMNS[i]));
			}
		}
	}
}
