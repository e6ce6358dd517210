package flux.audittrail.client;

import flux.audittrail.AbstractAuditTrailEvent;

/**
 * This interface is the superinterface for all method call audit trail
 * events.
 */
public interface AbstractCallEvent extends AbstractAuditTrailEvent {
    /**
     * The method name together with the parameter types identifies an overloaded method exactly.
     */
    String getMethodName();

    Class[] getMethodParameterTypes();

    Class getResultType();

    String getUsername();
}
