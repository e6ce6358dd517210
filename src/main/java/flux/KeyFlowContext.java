package flux;

/**
    This interface extends {@link FlowContext} while
    providing a reference to a key object.
*/
public interface KeyFlowContext extends FlowContext
{
    /**
     * Unlike most accessors on FlowContext, this one may throw EngineException.
     */
    public Object getKey() throws EngineException;
}
