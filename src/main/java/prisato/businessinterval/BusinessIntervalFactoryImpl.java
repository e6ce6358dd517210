package prisato.businessinterval;

import flux.AllowableBusinessInterval;
import flux.BusinessInterval;
import flux.BusinessIntervalFactory;
import flux.EngineException;
import flux.EngineHelper;
import flux.Factory;
import flux.dev.AllowableBusinessIntervalDev;
import flux.dev.BusinessIntervalComponent;

import prisato.ErrorMessages;
import prisato.Util;
import prisato.variables.businessinterval.Biz_Interval;
import prisato.variables.businessinterval.Biz_Root;
import prisato.variables.businessinterval.Difference;
import prisato.variables.businessinterval.Intersection;
import prisato.variables.businessinterval.Union;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Date;

/**
 * A business interval factory to produce business intervals.  
 */
public class BusinessIntervalFactoryImpl implements BusinessIntervalFactory
{
	/**
	 * Creates a business interval to represent the difference between component a and component b (a difference b).
	 * This factory method creates an unnamed business interval.
	 */
	public flux.BusinessInterval makeDifference(BusinessInterval one, BusinessInterval two)
	{
		return makeDifference(null, one, two);

	}
	
	/**
	 * Creates a business interval to represent the difference between component a and component b (a difference b).
	 * This factory method can create a business interval to perform difference operations.  
	 */
	public flux.BusinessInterval makeDifference(String name, BusinessInterval one, BusinessInterval two)
	{
		// The root takes name as given; a null name gives an unnamed root through
		// makeBusinessInterval.
		BusinessInterval root = makeBusinessInterval(name);
		AllowableBusinessInterval diff = new Difference(one, two);
		((Biz_Root)root).setInterval(diff);
		return root;
	}
	
	/**
	 * Creates a custom business interval to handle a user specified business rule.
	 * The custom business interval must have a non-empty name.
	 */
	public flux.BusinessInterval makeCustomBusinessInterval(AllowableBusinessIntervalDev customBusinessInterval)
	{
		BusinessInterval returnVar = null;
		String name = customBusinessInterval.getName();
		
		// A null or empty name is rejected with IllegalArgumentException rather than
		// EngineException.
		if(name != null && name.length() > 0)
		{
			returnVar = new Biz_Root(customBusinessInterval);
		}
		else
		{
			throw new IllegalArgumentException(ErrorMessages.makeBusinessIntervalNameNullOrEmptyError());
		}
		
		return returnVar;
	}
	
	/**
	* Creates a business interval to represent the intersection between component a and component b (a intersection b).
	 * This factory method creates an unnamed business interval.
	 */
	public flux.BusinessInterval makeIntersection(BusinessInterval one, BusinessInterval two)
	{
		return makeIntersection(null, one, two);
	}
	
	/**
	* Creates a business interval to represent the intersection between component a and component b (a intersection b).
	 * This factory method can create a business interval to perform intersection operations. 
	 */
	public flux.BusinessInterval makeIntersection(String name, BusinessInterval one, BusinessInterval two)
	{
		// Builds an Intersection node under a fresh root, the same way as makeDifference.
		BusinessInterval root = makeBusinessInterval(name);
		AllowableBusinessInterval diff = new Intersection(one, two);
		((Biz_Root)root).setInterval(diff);
		return root;
	}

	/**
	* Creates a business interval tree.  A null name may be specified when no 
	* name lookup is required.
	* 
	* @param name may be <code>null</code>
	* 
	* @return BusinessInterval
	*/
	public flux.BusinessInterval makeBusinessInterval(String name)
	{
		// A null name selects the Biz_Root constructor that takes no name.
		BusinessInterval root = null;

		if (name == null)
		{
			root = new Biz_Root();
		}
		else
		{
			root = new Biz_Root(name);
		}
		return root;
	}

	/**
	 * Returns a business interval configured for U.S. Fed holidays.
	 * Everything is included, then each holiday is excluded as a yearly repeating day.
	 */
	public flux.BusinessInterval makeUsFederalHolidays()
	{
        try 
        {
        	// Every holiday's first occurrence is worked out from 1 Jan 2000 in the default time
        	// zone; the set call leaves seconds and milliseconds at the current clock value.
        	int year = 2000;
        	Calendar startOfYearCal = Calendar.getInstance();
        	startOfYearCal.set(year,Calendar.JANUARY,1,0,0);
        	
        	Date startOfYear = startOfYearCal.getTime();
        		
            EngineHelper helper = Factory.makeInstance().makeEngineHelper();
            
            BusinessInterval holidays = makeBusinessInterval(US_FEDERAL_HOLIDAYS);
            
            // Everything starts as allowed, then each holiday is cut out with its own yearly
            // repeat.
            holidays.includeAll();
            
            Date start = helper.applyTimeExpression(startOfYear, NEW_YEAR, null, null);
            // Unlike the other holidays, the repeat starts with "+y+7d" before re-applying
            // NEW_YEAR, so the next occurrence is searched from a week into the following year.
            holidays.excludeDay(NEW_YEARS_DAY, start, "+y+7d" + NEW_YEAR);
            
            start = helper.applyTimeExpression(startOfYear, MLK, null, null);
            // Each repeat is "+y" followed by the holiday's own expression, so every later
            // occurrence is recomputed inside the next year rather than falling on a fixed date.
            holidays.excludeDay(MLK_BIRTHDAY, start, "+y" + MLK);
            
            start = helper.applyTimeExpression(startOfYear, PRESIDENTS, null, null);
            holidays.excludeDay(PRESIDENTS_DAY, start, "+y" + PRESIDENTS);
            
            start = helper.applyTimeExpression(startOfYear, MEMORIAL, null, null);
            holidays.excludeDay(MEMORIAL_DAY, start, "+y" + MEMORIAL);
                        
            start = helper.applyTimeExpression(startOfYear, INDEPENDANCE, null, null);
            holidays.excludeDay(INDEPENDENCE_DAY, start, "+y" + INDEPENDANCE);
            
            start = helper.applyTimeExpression(startOfYear, LABOR, null, null);
            holidays.excludeDay(LABOR_DAY, start, "+y" + LABOR);

            start = helper.applyTimeExpression(startOfYear, COLUMBUS, null, null);
            holidays.excludeDay(COLUMBUS_DAY, start, "+y" + COLUMBUS);

            start = helper.applyTimeExpression(startOfYear, VETERANS, null, null);
            holidays.excludeDay(VETERANS_DAY, start, "+y" + VETERANS);

            start = helper.applyTimeExpression(startOfYear, THANKSGIVING, null, null);
            holidays.excludeDay(THANKSGIVING_DAY, start, "+y" + THANKSGIVING);

            start = helper.applyTimeExpression(startOfYear, CHRISTMAS, null, null);
            holidays.excludeDay(CHRISTMAS_DAY, start, "+y" + CHRISTMAS);

            
            return holidays;
        } 
        catch (EngineException e) 
        {
        	// EngineException is checked, so it is rethrown as IllegalStateException carrying the
        	// full stack trace text.
        	throw new IllegalStateException(convertStackTraceToString(e));
        }
	}
	
	private final String convertStackTraceToString(EngineException e) 
	{
		StringWriter sw = new StringWriter();
		
		// The trace is written to the StringWriter through the given PrintWriter, so sw holds the
		// text afterwards.
		Util.printExceptionToStandartError(e, new PrintWriter(sw));
		
		return sw.toString();
		
	}
	
	/**
	 * A business interval excluding Friday.
	 */
	public flux.BusinessInterval makeFridayWeekend()
	{
		try 
		{
			BusinessInterval interval = makeBusinessInterval("Friday Weekend");
			interval.includeAll();
			final EngineHelper helper = Factory.makeInstance().makeEngineHelper();
			// The start is computed from the current date, so the anchor Friday depends on when
			// this is called; the exclusion then repeats weekly.
			final Date start = helper.applyTimeExpression("^y@fri", null, null);
			interval.excludeDay("Exclude Friday", start, "+1w");
			return interval;
		} 
		catch (EngineException e) 
		{
			throw new IllegalStateException(convertStackTraceToString(e));
		}		
	}
	
	/**
	 * A business interval excluding Saturday.
	 */
	public flux.BusinessInterval makeSaturdayWeekend()
	{
		try 
		{
			BusinessInterval interval = makeBusinessInterval("Saturday Weekend");
			interval.includeAll();
			final EngineHelper helper = Factory.makeInstance().makeEngineHelper();
			final Date start = helper.applyTimeExpression("^y@sat", null, null);
			interval.excludeDay("Exclude Saturday", start, "+1w");
			return interval;
		} 
		catch (EngineException e) 
		{
			throw new IllegalStateException(convertStackTraceToString(e));
		}
	}
	
	/**
	 * A business interval excluding Saturday and Sunday.
	 */
	public flux.BusinessInterval makeSaturdaySundayWeekend()
	{
		try 
		{
			BusinessInterval interval = makeBusinessInterval("Saturday Sunday Weekend");
			interval.includeAll();
			final EngineHelper helper = Factory.makeInstance().makeEngineHelper();
			final Date start = helper.applyTimeExpression("^y@sat", null, null);
			// Excludes a two-day span beginning on Saturday, repeated every week, which covers
			// both Saturday and Sunday.
			interval.exclude("Exclude Sat and Sun", start, "+2d", "+1w");
			return interval;
		} 
		catch (EngineException e) 
		{
			throw new IllegalStateException(convertStackTraceToString(e));
		}
	}
	
	/**
	 * A business interval excluding Sunday.
	 */
	public flux.BusinessInterval makeSundayWeekend()
	{
		try 
		{
			BusinessInterval interval = makeBusinessInterval("Sunday Weekend");
			interval.includeAll();
			final EngineHelper source = Factory.makeInstance().makeEngineHelper();
			final Date start = source.applyTimeExpression("^y@sun", null, null);
			interval.excludeDay("Exclude Sunday", start, "+1w");
			return interval;
		} 
		catch (EngineException e) 
		{
			throw new IllegalStateException(convertStackTraceToString(e));
		}
	}
	

	/**
	 * Creates a business interval to represent the union between component one and component two (one union two).
	 * This factory method creates an unnamed business interval.
	 */
	public flux.BusinessInterval makeUnion(BusinessInterval one, BusinessInterval two)
	{
		return makeUnion(null, one, two);
	}
	
	/**
	 * Creates a business interval to represent the union between component one and component two (one union two).
	 */
	public flux.BusinessInterval makeUnion(String name, BusinessInterval one, BusinessInterval two)
	{
		BusinessInterval root = makeBusinessInterval(name);
		AllowableBusinessInterval diff = new Union(one, two);
		((Biz_Root)root).setInterval(diff);
		return root;
	}
	
	/**
	 * A business interval including only <code>day</code>.  For example if <code>day</code> is
	 * Jan 1, 2003 then the business interval will only include Jan 1, 2003.
	 * 
	 * @param day Must be specified represents the single day to include in the business interval.
	 */
	public BusinessIntervalComponent makeBusinessIntervalForDay(String name, Date day) throws EngineException
	{
		if(day == null)
		{
			// A null day is rejected here, although the three-argument overload would accept null
			// and derive a day from the repeat expression.
			throw new EngineException(ErrorMessages.makeNullOrEmptyError("day"));
		}
		
		return makeBusinessIntervalForDay(name, day, null);
	}
	
	/**
	 * A business interval including only <code>day</code> and a repeat time expression.
	 * 
	 * @param day if not specified, it is computed by applying the repeat time expression to the current date.
	 */
	public BusinessIntervalComponent makeBusinessIntervalForDay(String name, Date day, String repeatTimeExpression) throws EngineException
	{
		if(day == null)
		{
			// With a null day, the day comes from applying repeatTimeExpression to now.
			day = Factory.makeInstance().makeEngineHelper().applyTimeExpression(new Date(), repeatTimeExpression, null, null);
		}
		
		// The day is cut back to midnight and lasts "+1d", so exactly one calendar day is
		// included; a count of -1 is passed for no set count.
		return makeBizInterval(name, zeroTimeComponent(day), null, "+1d", repeatTimeExpression, -1);
	}
	
	/**
	 * A business interval starting on <code>start</code>.  For example, if <code>start</code>
	 * is Jan 1, 2003 and <code>duration</code> is +1y, then the business interval will include
	 * all the days (and times) between Jan 1, 2003 and 12:00am Jan 1, 2004.
	 * 
	 * @param start if not specified, it is computed by applying the repeat time expression to the current date.
	 */
	public BusinessIntervalComponent makeBusinessIntervalForRange(String name, Date start, String duration, String repeatTimeExpression) throws EngineException
	{
		return makeBusinessIntervalForRange(name, start, null, duration, repeatTimeExpression, -1);
	}
	
	/**
	 * A business interval starting on <code>start</code>.  For example, if <code>start</code>
	 * is Jan 1, 2003 and <code>duration</code> is +1y, then the business interval will include
	 * all the days (and times) between Jan 1, 2003 and 12:00am Jan 1, 2004.
	 * 
	 * @param start if not specified, it is computed by applying the repeat time expression to the current date.
	 */
	public BusinessIntervalComponent makeBusinessIntervalForRange(String name, Date start, Date stop, String duration, String repeatTimeExpression, int count) throws EngineException
	{
		if(start == null)
		{
			// With a null start, the start comes from applying repeatTimeExpression to now; no end
			// date is set in that case.
			start = Factory.makeInstance().makeEngineHelper().applyTimeExpression(new Date(), repeatTimeExpression, null, null);
		}
		
		return makeBizInterval(name, start, stop, duration, repeatTimeExpression, count);
	}
	
	/**
	 * A business interval including all days from 1/1/1970 for a duration of 1000 years.
	 */
	public BusinessIntervalComponent makeBusinessIntervalForever()
	{
		Calendar start = Calendar.getInstance();
		// Midnight 1 Jan 1970 in the default time zone; the millisecond is cleared separately
		// because set() with six arguments leaves it untouched.
		start.set(1970, Calendar.JANUARY, 1, 0, 0, 0);
		start.set(Calendar.MILLISECOND, 0);
		BusinessIntervalComponent newInterval = null;
		
		try
		{
			// Both the duration and the repeat are "+1000y".
			newInterval = makeBusinessIntervalForRange("ANY", start.getTime(), "+1000y", "+1000y");
		}
		catch(EngineException e)
		{
			//should never happen...
		}
		
		return newInterval;
	}
	
	private final BusinessIntervalComponent makeBizInterval(String name, Date start, Date stop, String duration, String repeatTimeExpression, int count)
	{
		// Fields are set directly; end_date may be null and count may be -1.
		Biz_Interval bi = new Biz_Interval();
		bi.setName(name);
		bi.start_date = start;
		bi.duration = duration;
		bi.end_date = stop;
		bi.setCount(count);
		bi.repeat_expression = repeatTimeExpression;
		return bi;
	}
	
	private static final Date zeroTimeComponent(Date day)
	{
		Calendar newDay = Calendar.getInstance();
		// Lenient so the fields below are normalised instead of rejected.
		newDay.setLenient(true);
		newDay.setTime(day);
		newDay.set(Calendar.MILLISECOND, 0);
		newDay.set(Calendar.SECOND, 0);
		newDay.set(Calendar.MINUTE, 0);
		newDay.set(Calendar.HOUR_OF_DAY, 0);
		return newDay.getTime();
	}
	
	private static final String NEW_YEARS_DAY = "New Year's Day";
	private static final String MLK_BIRTHDAY = "Martin Luther King Day";
	private static final String PRESIDENTS_DAY = "Presidents' Day";
	private static final String MEMORIAL_DAY = "Memorial Day";
	private static final String INDEPENDENCE_DAY = "Independence Day";
	private static final String LABOR_DAY = "Labor Day";
	private static final String COLUMBUS_DAY = "Columbus Day";
	private static final String VETERANS_DAY = "Veterans Day";
	private static final String THANKSGIVING_DAY = "Thanksgiving Day";
	private static final String CHRISTMAS_DAY = "Christmas Day";
	
	private static final String US_FEDERAL_HOLIDAYS = "US Federal Holidays";
	public static final String NEW_YEAR = "^y?sat{<fri}{}?sun{>mon}{}";
	public static final String MLK = "^y@3mon";
	public static final String PRESIDENTS = "^y>feb@3mon";
	public static final String MEMORIAL = "^y>may$M<mon^d";
	public static final String INDEPENDANCE = "^y>jul+3d?sat{<fri}{}?sun{>mon}{}";
	public static final String LABOR = "^y>sep@mon";
	public static final String COLUMBUS = "^y>oct@2mon";
	public static final String VETERANS = "^y>nov+10d?sat{<fri}{}?sun{>mon}{}";
	public static final String THANKSGIVING = "^y>nov@4thu";
	public static final String CHRISTMAS = "^y>dec+24d?sat{<fri}{}?sun{>mon}{}";
	
}
