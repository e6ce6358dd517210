/*
 * Base for time-expression for-loops built from a start slice, an optional end slice and an
 * increment slice. The first call to apply computes start and end dates and resets the counter;
 * later calls advance via the subclass's increment. Dates are held as Date but exchanged as longs,
 * with -1 meaning not set, so loop state can be saved and restored through the constructor.
 */
package prisato.time_expression;

import flux.EngineException;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

abstract public class AbstractForLoopEvaluator {
	protected static final long UNSET = -1;
	/**
	 * Marks a loop with no iteration limit; checked with equals, so any Integer of -1 matches.
	 */
	protected static final Integer FOR_EVER = new Integer(-1);
	protected static final Integer UNSET_COUNT = new Integer(-100);

	protected final CronSliceDev start;
	protected final CronSliceDev end;
	protected final CronSliceDev inc;

	protected Date endDate;
	protected Date startDate;

	// UNSET_COUNT is used before processing has started
	// FOR_EVER is used if the for loop will run forever
	protected Integer total_count;
	protected Integer runningCount;

	Date apply ( Date current, BusinessFilter biz, TimeZone timeZone ) throws EngineException {
		Date next = null;
		// The first call sets up the loop, and every later call steps it.
		if ( isUnset() == true ) {
			next = doFirstTime(current, biz, timeZone);
		} else {
			next = doIncrement(current, biz, timeZone);
		}
		return next;
	}
	
	long getEndDate() {
		return convertDateToLong(endDate);
	}
	
	Integer getRunningCount() {
		return runningCount;
	}
	
	long getStartDate() {
		return convertDateToLong(startDate);
	}
	
	private final long convertDateToLong( Date date ) {
		long ret = UNSET;
		if (date == null) {
			ret = UNSET;
		} else {
			ret = date.getTime();
		}
		return ret;
	}

	protected boolean isUnset() {
		// total_count must be non-null. A counted loop is unstarted while runningCount still
		// equals UNSET_COUNT, and a loop with an end slice is unstarted until endDate is computed.
		boolean unsetCount = !total_count.equals(FOR_EVER) && runningCount.equals(UNSET_COUNT );
		boolean unSetDate = end != null && endDate == null;
		return unsetCount || unSetDate;
	}

	abstract protected Date doFirstTime(Date current, BusinessFilter biz, TimeZone timeZone) throws EngineException;

	abstract protected Date doIncrement(Date current, BusinessFilter biz, TimeZone timeZone) throws EngineException;

	protected void initialize(Date current, BusinessFilter biz, TimeZone timeZone) throws EngineException {
		initialize(current, biz, timeZone, CronDirection.BACKWARD);
	}

	protected void initialize(Date current, BusinessFilter biz, TimeZone timeZone, CronDirection dir) throws EngineException {
		// The end date is measured forward from the computed start date, so start must be resolved
		// first.
		startDate = start.applyCron(current, biz, timeZone, dir );

		if ( end != null ) {
			endDate = end.next(startDate, biz, timeZone );
		}

		// Forever loops keep their running count untouched because they never count iterations.
		if ( total_count.equals(FOR_EVER ) == false ) {
			runningCount = IntegerPool.findInteger(0);
		}
	}

	protected boolean runForever() {
		return total_count.equals(FOR_EVER);
	}

	/**
	 * Two components mean start and increment; any other size takes them as start, end and
	 * increment, so at least two entries are required.
	 */
	public AbstractForLoopEvaluator(List components, long startDate, long endDate, Integer total_count,  Integer runningCount) {
		if ( startDate != UNSET ) {
			this.startDate = new Date(startDate);
		}
		if ( endDate != UNSET ) {
			this.endDate = new Date(endDate);
		}

		this.total_count = total_count;
		this.runningCount = runningCount;

		start = (CronSliceDev) components.get(0);
		if ( components.size() == 2 ) {
			inc =  (CronSliceDev) components.get(1);
			end = null;
		} else {
			end = (CronSliceDev) components.get(1);
			inc =  (CronSliceDev) components.get(2);
		}
	}
}
