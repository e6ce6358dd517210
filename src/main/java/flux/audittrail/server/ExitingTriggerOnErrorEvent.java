package flux.audittrail.server;

import flux.audittrail.AbstractExitingMethodWithErrorEvent;

/**
 * This interface is the superinterface for all audit trail events that are
 * generated when a trigger to be handled by the engine throws an exception.
 */
public interface ExitingTriggerOnErrorEvent extends AbstractServerEvent, AbstractExitingMethodWithErrorEvent, AbstractActionOrTriggerName {
}
