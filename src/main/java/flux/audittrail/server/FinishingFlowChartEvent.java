package flux.audittrail.server;

/**
 * This interface is the superinterface for all audit trail events that are
 * generated when flow charts are finished.
 */
public interface FinishingFlowChartEvent extends AbstractServerEvent {
}
