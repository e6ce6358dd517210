package flux.audittrail.client;

/**
 * This interface is the superinterface for the audit trail events that are
 * generated when a J2SE transaction has been committed.
 */
public interface J2seTransactionCommittedEvent extends AbstractCallEvent {
}
