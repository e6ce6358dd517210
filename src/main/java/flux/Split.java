package flux;

/**
    This interface is implemented by a module
    that splits an execution path into two or
    more parallel branches.
    @see FlowChart
    @see Action
*/

public interface Split extends Action
{
}
