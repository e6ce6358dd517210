package flux.audittrail.client;

import flux.audittrail.AbstractExitingMethodEvent;

/**
 * This interface is the superinterface for all events that are generated when
 * a method is exited normally.
 */
public interface ExitingCallEvent extends AbstractCallEvent, AbstractExitingMethodEvent {
}
