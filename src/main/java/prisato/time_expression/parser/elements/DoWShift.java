/*
 * Shifts a day-of-week operand by an amount and reports the resulting days of the month.
 * calculateEvalTimeValues visits each week of the span that ColumnUtil prepares. In each week it
 * places the start operand's weekday, applies the shift, and keeps the day only if it stayed in
 * that week and the next column is unchanged; otherwise it moves back into the week.
 * getDayInCurrentWeek, which DoWKnownRange uses for a shifted start, maps those days back to a
 * weekday.
 */
package prisato.time_expression.parser.elements;

import flux.CronColumn;
import flux.EngineException;

import prisato.time_expression.CronCalendar;
import prisato.time_expression.CronEvalData;
import prisato.time_expression.IntegerPool;
import prisato.time_expression.parser.elements.value.AbstractParsedNumber;
import prisato.time_expression.parser.elements.value.DayOfWeekOperation;
import prisato.time_expression.parser.elements.value.Operand;

import java.util.Calendar;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Knows how to deal with 'day of week' specific jargon such as SUN, MON, TUE ...
 */
public class DoWShift extends AbstractShift implements DayOfWeekOperation{

	/**
	 * Returns the weekday of the first computed day that falls in cal's week of the month, or -1
	 * if none does. cal is moved, so callers pass a clone.
	 */
	public int getDayInCurrentWeek(CronEvalData cronData, CronCalendar cal) throws EngineException{
		SortedSet set = calculateEvalTimeValues(cronData);
		if(set!=null){
			int originalWeekOfMonth = cal.get(CronColumn.WEEK_OF_MONTH);
			for (Iterator it = set.iterator();it.hasNext();){
				Integer integer = (Integer) it.next();
					cal.set(CronColumn.DAY_OF_MONTH, integer.intValue());
					Calendar calendar = cal.getCalendar();
					if(calendar.get(Calendar.WEEK_OF_MONTH)==originalWeekOfMonth)	return calendar.get(Calendar.DAY_OF_WEEK);
			}
		}
		return -1;
	}
	
	public SortedSet calculateEvalTimeValues(CronEvalData cronData) throws EngineException{
		if(cronData.getCalendar()==null)return null;
		ColumnUtil.ColumnInfo info = new ColumnUtil.ColumnInfo(cronData);
		CronCalendar workingCal = ColumnUtil.makeCalendarForEvaluation(info, cronData);
		CronCalendar constant = (CronCalendar) workingCal.clone();
		
		SortedSet retval = new TreeSet();
		// advanceToStartOfNextWeek always moves at least one day forward, which lets this loop
		// reach the next column's rollover.
		while(!ColumnUtil.nextColumnRolledOver(workingCal, constant, info)){
			findDayInWeek(workingCal, cronData);
			int weekOfYear = workingCal.get(CronColumn.WEEK_OF_YEAR);
			shiftDay(workingCal, cronData);
			if(weekOfYear == workingCal.get(CronColumn.WEEK_OF_YEAR)){
				if(ColumnUtil.nextColumnSame(workingCal, constant, info)){
					retval.add(IntegerPool.findInteger(workingCal.get(CronColumn.DAY_OF_MONTH)));
				}
			}else{
				resetToCurrentWeek(weekOfYear, workingCal);
			}
			advanceToStartOfNextWeek(workingCal);
		}
		// An empty result becomes null, the same value returned when there is no calendar.
		return retval.isEmpty()?null:retval;
	}
	
	private final void resetToCurrentWeek(int weekOfYear, CronCalendar workingCal) {
		// Normally walks back day by day to the recorded week. When the recorded week is 1 and the
		// calendar shows month value 11 or week 52 or 53, the shift crossed a year end, so it
		// walks forward instead.
		if(weekOfYear<=workingCal.get(CronColumn.WEEK_OF_YEAR) && !(weekOfYear==1 && workingCal.get(CronColumn.MONTH)==11) && !(weekOfYear==1 && (workingCal.get(CronColumn.WEEK_OF_YEAR)==53 || workingCal.get(CronColumn.WEEK_OF_YEAR)==52))){
			while(weekOfYear<workingCal.get(CronColumn.WEEK_OF_YEAR))workingCal.add(CronColumn.DAY_OF_MONTH, -1);
		}else{
			while(weekOfYear!=workingCal.get(CronColumn.WEEK_OF_YEAR))workingCal.add(CronColumn.DAY_OF_MONTH, 1);
		}
	}

	private final void advanceToStartOfNextWeek(CronCalendar workingCal) {
		workingCal.add(CronColumn.DAY_OF_WEEK, 1);
		// set the workingCal to the first day of the week
		while(workingCal.get(CronColumn.DAY_OF_WEEK) != workingCal.getFirstDayOfWeek())workingCal.add(CronColumn.DAY_OF_WEEK, 1);
	}
	
	private final void shiftDay(CronCalendar workingCal, CronEvalData cronData) throws EngineException{
		shift.shift(workingCal, cronData, getShiftDirection());
	}

	private final void findDayInWeek(CronCalendar workingCal, CronEvalData cronData) throws EngineException{
		int temp = ((DayOfWeekOperation)start).getDayInCurrentWeek(cronData, (CronCalendar) workingCal.clone()) ;
		workingCal.set(CronColumn.DAY_OF_WEEK, temp);
	}

	public DoWShift(Operand start, AbstractParsedNumber shift, int direction) {
		super(start, shift, direction);
	}

}
