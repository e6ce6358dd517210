package prisato.time_expression.parser.elements;

import flux.CronColumn;

import prisato.time_expression.CalendarMap;
import prisato.time_expression.CronCalendar;
import prisato.time_expression.CronEvalData;

import java.util.Calendar;

public class ColumnUtil {
	
	/**
	 * This holds the current column and the column whose period contains it, which is the context
	 * used for rollover checks.
	 */
	public static class ColumnInfo {
		
		private final CronColumn currentColumn;
		private final CronColumn next;
		
		/**
		 * 
		 * @return Never <code>null</code>
		 */
		public CronColumn getCurrentColumn() {
			return currentColumn;
		}
		
		/**
		 * 
		 * @return <code>null</code> if the next column is year and the current column is year.
		 */
		public CronColumn getNextColumn() {
			return next;
		}
		
		public ColumnInfo(CronEvalData data) {
			currentColumn = data.getPosition().getCronColumn();
			next = CalendarMap.nextEvalColumn(data.getPosition().getCronColumn());
		}
	}
	
	public static CronCalendar makeCalendarForEvaluation(ColumnInfo info, CronEvalData cronData) {
		CronCalendar workingCalendar;
		
		// With no enclosing column, the calendar is built from year down.
		if(info.getNextColumn() == null)
			/*
			 * SpecialCase: any context, just worry about the current one.  The time
			 * doesn't really matter here, we just want to know about the what is happening
			 * in the day.
			 */
			workingCalendar = cronData.getCalendar().buildCalendar(CronColumn.YEAR);
		else
			/*
			 * A normal case, will postpone the possible comparison until the next
			 * column:
			 * 
			 * Okay, we'll need to use the remaining portion of the cal.  For example,
			 * if we are evaluating the DOM, and the DOM is filled in the context
			 * of another column, Month, for example.  The shift might result in 
			 * a change to Feb, for example from March 30.
			 */
			workingCalendar = cronData.getCalendar().buildCalendar(info.getNextColumn());
		
		return workingCalendar;
	}
	
	public static boolean nextColumnRolledOver(CronCalendar workingCalendar,
			CronCalendar constant, ColumnInfo info) {
		boolean retval;
		
		if(info.getNextColumn() == null)
			/*
			 * We have been cycling around in the Year
			 * column.  A roll in this context will be 
			 * if it is greater than the maximum, game 
			 * over.  We just need to test the year.
			 */
			retval = workingCalendar.get(CronColumn.YEAR) > CronColumn.YEAR.getMaximum();
		else if(info.getCurrentColumn() == CronColumn.WEEK_OF_YEAR) {
			if(isFirstWeekOfNextYear(workingCalendar)) {
				if(isFirstWeekOfNextYear(constant))
					retval = workingCalendar.get(CronColumn.YEAR) > constant.get(CronColumn.YEAR);
				else
					retval = workingCalendar.get(CronColumn.YEAR) >= constant.get(CronColumn.YEAR);
			}
			else {
				retval = workingCalendar.compare(constant, info.getNextColumn()) > 0;
			}
		}
		else
			/*
			 * Otherwise we are still cycling around within a context.
			 * Compare the current to the constant, they must advance
			 * together, or the constant passes the current just like
			 * the minute hand on an analogue clock.
			 */
			retval = workingCalendar.compare(constant, info.getNextColumn()) > 0;
		
		return retval;
	}
	
	public static boolean nextColumnSame(CronCalendar workingCalendar, CronCalendar constant, ColumnInfo info) {
		if(info.getNextColumn() == null) 
			return workingCalendar.get(CronColumn.YEAR) <= CronColumn.YEAR.getMaximum();
		
		if(constant.compare(workingCalendar, info.getNextColumn()) == 0)
			return true;
			
		return false;
	}
	
	private final static boolean isFirstWeekOfNextYear(CronCalendar workingCalendar) {
		return workingCalendar.get(CronColumn.MONTH) == Calendar.DECEMBER && workingCalendar.get(CronColumn.WEEK_OF_YEAR) == 1;
	}
}
