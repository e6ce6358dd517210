package flux.audittrail.client;

import flux.audittrail.AbstractExitingMethodWithErrorEvent;

/**
 * This interface is the superinterface for all events that are generated when
 * a method is exited because an exception has occurred.
 */
public interface ExitingCallWithErrorEvent extends AbstractCallEvent, AbstractExitingMethodWithErrorEvent {
}
