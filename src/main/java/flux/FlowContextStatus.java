package flux;

/**
    This interface presents status information for a
    {@link FlowContext}.
*/

public interface FlowContextStatus extends AbstractFlowContextStatus
{
    /**
        Returns the error result of an action that has failed.
    */
    public ErrorResult getFailureErrorResult();
}
