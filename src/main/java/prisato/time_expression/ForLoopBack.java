/*
 * Runs a for-loop time expression backward, stepping the increment slice with inc.previous from a
 * start point produced by the start slice. The loop ends when a step falls before startDate or the
 * count runs out. doFirstTime picks a first date from the end date, the count or both. Each
 * doIncrement then steps back and, once the end is reached, wraps to the last date of the count or
 * to endDate. startDate, endDate and runningCount are shared state that initialize resets.
 */
package prisato.time_expression;

import flux.EngineException;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public  class ForLoopBack extends AbstractForLoopEvaluator {
	
	protected Date calculateFirstTimeWithCount(Date current, BusinessFilter biz, TimeZone timeZone)
	throws EngineException
	{
		initialize(current, biz, timeZone);
		Date lastTimeThroughLoop = startDate;		
		Date currentTimeThroughLoop = startDate;
		int runCount = 0;
		// Counts forward from startDate to find the last loop date before current. Example with a
		// monthly step, count 3, start 1 Jan and current 15 Feb: 1 Jan and 1 Feb are before
		// current and 1 Mar is not, so the loop breaks at i = 2 and returns 1 Feb with
		// runningCount 2.
		for (int i = 0; i < total_count.intValue(); i++)
		{
			runCount = i;
			if (!currentTimeThroughLoop.before(current))
			   break;
			lastTimeThroughLoop = currentTimeThroughLoop;
			currentTimeThroughLoop = inc.next(lastTimeThroughLoop, biz, timeZone);
		}
		

		runningCount = IntegerPool.findInteger(runCount);	
		return lastTimeThroughLoop;
	}
	
	protected Date calculateFirstTimeWithEndDate(Date current, BusinessFilter biz, TimeZone timeZone) 
	throws EngineException
	{
		
		initialize(current, biz, timeZone);
		/*
		 * If current lies strictly between startDate and endDate, step endDate back
		 * until it is no longer after current. Otherwise endDate is returned as is.
		 */
		Date endCandidate = endDate;
		if ((current.after(startDate)) && (current.before(endDate))) {
			while (current.before(endCandidate))
				endCandidate = inc.previous(endCandidate, biz, timeZone);
		};
		return endCandidate;
	}	
	
	
	
	protected Date doFirstTime(Date current, BusinessFilter biz, TimeZone timeZone) 
	throws EngineException 
	{
		Date retVal = null;
		// An end slice with a finite count takes the earlier of the two limits. No end slice uses
		// the count alone. An end slice with no count limit uses the end date alone.
		if ((end != null) && (!total_count.equals(AbstractForLoopEvaluator.FOR_EVER)))
			retVal = calculateFirstTimeWithBoth(current, biz, timeZone);	
		else if (end == null)
			retVal =  calculateFirstTimeWithCount(current, biz, timeZone);
		else
			retVal =  calculateFirstTimeWithEndDate(current, biz, timeZone);
		return retVal;
	}
	
	
	protected Date doIncrement(Date current, BusinessFilter biz, TimeZone timeZone)
	throws EngineException
	{
		Date next = inc.previous(current, biz, timeZone);
		if (!runningCount.equals(AbstractForLoopEvaluator.UNSET_COUNT))
			runningCount = IntegerPool.findInteger(runningCount.intValue() - 1);
		// Once the step passes the start or the count, the loop starts over: state is rebuilt from
		// current, and the next date is the last one of the count, clamped to endDate.
		if (endReached(next)) {
			initialize(current, biz, timeZone);
			next = advanceToEndOfCount(biz, timeZone);
			// the date detected by end might be after that detected by total count.
			if ((endDate != null) && (! next.before(endDate)))
				next = endDate;
		}
		return next;
	}
	
	
	/**
	 * With count 3 this steps from startDate twice, giving the third loop date, and resets
	 * runningCount to the full count; with no count limit it returns endDate.
	 */
	private final Date advanceToEndOfCount(BusinessFilter biz, TimeZone timeZone) throws EngineException{
			if (runForever())
				return endDate;

		        Date retVal = startDate; 
			for (int i = 1; i < total_count.intValue(); i++)
				retVal = inc.next(retVal, biz, timeZone);
			runningCount = total_count;
			return retVal; 
	}

	
	protected Date calculateFirstTimeWithBoth(Date current, BusinessFilter biz, TimeZone timeZone)
	throws EngineException
	{
		Date endCand = calculateFirstTimeWithEndDate(current, biz, timeZone);
		// Runs second, so the runningCount it sets is the one that is kept.
		Date count   = calculateFirstTimeWithCount(current, biz, timeZone);
		return (count.before(endCand)) ? count : endCand;
	}
	
	private final boolean endReached(Date next) 
	{
		boolean countReached = false;
		if (!total_count.equals(AbstractForLoopEvaluator.FOR_EVER))
			countReached = runningCount.intValue() < 0;
		// runningCount drops by one on each doIncrement, so the count ends only after it goes
		// below zero.
		boolean endDateReached = next.before(startDate);
		return endDateReached || countReached;
	}
	
	
	protected void initialize(Date current, BusinessFilter biz, TimeZone timeZone, CronDirection direction)
	throws EngineException
	{
		startDate   = start.applyCron(current, biz, timeZone, direction);
		
		if(end != null)
		 endDate = end.next(startDate, biz, timeZone);
		
		// Left unchanged when the count is unlimited.
		if (!total_count.equals(AbstractForLoopEvaluator.FOR_EVER))
		 runningCount = total_count;
	}
	
	public ForLoopBack(List components, long startDate, long endDate, Integer total_count, Integer runningCount) {
		super(components, startDate, endDate, total_count, runningCount);
	}
}
