package flux;

/**
    This interface is implemented by a module
    that combines two or more parallel branches
    into a serial execution path.
*/

public interface Join extends Action
{
}
