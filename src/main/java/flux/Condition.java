package flux;

/**
    A condition guards a {@link Flow}. It is an expression over
    the result of the flow's source action and the flow context's
    variables, or one of the special conditions: else, error,
    error with rollback and error without rollback.
*/
public interface Condition extends java.io.Serializable
{
    /**
        Returns the condition's expression.
    */
    public String getExpression();

    /**
        Returns whether this is the else condition, which holds
        when no other condition of the action holds.
    */
    public boolean isElse();

    /**
        Returns whether this is an error condition.
    */
    public boolean isError();

    /**
        Returns whether this is an error condition that rolls back
        the transaction.
    */
    public boolean isErrorWithRollback();

    /**
        Returns whether this is an error condition that does not
        roll back the transaction.
    */
    public boolean isErrorWithoutRollback();

    /**
        Returns whether this condition holds unconditionally.
    */
    public boolean isTrue();

    /**
        Returns whether this condition holds in the given flow context.
    */
    public boolean isTrue(FlowContext flowContext) throws EngineException;
}
