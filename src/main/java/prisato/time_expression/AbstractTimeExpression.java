package prisato.time_expression;

import flux.AllowableBusinessInterval;
import flux.EngineException;
import flux.TimeExpression;

import prisato.ErrorMessages;
import prisato.util.ObjectCloner;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

public abstract class AbstractTimeExpression implements TimeExpression, Cloneable, Serializable
{
  private static final Map monthToNumber;
  private static final Map dayToNumber;
  private static final Map dowUnitToNumber;


  /**
   * Obtain the time zone used by this time expression
   */
  public String time_zone = TimeZone.getDefault().getID();

  /**
   * Obtain the Business Interval used by this time expression
   */
  public AllowableBusinessInterval business_interval;

  /**
   * The maps are read-only after the class loads, so callers can share them.
   */
  static
  {
    Map temp = new HashMap();

    // Construct month map
    temp.put("JAN", IntegerPool.findInteger(0));
    temp.put("FEB", IntegerPool.findInteger(1));
    temp.put("MAR", IntegerPool.findInteger(2));
    temp.put("APR", IntegerPool.findInteger(3));
    temp.put("MAY", IntegerPool.findInteger(4));
    temp.put("JUN", IntegerPool.findInteger(5));
    temp.put("JUL", IntegerPool.findInteger(6));
    temp.put("AUG", IntegerPool.findInteger(7));
    temp.put("SEP", IntegerPool.findInteger(8));
    temp.put("OCT", IntegerPool.findInteger(9));
    temp.put("NOV", IntegerPool.findInteger(10));
    temp.put("DEC", IntegerPool.findInteger(11));
    monthToNumber = Collections.unmodifiableMap(temp);


    // Construct day map
    temp = new HashMap();
    temp.put("SUN", IntegerPool.findInteger(Calendar.SUNDAY));
    temp.put("MON", IntegerPool.findInteger(Calendar.MONDAY));
    temp.put("TUE", IntegerPool.findInteger(Calendar.TUESDAY));
    temp.put("WED", IntegerPool.findInteger(Calendar.WEDNESDAY));
    temp.put("THU", IntegerPool.findInteger(Calendar.THURSDAY));
    temp.put("FRI", IntegerPool.findInteger(Calendar.FRIDAY));
    temp.put("SAT", IntegerPool.findInteger(Calendar.SATURDAY));
    dayToNumber = Collections.unmodifiableMap(temp);


    // Construct DayOfWeek map
    temp = new HashMap();
    temp.put("SU", IntegerPool.findInteger(Calendar.SUNDAY));
    temp.put("MO", IntegerPool.findInteger(Calendar.MONDAY));
    temp.put("TU", IntegerPool.findInteger(Calendar.TUESDAY));
    temp.put("WE", IntegerPool.findInteger(Calendar.WEDNESDAY));
    temp.put("TH", IntegerPool.findInteger(Calendar.THURSDAY));
    temp.put("FR", IntegerPool.findInteger(Calendar.FRIDAY));
    temp.put("SA", IntegerPool.findInteger(Calendar.SATURDAY));
    dowUnitToNumber = Collections.unmodifiableMap(temp);
  }

  public AbstractTimeExpression()
  {
    this(null);
  }

  public AbstractTimeExpression(AbstractTimeExpression base)
  {
    if ( base != null )
    {
      time_zone = base.time_zone;
      business_interval = base.business_interval;
    }
  }


  /**
   * The base clone is shallow, so business_interval is copied again on its own; this keeps clones
   * from sharing one interval.
   */
  public Object clone() throws CloneNotSupportedException
  {
    final AbstractTimeExpression clone = (AbstractTimeExpression)super.clone();
    clone.business_interval = (AllowableBusinessInterval)ObjectCloner.cloneByReflection(business_interval);
    return clone;
  }

  /**
   * Convert String to an Integer month value (0 for JAN ... 11 for DEC)
   *
   * @param month - Valid values are JAN, FEB, MAR, APR, MAY, JUN, JUL, AUG, SEP, OCT, NOV, DEC
   *
   * @return integer month number
   * @exception IllegalArgumentException 'month' parameter is not a valid value
   */
  public static int monthToInt (String month) throws IllegalArgumentException
  {
    return translate(month, "month", monthToNumber);
  }

  /**
   * Convert String to an Integer value (Calendar.MONDAY, Calendar.TUESDAY..., Calendar.SUNDAY)
   *
   * @param day - Valid values are MON, TUE, WED, THU, FRI, SAT, SUN
   *
   * @return integer (Calendar.MONDAY etc..)
   * @exception IllegalArgumentException'day' parameter is not a valid value
   * @see java.util.Calendar
   */
  public static int dayToInt(String day) throws IllegalArgumentException
  {
    return translate(day, "day", dayToNumber);
  }

  /**
   * Convert String representation of the day of the week to an Integer value
   * (Calendar.MONDAY, Calendar.TUESDAY..., Calendar.SUNDAY)
   *
   * @param day - Valid values are MO, TU, WE, TH, FR, SA, SU
   *
   * @return integer (Calendar.MONDAY etc..)
   * @exception IllegalArgumentException'day' parameter is not a valid value
   * @see java.util.Calendar
   */
  public static int dayOfWeekUnitToInt(String day)
  {
    return translate(day, "day of week unit", dowUnitToNumber);
  }

  /**
   * Validate that the day parameter is a legal day in the Julian-esque language of a cron expression.
   *
   * @param day - Valid values are MON, TUE, WED, THU, FRI, SAT, SUN
   * @return true if 'day' is a legal value, otherwise false
   */
  public static boolean legalDay(String day)
  {
    return legal(day, dayToNumber);
  }

  /**
   * Validate that the month parameter is a legal month in the Julian-esque language of a cron expression.
   *
   * @param month - Valid values are JAN, FEB, MAR, APR, MAY, JUN, JUL, AUG, SEP, OCT, NOV, DEC
   * @return true if 'month' is a legal value, otherwise false
   */
  public static boolean legalMonth(String month)
  {
    return legal(month, monthToNumber);
  }

  /**
   * Validate that the parameter is a legal dow unit in the Julian-esque language of a cron expression.
   *
   * @param dow - Valid values are SU, MO, TU, WE, TH, FR, SA
   * @return true if 'dow' is a legal value, otherwise false
   */
  public static boolean legalDayOfWeekUnit(String dow)
  {
    return legal(dow, dowUnitToNumber);
  }

  /**
   * An input that cannot be translated gives false instead of an exception. A null input still
   * throws NullPointerException from toUpperCase.
   */
  private static final boolean legal(String unit, Map map)
  {
    try
    {
      translate(unit, "", map);
      return true;
    }
    catch (IllegalArgumentException e)
    {
      return false;
    }
  }

  private static final int translate(String orig, String unit, Map map)
  {
    // Lookup ignores case and surrounding spaces, so " mon " matches MON.
    final Integer result = (Integer) map.get(orig.toUpperCase().trim());
    if (result == null)
    {
      throw new IllegalArgumentException (orig + " is not a legal " + unit);
    }
    return result.intValue();
  }

  /**
   * Gets the business interval
   *
   * @return Returns an AllowableBusinessInterval instance.
   */
  public AllowableBusinessInterval getBusinessInterval(){
    return business_interval;
  }

  /**
   * Obtain the string representation for this time expression
   *
   * @return time expression
   */
  abstract public String getTimeExpression();

  /**
   * Gets the time zone
   *
   * @return Returns a time zone instance
   */
  public TimeZone getTimeZone()
  {
    return TimeZone.getTimeZone(time_zone);
  }

  /**
   * Set the business interval
   * @param businessInterval to put on next determined/calculated date as an additional filter
   */
  public void setBusinessInterval(AllowableBusinessInterval businessInterval)
  {
    business_interval = businessInterval ;
  }

  /**
   * Set the time zone
   * @param timeZone that is associated with the business expression
   */
  public void setTimeZone(TimeZone timeZone)
  {
    time_zone = timeZone.getID();
  }

  /**
   * Returns the string representation of this TimeExpression.
   * @see getTimeExpression()
   */
  public String toString()
{
    return getTimeExpression();
  }

  abstract public void accept(String timeExpression) throws EngineException;

  abstract public Date next(Date input) throws EngineException;

  abstract public Date next() throws EngineException;

  abstract public void reset();


  /**
   * Verify the Time Expression (Static, At Runtime)
   */
  public void verify() throws EngineException
  {
    boolean found = false;
    final String[] ids = TimeZone.getAvailableIDs();
    for (int i = 0; i < ids.length; i++)
    {
      if (ids[i].equals(time_zone))
      {
        found = true;
        break;
      }
    }
    if (found == false)
    {
      //Let's try at least checking if we have a timezone expression such as GMT+05:30 or GMT-04:00 or GMT+0400 or GMT+04.
      found = isValidTimeZone(time_zone);
    }

    if (! found)
    {
      throw new EngineException (ErrorMessages.makeIllegalTimeZoneError(time_zone));
    }

  }

  /**
   * Any value that fails to parse, including null, counts as invalid instead of throwing.
   */
  private final boolean isValidHour(String hours)
  {
    int hour = 0;
    try {
      hour = Integer.parseInt(hours);
    }catch(Exception e)
    {
      return false;
    }
    if (hour >= 0 && hour <= 23){
      return true;
    }
    return false;
  }

  private final boolean isValidMinute(String minutes)
  {
    int minute = 0;
    try {
      minute = Integer.parseInt(minutes);
    }catch(Exception e)
    {
      return false;
    }
    if (minute >= 0 && minute <= 59){
      return true;
    }
    return false;
  }

  private final boolean isValidTimeZone(String tz)
  {
      // "+" and "-" both act as separators, so "GMT+05:30" splits into "GMT" and "05:30". The sign
      // is dropped and both signs are accepted.
      final StringTokenizer st = new StringTokenizer(tz,"+-");
      if (st.countTokens() == 2){
        final String zone = st.nextToken();
        final String time = st.nextToken();
        if (zone.equals("GMT")){
          if(time.indexOf(":") > 0){
            final StringTokenizer st1 = new StringTokenizer(time,":");
            if (st1.countTokens() == 2){
              final String  hours = st1.nextToken();
              final String minutes = st1.nextToken();
              // Minutes must be exactly two digits, so "GMT+5:3" is rejected while "GMT+5:30"
              // passes.
              if (minutes == null || minutes.length() != 2){
                return false;
              }
              return isValidHour(hours) && isValidMinute(minutes);
            }
            return false;

          }else {
            if (time == null || time.length() == 0)
            {
              return false;
            }
            // Without a colon, one or two digits are hours only. Three digits are H plus MM, so
            // "530" is 5:30, and four digits are HHMM, so "0530" is 5:30.
            if (time.length() <= 2)
            {
              return isValidHour(time);
            }else if (time.length() == 3)
            {
              return isValidHour(time.substring(0,1)) && isValidMinute(time.substring(1,3));
            }else if (time.length() == 4)
            {
              return isValidHour(time.substring(0,2)) && isValidMinute(time.substring(2,4));
            }
            return false;
          }

        }
        return false;
      }
      return false;
  }
}
