/*
 * Maps day-of-week values onto days of the month being evaluated. Most methods build a calendar at
 * day 1 of the month held by the CronEvalData, walk it a day at a time, and collect days of the
 * month as pooled Integers in sorted sets. Results therefore lie in the day-of-month range that
 * the evaluation bounds report. Days the walk reaches outside that month are dropped or reported
 * as UNKNOWN.
 */
package prisato.time_expression.parser.elements.unit;

import flux.CronColumn;
import flux.EngineException;

import prisato.time_expression.CronCalendar;
import prisato.time_expression.CronEvalData;
import prisato.time_expression.IntegerPool;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

public class DoWCalendarUnit extends AbstractCalendarUnit {

	/**
	 * Moves back to the first day of the given week, then forward to the day whose day of week is
	 * calendarDate. Returns UNKNOWN when there is no calendar or when that day falls outside the
	 * relative calendar's month.
	 */
	public int get(CronEvalData cronData, CronCalendar relativeCalendar, int calendarDate) {
		if (relativeCalendar == null) return UNKNOWN;
		int originalMonth =
			relativeCalendar.get(CronColumn.MONTH);
		// Cloned so the caller's calendar is not moved.
		CronCalendar cal = (CronCalendar)relativeCalendar.clone();
		while (cal.get(CronColumn.DAY_OF_WEEK) != cal.getFirstDayOfWeek())
			cal.add(CronColumn.DAY_OF_WEEK, -1);
		while (cal.get(CronColumn.DAY_OF_WEEK) != calendarDate)
		cal.add(CronColumn.DAY_OF_WEEK, 1);
		if (originalMonth != cal.get(CronColumn.MONTH)) return UNKNOWN;
		return cal.get(CronColumn.DAY_OF_MONTH);
	}
	/**
	 * Starts at the start-of-range weekday on or before day 1 and walks to the end of the month.
	 * Each start-of-range day is kept and resets the count, then every stepSize-th day after it is
	 * kept. With step 2 and a Monday start this gives Mon, Wed, Fri, Sun, then the next Mon. Days
	 * before the month still advance the count, but only days inside the month that are also in
	 * input are returned.
	 */
	public SortedSet getAsStep(CronEvalData cronData, int stepSize, Collection input) {
		cronData.getPosition().verifyStep(stepSize);
		CronCalendar cal = makeCalendar(cronData);
		CronCalendar original = makeCalendar(cronData);
		SortedSet retval = new TreeSet();
		int count = 0;
		retreatTo(cal, cronData.getStartOfRange());
		while (cal.compare(original,CronColumn.MONTH) <= 0) {
			if (cal.get(CronColumn.DAY_OF_WEEK)==cronData.getStartOfRange()) {
				addToFilteredSet(original,cal, input,retval);
				count = 0;
				cal.add(CronColumn.DAY_OF_MONTH,1);
			}
			if (++count == stepSize) {
				count = 0;
				addToFilteredSet(original,cal, input,retval);
			}
			cal.add(CronColumn.DAY_OF_MONTH,1);
		}
		return retval;
	}
	public SortedSet getRoll(CronEvalData cronData, int step)
		throws EngineException {
		CronCalendar cal = new CronCalendar(cronData.getDateForRelativeEvaluation());
		shift(cal,step,cronData, 1);
		CronCalendar constant = cronData.getCalendar().buildCalendar(CronColumn.MONTH);
		
		// A compare result of 0 gives the shifted day of the month, -1 throws, and any other
		// result gives null.
		int compare = cal.compare(constant,CronColumn.MONTH);
		if (compare == 0) {
			SortedSet set = new TreeSet();
			set.add(IntegerPool.findInteger(cal.get(CronColumn.DAY_OF_MONTH)));
			return set;
		} else if (compare == -1)
			throw new RollLessThanCurrentCandidate();
		else
			return null;
	}
	public int getDayOfWeek(CronEvalData cronData, CronCalendar cal, int dayOfWeek) {
		return dayOfWeek;
	}
	static public CronCalendar makeCalendar(CronEvalData cronData) {
		CronCalendar cal =
			cronData.getCalendar().buildCalendar(CronColumn.MONTH);
		cal.set(CronColumn.DAY_OF_MONTH,1);
		return cal;
	}
	/**
	 * Collects every day of the month whose weekday is the calendar's last day of week, or returns
	 * null when there is no calendar.
	 */
	public SortedSet getLastAllowed(CronEvalData cronData) {
		if (cronData.getCalendar() == null) return null;
		CronCalendar cal = makeCalendar(cronData);
		int lastDoW = cal.getLastDayOfWeek();
		int originalMonth = cal.get(CronColumn.MONTH);
		
		SortedSet retvalue = new TreeSet();
		while (originalMonth == cal.get(CronColumn.MONTH)) {
			if (cal.get(CronColumn.DAY_OF_WEEK) == lastDoW)
				retvalue.add(IntegerPool.findInteger(cal.get(CronColumn.DAY_OF_MONTH)));
			cal.add(CronColumn.DAY_OF_MONTH, 1);
		}
		return retvalue;
	}
	protected int getMaximumForEvaluation(CronEvalData cronData) {
		return CronColumn.DAY_OF_MONTH.getMaximum();
	}
	protected int getMinimumForEvaluation(CronEvalData cronData) {
		return CronColumn.DAY_OF_MONTH.getMinimum();
	}
	protected int findStartValue(CronEvalData cronData, int step) {
		CronCalendar cal = new CronCalendar(cronData.getDateForRelativeEvaluation());
		CronCalendar constant = cronData.getCalendar().buildCalendar(CronColumn.MONTH);
		
		int relativeStart;
		// A relative date before the month steps forward, one after it steps back, and one inside
		// the month gives its own day.
		if (cal.compare(constant,CronColumn.MONTH) < 0) 
			relativeStart =
				findRelativeStart(cal,step,constant);
		else if (cal.compare(constant,CronColumn.MONTH) > 0) 
			relativeStart =
				findRelativeStart(cal,step *-1,constant);
		else 
			relativeStart =
				cal.get(CronColumn.DAY_OF_MONTH);
		return relativeStart;
	}
	private final int findRelativeStart(CronCalendar cal, int step, CronCalendar constant) {
		cal.add(CronColumn.DAY_OF_MONTH, step);
		int relativeStart;
		// Gives -1 only when the shifted date lands after the evaluated month.
		if (cal.compare(constant,CronColumn.MONTH) > 0) 
			relativeStart = -1;
		else 
			relativeStart =
				cal.get(CronColumn.DAY_OF_MONTH);
		return relativeStart;
	}
	static void addToFilteredSet(CronCalendar original, CronCalendar cal, Collection input, SortedSet retval) {
		if (original.get(CronColumn.MONTH) != cal.get(CronColumn.MONTH)) return;
		Integer candidate = IntegerPool.findInteger(cal.get(CronColumn.DAY_OF_MONTH));
		if (input.contains(candidate))
			retval.add(candidate);
	}

	public static void retreatToFirstDayOfWeek(CronCalendar cal) { 
		retreatTo(cal, cal.getFirstDayOfWeek());
	}
	/**
	 * day must be a weekday value the calendar can report, or this loop never ends.
	 */
	public static void retreatTo(CronCalendar cal, int day) { 
		while (cal.get(CronColumn.DAY_OF_WEEK) != day)
			cal.add(CronColumn.DAY_OF_WEEK, -1);
	}
}
