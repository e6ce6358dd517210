package flux;

import java.io.Serializable;
import java.util.Date;

/**
    This interface is implemented by a cleanly encapsulated
    object which contains information about a flowchart run.
*/

public interface FlowChartRun extends Serializable
{
    /**
        Returns the <CODE>Date</CODE> at which this run finished.
        @return the time this run finished.
    */
    public Date getEndOfRun();

    /**
        Returns the flowchart name this object represents.
    */
    public String getFlowChartName();

    /**
        Returns the amount of time it took,
        in milliseconds, to run
        the associated flow chart to completion or partial
        completion.
        @return the runtime of this flowchart in
        milliseconds.
    */
    public long getRuntime();

    /**
        Returns the <CODE>Date</CODE> at which this run started.
    */
    public Date getStartOfRun();

    /**
        Returns <CODE>true</CODE> if this run finished prematurely.
    */
    public boolean isFinishedPrematurely();
}
