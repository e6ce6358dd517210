package prisato.time_expression;

import flux.CronColumn;

import prisato.time_expression.cronposition.CronPosition;

import java.util.Date;

/**
 * What an element of a cron column needs to work out its values: the position it belongs to and,
 * at evaluation time, the candidate date, the business filter, the date of the last match (the
 * date the search started from) and the date that relative parts are counted from.
 * <p>
 * Built from a position alone there is no candidate ({@link #getCalendar()} is
 * <code>null</code>), and an element gives only the values it knows without a date.
 */
public class CronEvalData {

	private final CronPosition position;

	private final CalendarMap calendar;

	private final BusinessFilter businessFilter;

	private final Date lastMatchedDate;

	private Date dateForRelativeEvaluation;

	/**
	 * The day of the week on which a day-of-week range begins.
	 */
	private int startOfRange = CronColumn.DAY_OF_WEEK.getMinimum();

	public CronPosition getPosition() {
		return position;
	}

	/**
	 * The candidate, or <code>null</code> when there is none.
	 */
	public CalendarMap getCalendar() {
		return calendar;
	}

	public BusinessFilter getBusinessFilter() {
		return businessFilter;
	}

	public Date getLastMatchedDate() {
		return lastMatchedDate;
	}

	/**
	 * The date relative parts are counted from; at first the date of the last match.
	 */
	public Date getDateForRelativeEvaluation() {
		return dateForRelativeEvaluation;
	}

	public void setDateForRelativeEvaluation(Date date) {
		dateForRelativeEvaluation = date;
	}

	public int getStartOfRange() {
		return startOfRange;
	}

	public void setStartOfRange(int dayOfWeek) {
		startOfRange = dayOfWeek;
	}

	/**
	 * Data without a candidate, for the values known ahead of evaluation.
	 */
	public CronEvalData(CronPosition position) {
		// No candidate, filter or last match; the filter is still replaced below.
		this(position, null, null, null);
	}

	public CronEvalData(CronPosition position, CalendarMap calendar, BusinessFilter businessFilter,
			Date lastMatchedDate) {
		this.position = position;
		this.calendar = calendar;
		// A filter built from null stands in, so getBusinessFilter never returns null.
		this.businessFilter = businessFilter == null ? new BusinessFilter(null) : businessFilter;
		this.lastMatchedDate = lastMatchedDate;
		// Starts at the last match and may be moved later through the setter.
		this.dateForRelativeEvaluation = lastMatchedDate;
	}
}
