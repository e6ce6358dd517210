/*
 * Adds a transaction ID to a primary key; equality and hashing still use the key alone.
 */
package prisato.logging.audittrail;

public class AuditTrailTransactionId extends AuditTrailPkId {
	private String transactionId;
    public String getTransactionId() { return transactionId; }
	public AuditTrailTransactionId(String transactionId, long pk) {
		super(pk);
		this.transactionId = transactionId;
	}
}
