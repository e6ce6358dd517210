package flux.audittrail.server;

import flux.audittrail.AbstractExitingMethodWithErrorEvent;

/**
 * This interface is the superinterface for all audit trail events that are
 * generated when an action to be handled by the engine throws an exception.
 */
public interface ExitingActionOnErrorEvent extends AbstractServerEvent, AbstractExitingMethodWithErrorEvent, AbstractActionOrTriggerName {
}
