package flux;

/**
    This interface represents a listener for an Action
    that persists variables.
*/

public interface PersistentVariableListener
{
    /**
        Executes after the engine creates a variable.
    */
    public void createdVariable() throws Exception;

    /**
        Executes before the engine persists a variable.
    */
    public void persistingVariable() throws Exception;
}
