package flux;

/**
    A trigger is an action that waits for an event, such as
    a time, a file or a message, before its flowchart goes on.
    A trigger's flows are followed when it fires.
*/
public interface Trigger extends Action
{
}
