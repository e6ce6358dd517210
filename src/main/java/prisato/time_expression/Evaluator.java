package prisato.time_expression;

import flux.EngineException;

import java.util.Date;
import java.util.TimeZone;

// just a collection of static functions for evaluating a scheduled item.
public class Evaluator {
	
/** 
 * @param scheduledItem
 * @param relativeTimeExpression
 * @param bizcal
 * @param timeZone
 * @return a non-null, possibly recomputed scheduledItem.
 * @throws EngineException if relativeTimeExpression cannot be evaluated, or the scheduledItem is null
 */
public static Date applyTimeExpression(Date scheduledItem, 
		                               String relativeTimeExpression, 
		                               BusinessFilter bizcal, 
		                               TimeZone timeZone)
throws EngineException {
	if(scheduledItem  == null) throw new EngineException("scheduledItem is null");
	
	// A null or empty expression leaves the item unchanged, which also keeps the empty string away
	// from isRelative.
	if ((relativeTimeExpression == null) || (relativeTimeExpression.length() == 0))
		return scheduledItem;
	
	return evaluateTimeExpression
	       (scheduledItem, relativeTimeExpression, bizcal, timeZone);
}	

protected static Date evaluateTimeExpression
(Date relativeTo, String timeExpression, BusinessFilter bizcal, TimeZone timeZone)
throws EngineException
{
	Date absoluteTime = null;
	// The first character alone decides between the relative form and the cron form.
	boolean isRelative = isRelative(timeExpression);
	if (isRelative)
		absoluteTime = RelativeEvaluator.applyRelativeTimeExpression(relativeTo, timeExpression, 
				bizcal, timeZone);
	else
		absoluteTime = CronExpression.findEarliestMatch(relativeTo, timeExpression, bizcal, timeZone);
		
	// Either path may yield null; that becomes an EngineException, so callers never receive null.
	if (absoluteTime == null)
		throw new EngineException
		(new StringBuffer("illegal time expression: ").append(timeExpression).toString()); 
	
	return absoluteTime;
}

public static boolean isRelative(String timeExpression)
{
	boolean relative = false;
	// Precondition: a non-empty string, since an empty one throws StringIndexOutOfBoundsException
	// here.
	char first = timeExpression.charAt(0);
	for (int i = 0; i < RelativeEvaluator.relativeTimeChars.length; i++) {
		if (RelativeEvaluator.relativeTimeChars[i] == first) {
			relative = true;
			break;
		}
	}
	return relative;
}


private Evaluator()
{
}
}
