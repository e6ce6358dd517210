package flux;

/**
    This interface represents a trigger that fires
    only when triggered manually.
*/

public interface ManualTrigger extends Trigger
{
}
