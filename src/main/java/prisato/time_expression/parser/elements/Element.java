package prisato.time_expression.parser.elements;

import flux.EngineException;

import prisato.time_expression.CronEvalData;
import prisato.time_expression.cronposition.CronPosition;
import prisato.time_expression.parser.elements.unit.BusinessStrategy;

import java.io.Serializable;
import java.util.SortedSet;

public interface Element extends Serializable{
	/**
	 * Calculates all the values for this so guess for the user so the results
	 * can be easily displayed
	 */	
	public SortedSet calculateEvalTimeValues(CronEvalData cronData) throws EngineException;

	/**
	 * This is an 'evaulate at your current position' call. 
	 * The value of the element of the position of the column in which
	 * the element is declared is returned. A better name would be to explain that we just want the actual
	 * value of the element ignoring all extra strategies like day of week, shift, roll ...
	 * 
	 * In other words, if you have a star its return [*] 
	 * If you have a range it will return the range.
	 * if you have a value (like just '3') it will return [3] ...
	 * I see the danger of calling this for ranged values based on day of week ... MON-FRI for example
	 * because FRI will be skipped for month where '31' is not valid. But what the hell, this was intended
	 * to be used only for values NOT ranges.
	 */
	public SortedSet toInteger(CronPosition position);
	
	public BusinessStrategy getBusinessStrategy();
}
