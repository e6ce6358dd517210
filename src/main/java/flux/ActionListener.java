package flux;

/**
    This interface must be implemented by a listener
    that a {@link JavaAction} calls when it runs. The
    listener runs locally within the engine's JVM. It
    needs a public no-argument constructor; a new
    instance is made for every call.
*/
public interface ActionListener
{
    /**
        Fired when the action runs.
        @param flowContext the flow context, holding the
               action's key and the flowchart's variables.
        @return The result for the flowchart's next action, if any.
    */
    public Object actionFired(KeyFlowContext flowContext)
     throws Exception;
}
