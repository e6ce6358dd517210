package flux;

import java.util.Date;

/**
    This interface represents an element of
    information about a flowchart forecast.
*/

public interface ForecastElement
{
    /**
        Returns the end date of the range used to
        forecast flowcharts.
        @return the date
    */
    public Date getEndDate();

    /**
        Returns the name of the flowchart
        that will be fired.
    */
    public java.lang.String getFlowChartName();


    /**
        Returns the date a flowchart will fire.
        @return the date a flowchart will fire.
    */
    public Date getPredictedFiringDate();

    /**
        Returns the number of times the flow chart will
        automatically fire during the forecast period.
        @return the number of times a flow
        may fire
    */
    public long getRemainingCount();

    /**
        Returns the time expression of the trigger.
        @return the firing pattern for this flow.
    */
    public TimeExpression getTimeExpression();
    
    /**
        Returns the trigger name.
        @return the name of the timer trigger.
    */
    public java.lang.String getTimerTriggerName();
}
