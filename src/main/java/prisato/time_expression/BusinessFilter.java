/*
 * Wraps an optional business interval and answers whether dates or spans are allowed by it. It
 * also searches day by day for the nearest disallowed date. A null interval means every check
 * passes and both searches return null.
 */
package prisato.time_expression;

import flux.AllowableBusinessInterval;
import flux.EngineException;
import flux.EngineHelper;
import flux.Factory;

import java.util.Date;
import java.util.TimeZone;

public class BusinessFilter  {

  private AllowableBusinessInterval bizInterval;


public boolean availableFilter() {
	if ( bizInterval == null ) {
		return false;
	}
	return true;
}

/**
 * Equal start and end are tested as a single instant; otherwise the span is expressed as a
 * relative offset from start.
 */
public boolean isAllowed( Date start, Date end, boolean includeAll) throws EngineException {
	boolean result = true;
	if ( bizInterval != null ) {
		if ( start.equals( end ) == true ) {
	        result = bizInterval.isAllowed( start, null);
		} else {
			String relativeRange = makeRelativeRange(start, end);
			result = bizInterval.isAllowed( start, relativeRange, includeAll, null);
		}
	}
	return result;
}	

public boolean isAllowed( Date date, TimeZone timeZone, boolean isRelative) throws EngineException {
	boolean result = true;
	if ( availableFilter() == true && bizInterval !=null ) {
		if ( isRelative == true ) {
			// A relative check uses the span "+d", one day from date.
			result = bizInterval.isAllowed(date, "+d", false, timeZone );
		} else {
			result = bizInterval.isAllowed(date, timeZone);
		}
	}
	return result;
}	


/**
 * Returns null when no interval is set; otherwise returns the first disallowed day after date.
 */
public Date findNext ( Date date, TimeZone timeZone ) throws EngineException {
	Date result = null;
	if (availableFilter() == true) {
		result = findHoliday(date, timeZone, "+d");
	}
	return result;
}

public Date findPrevious( Date date, TimeZone timeZone ) throws EngineException {
	Date result = null;
	if ( bizInterval != null ) {
		result =findHoliday(date, timeZone, "-d");
	}
	return result;
}

// Steps day by day in the given direction until a date outside the business interval is found.
private final Date findHoliday( Date date, TimeZone timeZone, String directionTimeExpression ) throws EngineException {
	final EngineHelper helper = Factory.makeInstance().makeEngineHelper();
	Date checkDate = null;
	// Searching starts from the zeroed date in the given zone, and the first candidate is already
	// one step away from it.
	Date start = RelativeEvaluator.zeroDate(date, timeZone );

	
	checkDate = helper.applyTimeExpression(start, directionTimeExpression, null, timeZone );
	// Returns the first checked date whose day is not fully allowed.
	while ( bizInterval.isAllowed(checkDate, "+d", false, timeZone ) ) {
		checkDate = helper.applyTimeExpression( checkDate, directionTimeExpression, null, timeZone );
	}
	return checkDate;
}

/**
 * Example: a 90500 ms span gives 90 seconds and 500 ms, so the result is "+90s+500S". A zero span
 * gives an empty string.
 */
private final String makeRelativeRange( Date start, Date end ) {
	long msDif = end.getTime() - start.getTime();
	long seconds = msDif / 1000;
	long ms = msDif % 1000;
	String exp = "";
	if ( seconds != 0 ) {
		exp = new StringBuffer ( exp ) .append ( "+" ) .append ( seconds ) .append ( "s" ) .toString();
	}
	if ( ms != 0 ) {
		exp = new StringBuffer ( exp ) .append ( "+" ) .append ( ms ) .append ( "S" ) .toString();
	}
	return exp;
	
}

public BusinessFilter(  AllowableBusinessInterval bizInterval ) {
 this.bizInterval = bizInterval;
}  
}
