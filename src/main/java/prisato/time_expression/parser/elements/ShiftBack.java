/*
 * Finds the starting point for a backward shift by stepping a working calendar one increment at a
 * time until the current column holds the target value. A second, constant calendar fixes the
 * range: the search fails once the next-larger column rolls over relative to it. Shifting stays
 * allowed only while that next column still matches the constant.
 */
package prisato.time_expression.parser.elements;

import flux.CronColumn;
import flux.EngineException;

import prisato.time_expression.CronCalendar;
import prisato.time_expression.CronEvalData;
import prisato.time_expression.parser.elements.value.AbstractParsedNumber;
import prisato.time_expression.parser.elements.value.Operand;

public class ShiftBack extends AbstractNormalShift {
    
	protected boolean allowed(CronCalendar workingCal, CronCalendar constant, ColumnUtil.ColumnInfo info) { return ColumnUtil.nextColumnSame(workingCal, constant, info); }
    protected void findStartPointForShift(int integer, CronCalendar constant, CronCalendar workingCal, ColumnUtil.ColumnInfo info, CronEvalData cronData) throws EngineException {
        int dir = 1;
        // Steps backward only when the position column is YEAR and the target lies below the
        // current value, e.g. current 2020 and target 2018 give dir -1; every other case steps
        // forward.
        if (cronData.getPosition().getCronColumn() == CronColumn.YEAR && integer < workingCal.get(info.getCurrentColumn())) {
            dir = -1;
        }
        // In January, move forward until the calendar reports the first week of the year
        if (info.getCurrentColumn() == CronColumn.WEEK_OF_YEAR && workingCal.get(CronColumn.MONTH) == 0) {
           while(workingCal.get(CronColumn.WEEK_OF_YEAR) != 1) { workingCal.add(CronColumn.DAY_OF_MONTH, 1); }
        }
        while (workingCal.get(info.getCurrentColumn()) != integer) {
            if (ColumnUtil.nextColumnRolledOver(workingCal, constant, info)) { break; }
            workingCal.add(cronData.getPosition().getIncrementColumn(), dir);
        }
        // The search loop breaks on rollover without reaching the target, so a rollover here means
        // no match inside the range.
        if (ColumnUtil.nextColumnRolledOver(workingCal, constant, info)) {
            throw new EngineException("");
        }
        // For week columns the result is moved onto the last day of that week.
        if (info.getCurrentColumn() == CronColumn.WEEK_OF_MONTH || info.getCurrentColumn() == CronColumn.WEEK_OF_YEAR) {
            while (workingCal.get(CronColumn.DAY_OF_WEEK) != workingCal.getLastDayOfWeek()) {
                workingCal.add(CronColumn.DAY_OF_WEEK, 1);
            }
        }
    }
	
	public ShiftBack(Operand start, AbstractParsedNumber shift) { super(start, shift, -1); }
	
}
