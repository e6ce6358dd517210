package flux.audittrail.status;

import flux.audittrail.AbstractAuditTrailEvent;

import java.util.SortedSet;

/**
 * A summary of the engine contents: the flow chart count, the flow context
 * details, the heartbeat and the messaging information.
 */
public interface EngineContentsSummary extends AbstractAuditTrailEvent {
    /**
     * The flow context details and the messaging information are SortedSets, whose ordering comes
     * from the Comparable implementations of FlowContextDetails and MessagePublisherInfo.
     */
    long getFlowChartCount();

    SortedSet getFlowContextDetails();

    Heartbeat getHeartbeat();

    SortedSet getMessagingInformation();
}
