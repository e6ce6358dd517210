package prisato.time_expression.parser.elements;

import prisato.time_expression.IntegerPool;
import prisato.time_expression.cronposition.CronPosition;

import java.util.Collection;

/**
 *  Does Range stuff to collections that are preset with other
 * values. So its like i'm turning off a staircase light and on another staircase
 * light ...one is expected to be on and one off ...
 */
public class RangeOperations {
	/**
	 * When start > end the range wraps through the column's maximum back to its minimum.
	 */
	public static void calculateRange(CronPosition position, Collection col, int start, int end, int step){
		if(start>end){
			fillBackwards(position, col, start, end, step);
		}else{
			fill(col, start, end, step);
		}
	}
	
	private final static void fill(Collection set, int start, int end, int step){
		int i = start;
		for (;i<=end;i+=step)	set.add(IntegerPool.findInteger(i));
	}
	
	private final static void fillBackwards(CronPosition position, Collection set, int start, int end, int step){
		int i = start;
		for(;i<=position.getCronColumn().getMaximum();i+=step){
			set.add(IntegerPool.findInteger(i));
		}
		// Carries the step across the wrap. With a maximum of 59, start 58 and step 5, the last
		// value is 58, i is 63, and overshoot is 3, so filling resumes at minimum+3.
		int overshoot = i-position.getCronColumn().getMaximum()-1;
		fill(set, position.getCronColumn().getMinimum()+overshoot,end, step);
	}
}
