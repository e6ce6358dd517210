package flux;

import java.io.Serializable;
import java.util.Date;
import java.util.TimeZone;

/**
 * A trigger that fires at the times of a time expression, either a relative one such as "+1H" or
 * a cron-style one such as "0 0 0 9 * * MON-FRI", until an end date or a count of firings is
 * reached.
 */
public interface TimerTrigger extends Trigger
{
    /**
     * The result of a timer trigger: <code>result</code> is <code>true</code> when it fired and
     * <code>false</code> when it expired.
     */
    public static class Timer_Result implements Serializable, Cloneable
    {
        public boolean result;

        /**
         * The only field is a primitive, so the shallow copy from super.clone shares nothing with
         * the original.
         */
        public Object clone() throws CloneNotSupportedException
        {
            return super.clone();
        }
    }

    public AllowableBusinessInterval getBusinessInterval();

    /**
     * Returns the number of firings, or a negative number for no limit.
     */
    public long getCount();

    public Date getEndDate();

    public String getEndTimeExpression();

    public Date getLastTriggerDate();

    public String getLateTimeWindow();

    public boolean getMakeupFiring();

    /**
     * The number of firings still left, as opposed to the total limit from getCount.
     */
    public long getRemainingCount();

    public Date getScheduledTriggerDate();

    public String getTimeExpression();

    public TimeZone getTimeZone();

    public void setBusinessInterval(AllowableBusinessInterval businessInterval);

    /**
     * Following getCount, a negative count means no limit.
     */
    public void setCount(long count);

    public void setEndDate(Date endDate);

    public void setEndTimeExpression(String endTimeExpression) throws EngineException;

    /**
     * Sets the flow taken when the trigger expires.
     */
    public void setExpirationFlow(Action action);

    public void setLateTimeWindow(String lateTimeWindowTimeExpression) throws EngineException;

    /**
     * Sets the late window and the makeup-firing flag in one call. The flag can also be set alone
     * through setMakeupFiring.
     */
    public void setLateTimeWindow(String timeExpression, boolean enableMakeupFiring) throws EngineException;

    public void setMakeupFiring(boolean enableMakeupFiring);

    public void setScheduledTriggerDate(Date triggerDate);

    /**
     * Takes a relative expression such as "+1H" or a cron-style one, as described on the
     * interface.
     */
    public void setTimeExpression(String timeExpression) throws EngineException;

    public void setTimeZone(TimeZone timeZone);
}
