/*
 * Checks candidates for a position whose values are recomputed for each candidate. init and
 * setToStart recalculate before anything else. isValid rebuilds the iterator around year
 * boundaries for week of year. When the position reports the calendar as past, the evaluator in
 * next rolls the candidate, and the calendar takes its year, month and day before the inherited
 * check runs.
 */
package prisato.time_expression;

import flux.CronColumn;
import flux.EngineException;

import prisato.time_expression.cronposition.CronPosition;

import java.util.Date;

public class SoftEvaluator extends CronEvaluator {

	void init(CalendarMap startCal, CalendarMap cal, CronDirection direction) throws EngineException {
		recalculate(cal, direction);
	}

	boolean isValid(CronCalendar calendar, CalendarMap candidate, CronDirection direction) throws EngineException {
		odometer.maximumReached(calendar, direction);

		if (position.getCronColumn() == CronColumn.WEEK_OF_YEAR) {
			// Week 1 in month 11, or week 53 in month 0, straddles a year boundary. The iterator
			// is rebuilt from day 1 of month 0 of the adjacent year, using a clone so the
			// candidate itself is untouched.
			if (calendar.get(CronColumn.WEEK_OF_YEAR) == 1 && calendar.get(CronColumn.MONTH) == 11) {
				// check for year boundary case
				CalendarMap map = (CalendarMap) candidate.clone();
				map.set(CronColumn.MONTH, 0);
				map.set(CronColumn.DAY_OF_MONTH, 1);
				map.set(CronColumn.YEAR, calendar.get(CronColumn.YEAR) + 1);
				position.newIterator(map, bizFilter, relativeDate, direction);
			} else if (calendar.get(CronColumn.WEEK_OF_YEAR) == 53 && calendar.get(CronColumn.MONTH) == 0) {
				// check for year boundary case
				CalendarMap map = (CalendarMap) candidate.clone();
				map.set(CronColumn.MONTH, 0);
				map.set(CronColumn.DAY_OF_MONTH, 1);
				map.set(CronColumn.YEAR, calendar.get(CronColumn.YEAR) - 1);
				position.newIterator(map, bizFilter, relativeDate, direction);
			}
		} else if (position.getCronColumn() == CronColumn.DAY_OF_YEAR && direction == CronDirection.BACKWARD) {
			// Going backward over day of year or week of month, the position's own check is final
			// and the roll step below is skipped.
			return position.isValid(calendar);
		} else if (position.getCronColumn() == CronColumn.WEEK_OF_MONTH && direction == CronDirection.BACKWARD) {
			return position.isValid(calendar);
		}

		if (position.isValid(calendar)) {
			return true;
		} else if (position.past(calendar)) { // roll up the calendar
			// With no next evaluator nothing is rolled, but the inherited check still runs.
			if (next != null) {
				next.roll(candidate, direction);

				calendar.set(CronColumn.YEAR, candidate.get(CronColumn.YEAR));
				calendar.set(CronColumn.MONTH, candidate.get(CronColumn.MONTH));
				calendar.set(CronColumn.DAY_OF_MONTH, candidate.get(CronColumn.DAY_OF_MONTH));
			}
			return super.isValid(calendar, candidate, direction);

		} else {
			return false;
		}
	}

	/**
	 * Set candidate to the first valid date, return false if no valid date exists
	 * 
	 * @return boolean
	 * @param candidate
	 * @param direction
	 *            whether candidate is to be set to the last possible date
	 */
	protected boolean setToStart(CalendarMap candidate, CronDirection direction) throws EngineException {
		recalculate(candidate, direction);
		return super.setToStart(candidate, direction);
	}

	void setRelativeDate(Date relativeDate) {
		this.relativeDate = relativeDate;
	}

	public SoftEvaluator(CronPosition position, BusinessFilter bizCal, CronOdometer odometer) {
		super(position, bizCal, odometer);
	}

}
