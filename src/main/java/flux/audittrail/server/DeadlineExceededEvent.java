package flux.audittrail.server;

import flux.audittrail.AbstractAuditTrailEvent;

import java.util.Date;

/**
 * This interface is implemented by the events that are generated when a
 * deadline is exceeded.
 */
public interface DeadlineExceededEvent extends AbstractAuditTrailEvent {
    /**
     * Like DeadlineApproachingEvent, it identifies the flow chart by name only and carries no flow
     * context.
     */
    Date getDeadline();

    String getFlowChartName();
}
