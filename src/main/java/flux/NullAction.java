package flux;

/**
    This interface is implemented by an action
    that does nothing.
*/

public interface NullAction extends Action
{
}
