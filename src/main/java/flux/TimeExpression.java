package flux;

import java.io.Serializable;
import java.util.Date;
import java.util.TimeZone;

/**
    This interface represents a time expression used
    by an action or trigger to describe when it fires.
*/

public interface TimeExpression extends Serializable
{
    /**
        Accepts a time expression and parses it.
        @param text The firing set expression.
    */
    public void accept(String text) throws EngineException;
    
    /**
        Gets the pattern's business interval.
    */
    public AllowableBusinessInterval getBusinessInterval();

    /**
        Gets the time zone for this time expression.
        @return the time zone.
    */
    public TimeZone getTimeZone();

    /**
        Returns the next moment in time in the firing pattern.
        @return a {@link Date}.
    */
    public Date next() throws EngineException;
    
    /**
        Returns the next moment in time in the firing pattern
        relative to the given reference <CODE>date</CODE>.
        @param date A given reference Date.
        @return a {@link Date}.
    */
    public Date next(Date date) throws EngineException;
    /**
        Resets this iterator back to the beginning.
    */
    public void reset();
    
    /**
        Sets the business interval for which
        this pattern will evaluate.
        @param interval the new interval.
    */
    public void setBusinessInterval(AllowableBusinessInterval interval);

    /**
        Sets the time zone in which this time
        expression operates.
    */
    public void setTimeZone(TimeZone zone);
}
