package flux;

/**
    An action that decides which way its flowchart goes. It
    passes on the result of the action before it, and its
    outgoing flows branch on that result through their
    conditions.
*/
public interface Decision extends Action
{
}
