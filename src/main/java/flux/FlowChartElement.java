package flux;

import flux.file.FileTransferInfo;

import java.util.Date;

/**
    This interface represents an element of a
    FlowChart which contains all of the attributes
    of a FlowChart and can be used to retrieve
    interface references to them.
*/

public interface FlowChartElement extends FlowContextStatus
{
    /**
        Returns the average number of milliseconds it took the
        flowchart to run to completion.
        @return the average runtime of this flowchart in
        milliseconds.
    */
    public long getAverageRuntime();

    /**
        Retrieves the <CODE>Date</CODE> by which this flow
        chart must complete its run. A flow chart that does not
        complete its run before this time is said to have
        exceeded its deadline.
    */
    public java.util.Date getDeadline();

    /**
        Retrieves a {@link FileTransferInfo} object originally
        used to map data files into a FlowChartElement.
    */
    public FileTransferInfo getFileTransferInfo();

    /**
        Returns the flowchart name.
        @return the flowchart name.
    */
    public String getFlowChartName();

    /**
        Returns the number of flow contexts of this
        {@link FlowChart}.
    */ 
    public int getFlowContextCount();

    /**
        Retrieves the time at which this flow
        chart was started running.
        @return a <CODE>Date</CODE> object representing
        when this flow chart was started running.
    */
    public java.util.Date getStartOfRun();

    /**
        Retrieves the status of this FlowChartElement as a string.
        @return the flow chart status.
    */
    public String getStatus();

    /**
        Returns <CODE>true</CODE> if this
        element's deadline has passed, otherwise false.
    */
    public boolean isDeadlineExceeded();

    /**
        Returns <CODE>true</CODE> if this
        element is of a type can be skipped, otherwise false.
    */
    public boolean isSkippable();

    /**
        Returns <CODE>true</CODE> if this
        element is within its deadline window,
        otherwise false.
    */
    public boolean isWithinDeadlineWindow();
}
