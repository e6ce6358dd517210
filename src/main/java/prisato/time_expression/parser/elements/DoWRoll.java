/*
 * Handles a day-of-week roll. The start values found relative to a date are applied as days of the
 * month to that date, which gives the candidate start dates, and increments move by whole days.
 * pickDayOfMonthInCurrentWeek chooses among such days using the week around a date, clipped to
 * that date's month by findLimit.
 */
package prisato.time_expression.parser.elements;

import flux.CronColumn;
import flux.EngineException;

import prisato.time_expression.CronCalendar;
import prisato.time_expression.CronEvalData;
import prisato.time_expression.IntegerPool;
import prisato.time_expression.parser.elements.value.AbstractParsedNumber;
import prisato.time_expression.parser.elements.value.Operand;

import java.util.Date;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public class DoWRoll extends AbstractRoll{

	protected SortedSet calculateStartDateBasedOfRelativeDate(
			CronEvalData cronData) throws EngineException {
		SortedSet potentialStartValues = calculatePotentialStartValuesBasedOnRelativeDate(cronData);
		if(potentialStartValues==null)return null;
		SortedSet set = new TreeSet();
		CronCalendar cal = new CronCalendar(cronData.getDateForRelativeEvaluation());
		for (Iterator it = potentialStartValues.iterator();it.hasNext();){
			Integer integer = (Integer) it.next();
			// Only the day of month changes; the year, month and time all come from the relative
			// evaluation date.
			cal.set(CronColumn.DAY_OF_MONTH, integer.intValue());
			set.add(cal.getTime());
		}
		return set;
	}

	protected CronColumn getCronColumnForIncrement(
			ColumnUtil.ColumnInfo info) {
		return CronColumn.DAY_OF_MONTH;
	}

	private final int pickDayOfMonthInCurrentWeek(SortedSet potentialStartValues, Date date){
		CronCalendar start = new CronCalendar(date);
		// Returns the date's own day when it is a candidate. Otherwise it returns the first
		// candidate between the week's first and last day inside the month, or -1 if there is
		// none.
		if(potentialStartValues.contains(IntegerPool.findInteger(start.get(CronColumn.DAY_OF_MONTH))))return start.get(CronColumn.DAY_OF_MONTH);
		moveToStartOfWeekInCurrentMonth(start);
		int startOfWeek = start.get(CronColumn.DAY_OF_MONTH);
		moveToEndOfWeekInCurrentMonth(start);
		int endOfWeek = start.get(CronColumn.DAY_OF_MONTH);
		for (Iterator it = potentialStartValues.iterator();it.hasNext();){
			Integer integer = (Integer) it.next();
			if(integer.intValue()>=startOfWeek && integer.intValue()<=endOfWeek)return integer.intValue();
		}
		return -1;
	}

	private final void moveToEndOfWeekInCurrentMonth(CronCalendar start) {
		findLimit(start, start.getLastDayOfWeek(),1, -1);
	}

	private final void moveToStartOfWeekInCurrentMonth(CronCalendar start) {
		findLimit(start, start.getFirstDayOfWeek(),-1, 1);
	}

	/**
	 * Steps one day at a time to the wanted weekday, then steps the other way back into the
	 * starting month. For example, Tuesday the 2nd, in a week starting Sunday the 31st of the
	 * prior month, ends on the 1st.
	 */
	private final void findLimit(CronCalendar start, int dayOfWeekLimit, int directionToMoveForDoWLimit, int directionToMoveForMonthCorrection){
		int startMonth = start.get(CronColumn.MONTH);
		while(start.get(CronColumn.DAY_OF_WEEK)!=dayOfWeekLimit)start.add(CronColumn.DAY_OF_WEEK, directionToMoveForDoWLimit);
		while(start.get(CronColumn.MONTH)!=startMonth)start.add(CronColumn.DAY_OF_WEEK, directionToMoveForMonthCorrection);
	}

	public DoWRoll(Operand start, AbstractParsedNumber shiftAmount) {
		super(start, shiftAmount);
	}

}
