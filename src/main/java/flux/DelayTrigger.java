package flux;

import java.io.Serializable;
import java.util.Date;

/**
 * A trigger that waits for the delay of a time expression, such as "+1m", each time the flow
 * reaches it, up to a count of firings or an expiration date.
 */
public interface DelayTrigger extends Trigger
{
    /**
     * The result of a delay trigger: <code>result</code> is <code>true</code> when it fired and
     * <code>false</code> when it expired.
     */
    public static class Delay_Result implements Serializable, Cloneable
    {
        /**
         * This is true when the trigger fired. It is false when the trigger expired, and then the
         * flow set with setExpirationFlow is taken.
         */
        public boolean result;

        public Object clone() throws CloneNotSupportedException
        {
            // The only field is a boolean, so the shallow copy from Object.clone is a complete
            // copy.
            return super.clone();
        }
    }

    /**
     * Returns the number of firings, or a negative number for no limit.
     */
    public long getCount();

    public String getDelayTimeExpression();

    public Date getExpirationDate();

    public String getExpirationTimeExpression();

    public long getRemainingCount();

    public Date getScheduledTriggerDate();

    public void setCount(long count);

    public void setDelayTimeExpression(String timeExpression) throws EngineException;

    /**
     * Sets the flow taken when the trigger expires.
     */
    public void setExpirationFlow(Action action);

    public void setExpirationTimeExpression(String timeExpression) throws EngineException;
}
