/*
 * Empty common supertype for the key-based and transaction-based audit trail identifiers.
 */
package prisato.logging.audittrail;

public abstract class AuditTrailPkOrTransactionId {
}
