package flux.audittrail.server;

/**
 * This interface is the superinterface for all audit trail events that are
 * generated when execution flows are finished.
 */
public interface FinishingExecutionFlowEvent extends AbstractServerEvent {
}
