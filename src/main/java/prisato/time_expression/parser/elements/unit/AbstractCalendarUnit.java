/*
 * Base for units whose values are plain calendar numbers in a column. It builds step sequences
 * from a start value produced by a subclass, inside evaluation bounds that the subclass also
 * supplies. Shifting adds directly to the column.
 */
package prisato.time_expression.parser.elements.unit;

import flux.EngineException;

import prisato.time_expression.CronCalendar;
import prisato.time_expression.CronEvalData;
import prisato.time_expression.IntegerPool;

import java.util.SortedSet;
import java.util.TreeSet;

public abstract class AbstractCalendarUnit extends Unit {
    
    public int getFirst(CronEvalData cronData) throws EngineException {
        return get(cronData, null, cronData.getPosition().getCronColumn().getMinimum()); 
    }
    
    public int getMaximum(CronEvalData cronData) { return cronData.getPosition().getCronColumn().getMaximum(); }
    
	/**
	 * Walks from the start up to max and down to min in steps of step. For example, start 7, step
	 * 5, min 0 and max 12 give {2, 7, 12}.
	 */
	public SortedSet getRelative(CronEvalData cronData, int step) {
        int relativeStart = findStartValue(cronData, step);
        int max = getMaximumForEvaluation(cronData);
        int min = getMinimumForEvaluation(cronData);
        TreeSet retval = new TreeSet();
        // A start of -1 means no start value, so an empty set is returned.
        if (relativeStart != -1) {
            for (int i = relativeStart; i <= max; i+= step) {
                retval.add(IntegerPool.findInteger(i));
            }
            for (int i = relativeStart; i >= min; i-=step) {
                retval.add(IntegerPool.findInteger(i));
            }
        }
        return retval;
    }
    
    public SortedSet getAsInteger(int value) {
        TreeSet set = new TreeSet();
        set.add(IntegerPool.findInteger(value));
        return set;
    }
	
	protected abstract int findStartValue(CronEvalData cronData, int step);
    protected abstract int getMaximumForEvaluation(CronEvalData cronData);
    protected abstract int getMinimumForEvaluation(CronEvalData cronData);
    
    public String toString() { return ""; }

    /**
     * Moves the position's column by shiftSize times direction in one add, e.g. shift 3 backward
     * adds -3.
     */
    public void shift(CronCalendar start, int shiftSize, CronEvalData cronData, int direction) {
        start.add(cronData.getPosition().getCronColumn(), shiftSize * direction);
    }
    
}
