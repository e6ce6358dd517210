package flux;

/**
    This interface is implemented by an action that runs
    one flow inside of another flow.
*/

public interface SubFlowChartAction extends Action
{
    /**
        Returns the {@link FlowChart} to be run.
        @return the {@link FlowChart} object.
    */
    public FlowChart getSubFlowChart();

    /**
        Determines if the flowchart is run synchronously
        with this execution path.
        @return <CODE>true</CODE> if the flow runs synchronously.
    */
    public boolean isSynchronous();

    /**
        Sets the {@link FlowChart} to be run.
        @param subFlowChart the new flowchart.
    */
    public void setSubFlowChart(FlowChart subFlowChart);

    /**
        Sets whether the flowchart is run synchronously
        with this execution path.
        @param synchronous <CODE>true</CODE> to run synchronously.
    */
    public void setSynchronous(boolean synchronous);
}
