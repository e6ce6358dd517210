/*
 * Immutable record of one predicted timer firing, holding the flow chart and trigger names, the
 * predicted and originally scheduled dates, the end date, the remaining count and the time
 * expression. compareTo orders elements by predicted firing date, then flow chart name, then
 * trigger name, so a sorted set holds them in firing order.
 */
package prisato;

import flux.ForecastElement;
import flux.TimeExpression;

import java.io.Serializable;
import java.util.Date;

public class ForecastElementImpl implements ForecastElement, Serializable, Comparable
{
    private final String flowChartName;
    private final Date endDate;
    private final Date predictedFiringDate;
    private final long remainingCount;
    private final TimeExpression timeExpression;
    private final String timerTriggerName;
    private final Date originalScheduledDate;

    public Date getEndDate() {
        return endDate;
    }

    public String getFlowChartName() {
        return flowChartName;
    }

    public Date getOriginalScheduledDate() {
        return originalScheduledDate;
    }


    public Date getPredictedFiringDate() {
        return predictedFiringDate;
    }

    public long getRemainingCount() {
        return remainingCount;
    }

    public TimeExpression getTimeExpression() {
        return timeExpression;
    }

    public String getTimerTriggerName() {
        return timerTriggerName;
    }



    /**
     * Casts its argument, so a non-ForecastElementImpl throws ClassCastException, and a null date
     * or name on either side throws NullPointerException. Two elements that match on all three
     * keys compare as 0, so a TreeSet keeps only one of them.
     */
    public int compareTo(Object o)
    {
        ForecastElementImpl other = (ForecastElementImpl) o;
        int i = this.getPredictedFiringDate().compareTo(other.getPredictedFiringDate());
        if (i != 0)
            return i;
        i = this.getFlowChartName().compareTo(other.getFlowChartName());
        if (i != 0)
            return i;
        return this.getTimerTriggerName().compareTo(other.getTimerTriggerName());
    }

    /**
     * The parameters are in a different order from the fields: the trigger name comes second and
     * the original scheduled date comes last.
     */
    public ForecastElementImpl(
        String flowChartName, String timerTriggerName, Date predictedFiringDate, Date endDate,
        long remainingCount, TimeExpression timeExpression, Date originalScheduledDate)
    {
        this.flowChartName = flowChartName;
        this.endDate = endDate;
        this.predictedFiringDate = predictedFiringDate;
        this.remainingCount = remainingCount;
        this.timeExpression = timeExpression;
        this.timerTriggerName = timerTriggerName;
        this.originalScheduledDate = originalScheduledDate;
    }
}
