package prisato.time_expression.parser.elements;

import flux.EngineException;

import prisato.time_expression.CronEvalData;
import prisato.time_expression.cronposition.CronPosition;
import prisato.time_expression.parser.elements.value.Operand;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Many things that are a DateRangeElementy can have a Range. Ranges are usually
 * declared with MIN-MAX However, 'Range start date' - 'Range end date' aka
 * like Nov 1 to Nov 20 (that have the words at the end) will also be treated
 * as KnownRanges.
 *
 */
class KnownRange extends AbstractKnownRange{
	/**
	 * Calculate the eval times?
	 */
	public SortedSet calculateEvalTimeValues(CronEvalData cronData) throws EngineException {
		// Each endpoint takes the first value its operand yields. -1 means the operand produced
		// nothing.
		int start = getStart(cronData);
		int end = getEnd(cronData);
		// If either endpoint is missing, the whole range evaluates to null.
		if(start!=-1 && end!=-1){
			List set = new ArrayList();
			RangeOperations.calculateRange(cronData.getPosition(), set, start, end, 1);
			if(step!=null)return step.getAsStep(cronData, set);
			return new TreeSet(set);
		}
		return null;
	}

	/**
	 * What is the thing we want to print when we have very little info?? I think thats
	 * what toInteger is and for this implementation, I think we'll call 
	 * "calculateEvalTimeValues" passing in minimal information. If we fail then just return nothing.
	 * I wonder if we were to want an empty set later, will we need to disitinquish between null and empty set ???
	 * Something to think about.
	 */
	public SortedSet toInteger(CronPosition position){
		// Evaluates with position-only data. A failure gives an empty set, while a missing
		// endpoint still gives null.
		try {
			return calculateEvalTimeValues(new CronEvalData(position));
		} catch (EngineException e) {
		}
		return new TreeSet();
	}
	

	private final int getEnd(CronEvalData cronData) throws EngineException{
		return toInt(end, cronData);
	}
	
	private final int getStart(CronEvalData cronData) throws EngineException{
		return toInt(start, cronData);
	}
	
	private final int toInt(Operand single, CronEvalData cronData) throws EngineException{
		SortedSet set = single.calculateEvalTimeValues(cronData);
		if(set==null)return -1;
		return ((Integer)set.iterator().next()).intValue();
	}

	KnownRange(Operand start, Operand end) {
		super(start, end);
	}

}
