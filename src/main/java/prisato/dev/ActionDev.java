package prisato.dev;

import flux.Action;

/**
 * Extends {@link flux.Action} and {@link prisato.dev.ActionTriggerDev}.
 *
 */
public interface ActionDev extends Action, ActionTriggerDev, Cloneable {

}
