/*
 * Identifies an audit trail record by its long primary key; equality compares only the key, and
 * the hash keeps its low 32 bits.
 */
package prisato.logging.audittrail;

public class AuditTrailPkId extends AuditTrailPkOrTransactionId {
	private long pk;
	
	public long getPk() { return pk; }
	public int hashCode() { return (int) pk; }
	public boolean equals( Object obj ) {
		boolean result = false;
		if( obj instanceof AuditTrailPkId ) {
			AuditTrailPkId id = (AuditTrailPkId) obj;
			result = ( id.getPk() == pk );
		}
		return result;
		
	}

	public AuditTrailPkId( long pk ) {
		this.pk = pk;
	}
}
