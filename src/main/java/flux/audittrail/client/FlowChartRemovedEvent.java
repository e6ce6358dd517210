package flux.audittrail.client;

import flux.FlowChart;
import flux.audittrail.AbstractAuditTrailEvent;

/**
 * This interface is the superinterface for the events that are generated
 * when a flow chart is removed.
 */
public interface FlowChartRemovedEvent extends AbstractAuditTrailEvent {
    /**
     * The flow chart that was removed, reported after its removal.
     */
    FlowChart getFlowChart();
}
