package prisato;

import flux.DelayTrigger;

/**
 * The result a delay trigger hands to its flows.
 */
public class DelayTriggerResult extends DelayTrigger.Delay_Result
{
}
