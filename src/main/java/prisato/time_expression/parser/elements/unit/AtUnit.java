/*
 * Unit for a single day of the week, used to find the nth such weekday within the range of the
 * next-larger column. Each lookup builds a calendar for that range and walks it one increment at a
 * time, comparing DAY_OF_WEEK with the stored weekday. It also gives the last such weekday, every
 * nth match in a list of values, and shifts by whole weeks.
 */
package prisato.time_expression.parser.elements.unit;

import flux.CronColumn;
import flux.EngineException;

import prisato.time_expression.AbstractTimeExpression;
import prisato.time_expression.CronCalendar;
import prisato.time_expression.CronEvalData;
import prisato.time_expression.IntegerPool;
import prisato.time_expression.parser.elements.ColumnUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

class AtUnit extends Unit {

    /**
     * Day-of-week constant derived from dowString in the constructor.
     */
    private final int dow;
    private final String dowString;
    
    
    /**
     * Counts matching weekdays from the start of the range and returns the current column's value
     * at the calendarDate-th match. For example, calendarDate 2 returns the position of the second
     * such weekday.
     */
    public int get(CronEvalData cronData, CronCalendar relativeCalendar, int calendarDate) throws EngineException {
        if (cronData.getCalendar() == null) return UNKNOWN;
        
        ColumnUtil.ColumnInfo info = new ColumnUtil.ColumnInfo(cronData);
        CronCalendar working = cronData.getCalendar().buildCalendar(info.getNextColumn());
        // The untouched copy marks the range so a rollover of the next column can be detected.
        CronCalendar constant = (CronCalendar)working.clone();
          
        // Starts the count at the first increment of the range.
        working.set(cronData.getPosition().getIncrementColumn(), 1);
        
        int runningCount = 0;
        do {
            if (working.get(CronColumn.DAY_OF_WEEK) == dow) { runningCount++; }
            if (runningCount == calendarDate) {
                return working.get(info.getCurrentColumn());
            }
            working.add(cronData.getPosition().getIncrementColumn(), 1);
            // Leaving the range before the count is reached gives UNKNOWN.
            if (ColumnUtil.nextColumnRolledOver(working, constant, info)) { 
                break; 
            }
        }
        while(true);
        return UNKNOWN;
    }
	
	public int getFirst(CronEvalData cronData) throws EngineException {
        return get(cronData, null, cronData.getPosition().getCronColumn().getMinimum()); 
    }

	/**
	 * Sets the current column to its actual maximum, then steps back to the stored weekday. The
	 * result is a one-element set holding the last such weekday.
	 */
	public SortedSet getLastAllowed(CronEvalData cronData) throws EngineException {
        if (cronData.getCalendar() == null) return null;
        SortedSet set = new TreeSet();
        ColumnUtil.ColumnInfo info = new ColumnUtil.ColumnInfo(cronData);
        CronCalendar working = cronData.getCalendar().buildCalendar(info.getNextColumn());
        working.set(info.getCurrentColumn(), working.getActualMaximum(info.getCurrentColumn()));
        while(working.get(CronColumn.DAY_OF_WEEK) != dow) {
            working.add(cronData.getPosition().getIncrementColumn(), -1);
        }
        set.add(IntegerPool.findInteger(working.get(info.getCurrentColumn())));
        return set;
    }
    public int getMaximum(CronEvalData cronData) throws EngineException { return cronData.getPosition().getCronColumn().getMaximum(); }
    /**
     * Keeps the first input value on the stored weekday, then every stepSize-th matching value
     * after it. For days 1 to 31 with matches on 3, 10, 17, 24 and 31 and step 2, the result is
     * {3, 17, 31}.
     */
    public SortedSet getAsStep(CronEvalData cronData, int stepSize, Collection input) throws EngineException {
        if (cronData.getCalendar() == null) return null;
        ColumnUtil.ColumnInfo info = new ColumnUtil.ColumnInfo(cronData);
        CronCalendar working = cronData.getCalendar().buildCalendar(info.getNextColumn());
        SortedSet retval = new TreeSet();
        int count = 0;
        boolean first = true;
        for (Iterator it = input.iterator(); it.hasNext(); ) {
            Integer integer = (Integer)it.next();
            working.set(info.getCurrentColumn(), integer.intValue());
            if (working.get(CronColumn.DAY_OF_WEEK) == dow) {
                count++;
                if (first) { 
                    retval.add(integer);
                    first = false;
                    count = 0;
                }
            }
            if (count == stepSize) {
                count = 0;
                retval.add(integer);
            }
        }
        return retval;
    }
	public SortedSet getRelative(CronEvalData cronData, int step) throws EngineException { return null; }
	/**
	 * Moves to the nearest matching weekday in the shift direction, which may be the start itself,
	 * then adds seven increments for each step after the first.
	 */
	public void shift(CronCalendar start, int shiftSize, CronEvalData cronData, int direction) throws EngineException {
	    while (start.get(CronColumn.DAY_OF_WEEK) != dow) { start.add(cronData.getPosition().getIncrementColumn(), direction); }
	    for (int i = 1; i < shiftSize; i++) {
	        start.add(cronData.getPosition().getIncrementColumn(), direction*7);
	    }
	}
	public SortedSet getAsInteger(int value) { return null; }
	
	public String toString() { return dowString; }
	
	/**
	 * The unit text is lowercased and trimmed before the weekday is looked up, so the stored
	 * string and the lookup use the same form.
	 */
	public AtUnit(String unit) {
	    this.dowString = unit.toLowerCase().trim();
		this.dow = AbstractTimeExpression.dayOfWeekUnitToInt(dowString);
	}
    
}
