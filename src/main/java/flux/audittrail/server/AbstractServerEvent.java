package flux.audittrail.server;

import flux.audittrail.AbstractAuditTrailEvent;
import flux.audittrail.AuditTrailFlowContext;

/**
 * This interface is the superinterface for all server audit trail events.
 */
public interface AbstractServerEvent extends AbstractAuditTrailEvent {
    /**
     * The id is a Long object, not a primitive long, so it can be null.
     */
    AuditTrailFlowContext getFlowContext();

    Long getFlowContextId();
}
