package flux.audittrail.server;

/**
 * This interface is the superinterface for the audit trail events that are
 * generated when a transaction has been rolled back.
 */
public interface TransactionRolledBackEvent extends AbstractServerEvent {
}
