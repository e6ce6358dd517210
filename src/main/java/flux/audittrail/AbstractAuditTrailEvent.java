package flux.audittrail;

/**
 * This interface is the superinterface for all audit trail events.
 */
public interface AbstractAuditTrailEvent {
    /**
     * The engine name, event name and transaction id are shared by every audit trail event, so
     * entries can be grouped per engine and transaction.
     */
    String getEngineName();

    String getName();

    String getTransactionId();
}
