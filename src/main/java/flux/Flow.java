package flux;

import flux.messaging.RuntimeMessageDefinition;

import java.util.Map;
import java.util.Set;

/**
    A flow leads from one {@link Action} to another. The engine
    follows it when its source action has run and its
    {@link Condition} holds. A flow can raise and clear signals,
    map data from one action to the next and publish a checkpoint
    message.
*/
public interface Flow extends java.io.Serializable
{
    /**
        Returns the name of the publisher that the checkpoint
        message of this flow is published through.
    */
    public String getCheckpointPublisherName();

    /**
        Returns the definition of the checkpoint message published
        when this flow is followed.
    */
    public RuntimeMessageDefinition getCheckpointMessageDefinition();

    /**
        Returns the condition that guards this flow.
    */
    public Condition getCondition();

    /**
        Returns the data map applied when this flow is followed.
    */
    public Map getRuntimeDataMap();

    /**
        Returns the signals cleared when this flow is followed.
    */
    public Set getSignalsToClear();

    /**
        Returns the signals raised when this flow is followed.
    */
    public Set getSignalsToRaise();

    /**
        Returns the action this flow leads from.
    */
    public Action getSourceAction();

    /**
        Returns the action this flow leads to.
    */
    public Action getTargetAction();

    /**
        Sets the checkpoint message published through the named
        publisher when this flow is followed.
    */
    public void setCheckpoint(String checkpointPublisherName, RuntimeMessageDefinition checkpointMessageDefinition);

    /**
        Sets the condition that guards this flow.
    */
    public void setCondition(String condition);

    /**
        Sets the data map applied when this flow is followed.
    */
    public void setRuntimeDataMap(Map runtimeDataMap);

    /**
        Sets the signals cleared when this flow is followed.
    */
    public void setSignalsToClear(Set signals);

    /**
        Sets the signals raised when this flow is followed.
    */
    public void setSignalsToRaise(Set signals);
}
