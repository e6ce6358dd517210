/*
 * Base for units that count only values accepted by a BusinessStrategy against the evaluation's
 * BusinessFilter. Shifting walks the calendar one increment at a time and counts each new column
 * value the strategy accepts. It stops when the shift is used up or the value leaves the column's
 * range.
 */
package prisato.time_expression.parser.elements.unit;

import flux.CronColumn;
import flux.EngineException;

import prisato.time_expression.BusinessFilter;
import prisato.time_expression.CronCalendar;
import prisato.time_expression.CronEvalData;
import prisato.time_expression.parser.elements.ColumnUtil;

import java.util.SortedSet;
import java.util.TreeSet;

public abstract class AbstractBusinessUnit extends Unit {
    
    protected final BusinessStrategy businessStrategy;
    
	public int get(CronEvalData cronData, CronCalendar relativeCalendar, int calendarDate) throws EngineException {
		// Without a calendar the position cannot be resolved, so UNKNOWN is returned.
		if (cronData.getCalendar() == null) return UNKNOWN;
		return calculateBusinessDay(cronData, relativeCalendar, calendarDate);
	} 
	
	public int getFirst(CronEvalData cronData) throws EngineException { return get(cronData, null, 1); }
    protected abstract int calculateBusinessDay(CronEvalData cronData, CronCalendar relativeCalendar, int calendarDate) throws EngineException;
	
	public boolean isAllowed(CronCalendar cal, BusinessFilter biz, CronColumn cronColumn) throws EngineException { return businessStrategy.allowed(cal, biz, cronColumn); }
	public BusinessStrategy getBusinessStrategy() { return businessStrategy; }
	
	public int getMaximum(CronEvalData cronData) throws EngineException {
        // The smallest of the last allowed values is the maximum; no set gives -1.
        SortedSet set = getLastAllowed(cronData);
        if (set == null) { return -1; }
        return (Integer)set.first();
    }
	
	public void shift(CronCalendar start, int shiftSize, CronEvalData cronData, int direction) throws EngineException {
	    ColumnUtil.ColumnInfo info = new ColumnUtil.ColumnInfo(cronData);
	    int shift = shiftSize;
	    // An allowed start counts as the first step, so a shift of 3 from an allowed value needs
	    // only two more.
	    if (isAllowed(start, cronData.getBusinessFilter(), cronData.getPosition().getCronColumn())) {
	        shift--;
	    }
        int oldValue = start.get(cronData.getPosition().getCronColumn());
        while(shift > 0) {
            start.add(cronData.getPosition().getIncrementColumn(), direction);
            // Leaves the loop once the column value falls outside the column's fixed minimum or
            // maximum.
            if (!inRange(start, info)) {
                break;
            }
            // A step counts only when the column value differs from the last counted one and is
            // allowed, so several increments inside one value count once.
            if (transitionOccured(oldValue, start, info, (direction > 0)) && isAllowed(start, cronData.getBusinessFilter(), cronData.getPosition().getCronColumn())) {
                oldValue = start.get(cronData.getPosition().getCronColumn());
                shift--;
            }
        }
    }
	
	private final boolean inRange(CronCalendar working, ColumnUtil.ColumnInfo info) {
	    if (working.get(info.getCurrentColumn()) < info.getCurrentColumn().getMinimum()) return false;
	    if (working.get(info.getCurrentColumn()) > info.getCurrentColumn().getMaximum()) return false;
        return true;
	}
	
	private final boolean transitionOccured(int oldValue, CronCalendar workingCalendar, ColumnUtil.ColumnInfo info, boolean forward) {
	    boolean changed = (oldValue != workingCalendar.get(info.getCurrentColumn()));
	    // For WEEK_OF_MONTH a week counts only on reaching its first day going forward or its last
	    // day going backward.
	    if (info.getCurrentColumn() == CronColumn.WEEK_OF_MONTH) {
	        if (forward) {
	            changed = changed && workingCalendar.get(CronColumn.DAY_OF_WEEK) == workingCalendar.getFirstDayOfWeek();
	        }
	        else {
	            changed = changed && workingCalendar.get(CronColumn.DAY_OF_WEEK) == workingCalendar.getLastDayOfWeek();
	        }
	    }
	    return changed;
	}
	
	/**
	 * Business units give no fixed integer values, so the set is always empty.
	 */
	public SortedSet getAsInteger(int value) {
	    return new TreeSet();
	 }
    public String toString() { return businessStrategy.toString(); }
    /**
     * Advances one day at a time until the day of week equals start.
     */
    protected void advanceToStartOfRange(CronCalendar cal, int start) {
        while (cal.get(CronColumn.DAY_OF_WEEK) != start) { cal.add(CronColumn.DAY_OF_WEEK, 1); }
    }
	
	public AbstractBusinessUnit(BusinessStrategy businessStrategy) { this.businessStrategy = businessStrategy; }
	
}
