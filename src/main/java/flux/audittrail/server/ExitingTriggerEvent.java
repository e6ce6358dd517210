package flux.audittrail.server;

import flux.audittrail.AbstractExitingMethodEvent;

/**
 * This interface is the superinterface for all audit trail events that are
 * generated when a trigger to be handled by the engine is exited normally.
 */
public interface ExitingTriggerEvent extends AbstractServerEvent, AbstractExitingMethodEvent, AbstractActionOrTriggerName {
}
