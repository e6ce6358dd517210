package prisato.time_expression;

import flux.EngineException;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public  class ForLoopForward extends AbstractForLoopEvaluator {

	
	protected Date doFirstTime(Date current, BusinessFilter biz, TimeZone timeZone) throws EngineException 
	{
		initialize(current, biz, timeZone);
		/*
		 * In all cases, we need to know if the following is true:
		 *     start <= current <= end && current is within the for count.
		 * If true, then we need to advance to the next cycle, since the scheduling service
		 * has already called us once with the current date.
		 */
 
		handleCurrentIsStartDate(current, biz, timeZone);
		
		Date next = startDate;
		if (inRange(current, biz, timeZone)) {
			next = advancePastCurrent(current, biz, timeZone);
		} else {
			initializeToFuture(current, biz, timeZone);
			next = startDate;
		}
		return (next);
	}
	
	/*
	 * This is the case when current is the start date - the user has specified for example,
	 * For <every month on the first day of the month>
	 *                        Today
	 */
	private final void handleCurrentIsStartDate(Date current, BusinessFilter biz, TimeZone timeZone) throws EngineException
	{
	
		Date nextStart = start.applyCron(startDate, biz, timeZone, CronDirection.FORWARD);
		if (nextStart.equals(current))
		   initialize(startDate, biz, timeZone, CronDirection.FORWARD);
	}
	
	private final Date advancePastCurrent(Date current, BusinessFilter biz, TimeZone timeZone) throws EngineException
	{
		// Steps through occurrences from startDate, counting each step, and returns the first one
		// strictly after current. Leaving the start-end window reinitialises from endDate. An
		// exhausted count reinitialises from endDate, or from the candidate when there is no end
		// date. Either way the new startDate is returned.
		Date nextCandidate = startDate;
	    while (true) {
			if (! betweenStartAndEnd(nextCandidate)) {
				initializeToFuture(endDate, biz, timeZone);
				return startDate;
			} else if (countExpired()) {
				if (endDate == null)
					initializeToFuture(nextCandidate, biz, timeZone);
				else
					initializeToFuture(endDate, biz, timeZone);
				return startDate;
			}
			if (nextCandidate.after(current))
				return nextCandidate;
			nextCandidate = inc.next(nextCandidate, biz, timeZone);
			updateRunningCount();
		}		
	}
	
	private final void updateRunningCount()
	{
		if (!runForever())
			runningCount = new Integer(runningCount.intValue() + 1);
	}
		

	private final boolean countExpired()
	{
		if (runForever())
			return false;
		return (runningCount.intValue() >= total_count.intValue());
	}

	/**
	 * 
	 * @param current
	 * @param biz
	 * @param timeZone
	 * @return true if:
	 *    1) startDate <= current <= endDate
	 *    2) and current is within the for count.
	 * @throws EngineException
	 */
	
	private final boolean inRange(Date current, BusinessFilter biz, TimeZone timeZone) 
	throws EngineException 
	{
		return betweenStartAndEnd(current) && beforeCountMaximum(current, biz, timeZone);
	}

	private final boolean beforeCountMaximum(Date current, BusinessFilter biz, TimeZone timeZone) throws EngineException
	{
		if (runForever())
			return true;
		
		// True when one of the first total_count occurrences from startDate falls after current.
		// E.g. with a count of 2, a current between the first and second occurrence passes, and
		// one at or after the second does not.
		Date d = startDate;
		for (int i = 0; i < total_count.intValue(); i++)
		{
			if (d.after(current))
			  return true;
			d = inc.next(d, biz, timeZone);
		}
		return false;
	}
	
	private final boolean betweenStartAndEnd(Date current)
	{
		// Both bounds are inclusive. Without an end date every date passes, even one before
		// startDate.
		if (endDate == null)
			return true;
		else 			
			return ((startDate.compareTo(current) <= 0) && (current.compareTo(endDate) <= 0));
		
	}
	
	protected Date doIncrement(Date current, BusinessFilter biz, TimeZone timeZone) 
	throws EngineException 
	{
		Date next = inc.applyCron(current, biz, timeZone, getDirection());
		if (!runForever())
			runningCount = IntegerPool.findInteger(runningCount.intValue() + getCountIncrement());
		// The end is reached when the count hits total_count or next lies after endDate, so a next
		// equal to endDate still runs. The loop then restarts from current and returns its new
		// startDate.
		if (endReached(next)) {
			initializeToFuture(current, biz, timeZone);
			next = startDate;
		}
		return next;
	}
	
	private final boolean endReached(Date next) 
	{
		boolean countReached = false;
		if (!runForever())
			countReached = runningCount.intValue() >= total_count.intValue();
		boolean endDateReached = false;
		if (endDate != null)
		   endDateReached = (next.after(endDate));	
		return endDateReached || countReached;
	}
	
	
	private final void initializeToFuture(Date current, BusinessFilter biz, TimeZone timeZone)
	throws EngineException
	{
	  initialize(current, biz, timeZone, getDirection());		
	}
	
	private final CronDirection getDirection() 
	{
		return CronDirection.FORWARD;
	}
	
	private final int getCountIncrement()
	{
		return 1;
	}	



	public ForLoopForward(List components, long startDate, long endDate, Integer total_count, Integer runningCount) {
		super(components, startDate, endDate, total_count, runningCount);
	}
}
