package flux;

import java.util.List;

/**
    This interface extends the standard {@link Calendar}
    capability in the Java SDK by automatically parsing
    human-readable <CODE>String</CODE> commands for date
    and time manipulation.
*/

public interface Relative extends TimeExpression
{
    /**
     * Day and month names are three-letter upper-case abbreviations.
     */
    public final static String SUN = "SUN";
    public final static String MON = "MON";
    public final static String TUE = "TUE";
    public final static String WED = "WED";
    public final static String THU = "THU";
    public final static String FRI = "FRI";
    public final static String SAT = "SAT";
    public final static String JAN = "JAN";
    public final static String FEB = "FEB";
    public final static String MAR = "MAR";
    public final static String APR = "APR";
    public final static String MAY = "MAY";
    public final static String JUN = "JUN";
    public final static String JUL = "JUL";
    public final static String AUG = "AUG";
    public final static String SEP = "SEP";
    public final static String OCT = "OCT";
    public final static String NOV = "NOV";
    public final static String DEC = "DEC";
    /**
     * The unit codes are case-sensitive and several differ only by case: "M" is month while "m" is
     * minute, "S" is millisecond while "s" is second, and "D" is weekday while "d" is day.
     * Changing the case of a code changes its meaning.
     */
    public final static String YEAR = "y";
    public final static String MONTH = "M";
    public final static String WEEK = "w";
    public final static String DAY = "d";
    public final static String HOUR = "H";
    public final static String MINUTE = "m";
    public final static String SECOND = "s";
    public final static String MILLISECOND = "S";
    /**
     * These codes select kinds of days rather than time spans.
     */
    public final static String HOLIDAY = "h";
    public final static String NON_HOLIDAY = "n";
    public final static String WEEKDAY = "D";
    public final static String WEEKEND_DAY = "e";
    public final static String BUSINESS_DAY = "b";
    
    /**
        Accepts a relative time expression string.
        @param directive The directive string.
    */
    public void acceptRelativeString(String directive)
     throws EngineException;

    /**
        Moves the date and time ahead by
        the given number of time units.
        @param value the number of specified units.
        @param unit the time unit.
    */
    public void add(int value, String unit);
    
    /**
        Moves the date and time ahead by
        the given time unit.
        @param interval The time to add.
    */
    public void add(String interval);

    /**
        Advances the current time by the given number of time units.
    */
    public void advance(int value, String unit);

    /**
        Advances the current time ahead by the given time unit.
        @param unit The time unit to advance.
    */
    public void advance(String unit);

    /**
        Combines two time expressions using the given operation.
    */
    public void evaluate(String operation,
                         TimeExpression t1,
                         TimeExpression t2);
                         
    /**
        Returns the list of directives of this expression.
    */
    public List get();

    /**
        Resets values with a field type of 'unit'
        relative to the containing field.
    */
    public void gotoBeginning(String unit);

    /**
        Moves the date and time to the numbered occurrence of the given day.
    */
    public void gotoDay(int week, String day);

    /**
        Moves the date and time to the given day.
    */
    public void gotoDay(String day);

    /**
        Moves the date and time to the numbered day within the month.
    */
    public void gotoDayOfMonth(int day);
    
    /**
        Moves the date and time to the current day within the month.
    */
    public void gotoDayOfMonth();

    /**
        Resets values with a field type of 'unit'
        to the end relative to the containing field.
    */
    public void gotoEnd(String unit);
    
    /**
        Resets the hour of the day for the base time expression.
    */
    public void gotoHour(int hour);
    
    /**
        This moves the date and time to the current hour at this date.
    */
    public void gotoHour();

    /**
        Moves the date and time to the last occurrence of the given day.
    */
    public void gotoLastDay(String day);
    
    /**
        Resets the millisecond of the second for the base time expression.
    */
    public void gotoMillisecond(int millisecond);
    
    /**
        This moves the date and time to the current millisecond at this second.
    */
    public void gotoMillisecond();
    
    /**
        Resets the minute of the hour for the base time expression.
    */
    public void gotoMinute(int minute);
    
    /**
        This moves the date and time to the current minute at this hour.
    */
    public void gotoMinute();
    
    /**
        Resets the numbered month within the year for the base time expressions.
    */
    public void gotoMonthOfYear(int monthOfYear);
    
    /**
        This moves the date and time to the current month at this year.
    */
    public void gotoMonthOfYear();
    
    /**
        Resets the second of the minute for the base time expression.
    */
    public void gotoSecond(int second);
    
    /**
        Moves the date and time to the current second at this minute.
    */
    public void gotoSecond();
    
    /**
        Resets the year for the base time expression.
    */
    public void gotoYear(int year);

    /**
        Moves back the current time by the given number of time units.
    */
    public void retreat(int value, String unit);
    
    /**
        Moves back the current time by the given time unit.
    */
    public void retreat(String unit);
    
    /**
        Moves the date and time backwards by the given time interval.
        @param interval The time interval to subtract.
    */
    public void subtract(String interval);

    /**
        Moves the date and time backwards by
        the given number of time units.
        @param value the number of specified units.
        @param unit the time unit.
    */
    public void subtract(int value, String unit);
}
