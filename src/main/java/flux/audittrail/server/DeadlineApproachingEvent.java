package flux.audittrail.server;

import flux.audittrail.AbstractAuditTrailEvent;

import java.util.Date;

/**
 * This interface is implemented by the events that are generated when a
 * deadline is approaching.
 */
public interface DeadlineApproachingEvent extends AbstractAuditTrailEvent {
    /**
     * This event extends AbstractAuditTrailEvent rather than AbstractServerEvent, so it carries
     * the flow chart name and no flow context.
     */
    Date getDeadline();

    String getFlowChartName();
}
