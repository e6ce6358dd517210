package flux;

import java.io.Serializable;

/**
    This interface presents the state shared by all status
    information about a {@link FlowContext}: which flow context
    it is, its states and its priorities.
*/
public interface AbstractFlowContextStatus extends Serializable
{
    /**
        Returns the flow context's effective priority, which the
        engine uses to order flowcharts that are ready to run.
    */
    public int getEffectivePriority();

    /**
        Returns the flow context's identifier.
    */
    public long getId();

    /**
        Returns the flow context's name.
    */
    public String getName();

    /**
        Returns the flow context's priority.
    */
    public int getPriority();

    /**
        Returns the flow context's sub state.
    */
    public SubState getSubState();

    /**
        Returns the flow context's super state.
    */
    public SuperState getSuperState();
}
