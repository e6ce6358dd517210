package flux;

import java.io.Serializable;

/**
    This interface is a serializable version of
    {@link KeyFlowContext}, so it may be delivered
    over RMI to a remote JVM.
*/

public interface RemoteKeyFlowContext extends Serializable
{
    /**
        Returns the name of the action from which this
        context was derived.
    */
    public String getActionName();

    /**
        Returns the name of the flowchart from which this
        context was derived.
    */
    public String getFlowChartName();

    /**
        Returns this flow context's key, if any.
    */
    public Object getKey();
}
