package prisato.time_expression.parser.elements;

import flux.EngineException;

import prisato.time_expression.CronCalendar;
import prisato.time_expression.CronEvalData;
import prisato.time_expression.IntegerPool;
import prisato.time_expression.parser.elements.value.AbstractParsedNumber;
import prisato.time_expression.parser.elements.value.Operand;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * <p>
 * This class represents a shift that shifts each start value
 * within the context of the next evaluation column and keeps
 * the shifted values of the current column that are allowed.</p>
 *  
 */
public abstract class AbstractNormalShift 
	extends AbstractShift {

	public SortedSet calculateEvalTimeValues(CronEvalData cronData) throws EngineException {
		// Without a calendar nothing can be shifted, so null defers this element to evaluation
		// time.
		if(cronData.getCalendar() == null)
		    /*
		     * No point in continuing.  This will be a soft column, at the very least.
		     */
			return null;
		
		SortedSet startSet = start.calculateEvalTimeValues(cronData);
		
		if(startSet == null)
			return null;
		
		ColumnUtil.ColumnInfo info = new ColumnUtil.ColumnInfo(cronData);
		CronCalendar workingCal = ColumnUtil.makeCalendarForEvaluation(info, cronData);
		// A snapshot is taken before shifting. The subclass compares against it to detect a roll
		// into the next column.
		CronCalendar constant = (CronCalendar )workingCal.clone();
		SortedSet shiftedValues = new TreeSet();
		
		for(Iterator it = startSet.iterator();it.hasNext();) {
			int integer = ((Integer )it.next()).intValue();
	
			try {
				findStartPointForShift(integer, constant, workingCal, info, cronData);
			}
			catch(EngineException ee) {
				// A start value with no valid start point in this context is skipped; it does not
				// fail the element.
				continue;
			}

			shift.shift( workingCal, cronData, getShiftDirection() );
			
			if(allowed(workingCal, constant, info))
			    shiftedValues.add(IntegerPool.findInteger(workingCal.get(cronData.getPosition().getCronColumn())));
		}

		// An empty result is reported as null, the same as "not resolvable yet".
		if(shiftedValues.isEmpty())
			return null;
		
		return shiftedValues;
	}
	
	protected abstract boolean allowed(CronCalendar workingCal, CronCalendar constant, ColumnUtil.ColumnInfo info);
	protected abstract void findStartPointForShift(int value, CronCalendar constant, CronCalendar workingCal,
			ColumnUtil.ColumnInfo info, CronEvalData cronData) 
			throws EngineException;
	
	public AbstractNormalShift(Operand start, AbstractParsedNumber shift, int direction) {
		super(start, shift, direction);
	}
	
}
