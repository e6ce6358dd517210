package prisato.time_expression;

import flux.CronColumn;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A lenient calendar addressed by cron column. Setting a value out of a field's range rolls into
 * the next field (February 31 becomes March 3), which is how the evaluators find dates that do
 * not exist.
 */
public class CronCalendar implements Cloneable, Serializable {

	private Calendar calendar;

	/**
	 * Maps a cron column onto its {@link Calendar} field.
	 */
	static int toField(CronColumn column) {
		if (column == CronColumn.MILLISECOND)
			return Calendar.MILLISECOND;
		if (column == CronColumn.SECOND)
			return Calendar.SECOND;
		if (column == CronColumn.MINUTE)
			return Calendar.MINUTE;
		// HOUR_OF_DAY, 0 to 23, not the 12-hour HOUR field.
		if (column == CronColumn.HOUR)
			return Calendar.HOUR_OF_DAY;
		if (column == CronColumn.DAY_OF_MONTH)
			return Calendar.DAY_OF_MONTH;
		// Calendar.MONTH is zero based: January is 0.
		if (column == CronColumn.MONTH)
			return Calendar.MONTH;
		if (column == CronColumn.DAY_OF_WEEK)
			return Calendar.DAY_OF_WEEK;
		if (column == CronColumn.WEEK_OF_MONTH)
			return Calendar.WEEK_OF_MONTH;
		if (column == CronColumn.WEEK_OF_YEAR)
			return Calendar.WEEK_OF_YEAR;
		if (column == CronColumn.DAY_OF_YEAR)
			return Calendar.DAY_OF_YEAR;
		// Year, and any column not listed above, maps to YEAR.
		return Calendar.YEAR;
	}

	public int get(CronColumn column) {
		return calendar.get(toField(column));
	}

	public void set(CronColumn column, int value) {
		calendar.set(toField(column), value);
	}

	/**
	 * Adds to a column; the day-of-week column adds days.
	 */
	public void add(CronColumn column, int amount) {
		// Adding to DAY_OF_WEEK moves the date by days and carries into the month and year.
		calendar.add(toField(column), amount);
	}

	public int getActualMaximum(CronColumn column) {
		return calendar.getActualMaximum(toField(column));
	}

	/**
	 * The day of the week on which a week starts, as a {@link Calendar} day constant.
	 */
	public int getFirstDayOfWeek() {
		return calendar.getFirstDayOfWeek();
	}

	/**
	 * The day of the week on which a week ends, the day before the first one.
	 */
	public int getLastDayOfWeek() {
		// Calendar days run from 1, Sunday, to 7, Saturday: a week starting on Sunday (1) ends on
		// (1 + 5) % 7 + 1 = 7, one starting on Monday (2) ends on 1.
		return (calendar.getFirstDayOfWeek() + 5) % 7 + 1;
	}

	public Date getTime() {
		return calendar.getTime();
	}

	public TimeZone getTimeZone() {
		return calendar.getTimeZone();
	}

	/**
	 * Returns a copy of the underlying calendar.
	 */
	public Calendar getCalendar() {
		// A copy, so callers can set fields without moving this calendar.
		return (Calendar) calendar.clone();
	}

	/**
	 * Compares this calendar with another on every column from year down to the given one, so
	 * that comparing on month tells whether two dates fall in the same month.
	 *
	 * @return -1, 0 or 1 as this calendar is before, in or after the other's period
	 */
	public int compare(CronCalendar other, CronColumn column) {
		CronColumn[] columns;
		// Day of year and week of year repeat every year, so the year is compared first.
		if (column == CronColumn.DAY_OF_YEAR) {
			columns = new CronColumn[] { CronColumn.YEAR, CronColumn.DAY_OF_YEAR };
		} else if (column == CronColumn.WEEK_OF_YEAR) {
			columns = new CronColumn[] { CronColumn.YEAR, CronColumn.WEEK_OF_YEAR };
		} else if (column == CronColumn.WEEK_OF_MONTH) {
			columns = new CronColumn[] { CronColumn.YEAR, CronColumn.MONTH, CronColumn.WEEK_OF_MONTH };
		} else {
			if (column == CronColumn.DAY_OF_WEEK) {
				// Two dates share a day of week period only when they are on the same day.
				column = CronColumn.DAY_OF_MONTH;
			}
			columns = CalendarMap.hardColumnsDownTo(column);
		}
		for (int i = 0; i < columns.length; i++) {
			int difference = get(columns[i]) - other.get(columns[i]);
			if (difference != 0) {
				// Only the sign of the difference is kept.
				return difference < 0 ? -1 : 1;
			}
		}
		return 0;
	}

	public Object clone() {
		try {
			CronCalendar clone = (CronCalendar) super.clone();
			// The calendar is mutable, so the clone gets its own copy.
			clone.calendar = (Calendar) calendar.clone();
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	public String toString() {
		return calendar.getTime().toString();
	}

	/**
	 * A calendar in the default time zone.
	 */
	public CronCalendar(Date date) {
		this(date, null);
	}

	/**
	 * A calendar in the given time zone, or the default one when it is <code>null</code>.
	 */
	public CronCalendar(Date date, TimeZone timeZone) {
		calendar = new GregorianCalendar(timeZone == null ? TimeZone.getDefault() : timeZone);
		// Set explicitly because the evaluators rely on out-of-range values rolling over.
		calendar.setLenient(true);
		// With no date the calendar keeps the current time.
		if (date != null) {
			calendar.setTime(date);
		}
	}
}
