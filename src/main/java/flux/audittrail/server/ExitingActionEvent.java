package flux.audittrail.server;

import flux.audittrail.AbstractExitingMethodEvent;

/**
 * This interface is the superinterface for all audit trail events that are
 * generated when an action to be handled by the engine is exited normally.
 */
public interface ExitingActionEvent extends AbstractServerEvent, AbstractExitingMethodEvent, AbstractActionOrTriggerName {
}
