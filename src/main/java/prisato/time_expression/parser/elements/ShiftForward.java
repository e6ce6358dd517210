/*
 * Finds the starting point for a forward shift by stepping a working calendar until the current
 * column equals the target. The search fails once the next-larger column rolls over relative to
 * the constant calendar. Shifting stays allowed while no such rollover has happened.
 */
package prisato.time_expression.parser.elements;

import flux.CronColumn;
import flux.EngineException;

import prisato.time_expression.CronCalendar;
import prisato.time_expression.CronEvalData;
import prisato.time_expression.parser.elements.value.AbstractParsedNumber;
import prisato.time_expression.parser.elements.value.Operand;

public class ShiftForward extends AbstractNormalShift {
	
	protected boolean allowed(CronCalendar workingCal, CronCalendar constant, ColumnUtil.ColumnInfo info) { 
		return !ColumnUtil.nextColumnRolledOver(workingCal, constant, info); 
	}
	
    protected void findStartPointForShift(int integer, CronCalendar constant, CronCalendar workingCal, ColumnUtil.ColumnInfo info, CronEvalData cronData) throws EngineException {
        int dir = 1;
        // WEEK_OF_YEAR always steps forward; other columns step backward when the target is below
        // the current value, e.g. target 3 from 10.
        if (CronColumn.WEEK_OF_YEAR != info.getCurrentColumn() && integer < workingCal.get(info.getCurrentColumn())) {
            dir = -1;
        }
        // For WEEK_OF_YEAR the calendar first advances day by day until it reports week 1,
        // whatever the month.
        if (CronColumn.WEEK_OF_YEAR == info.getCurrentColumn()) {
            while(workingCal.get(CronColumn.WEEK_OF_YEAR) != 1) {
                workingCal.add(CronColumn.DAY_OF_YEAR, 1);
            }
        }
        while (workingCal.get(info.getCurrentColumn()) != integer) {
            if (ColumnUtil.nextColumnRolledOver(workingCal, constant, info)) { break; }
            workingCal.add(cronData.getPosition().getIncrementColumn(), dir);
        }
        if (ColumnUtil.nextColumnRolledOver(workingCal, constant, info)) {
            throw new EngineException("");
        }
    }
	
	public ShiftForward(Operand start, AbstractParsedNumber shift) { super(start, shift, 1); }
	
}
