package flux.audittrail.server;

import flux.SubState;

/**
 * This interface is the superinterface for all audit trail events that are
 * generated when execution flows are deferred.
 */
public interface DeferringExecutionFlowEvent extends AbstractServerEvent {
    /**
     * The sub-state and the name of the action at the point the flow was deferred.
     */
    SubState getState();

    String getAction();
}
