/*
 * Groups the audit trail entries of one transaction with its engine, namespace, user, group and
 * transaction ID; equality, hashing and toString all rest on the last entry primary key.
 */
package prisato.logging.audittrail;

import flux.audittrail.AuditTrailTransaction;

import java.util.List;

public class AuditTrailTransactionImpl implements AuditTrailTransaction {
	private List entries;
	private String engine;
	private String namespace;
	private String user;
	private String group;
	private String transactionID;
	/**
	 * Defaults to 0 until setLastAuditTrailEntryPk is called; set it before using the object as a
	 * hash key, since changing it changes the hash code.
	 */
	private long lastAuditTrailEntryPk;
	
    public List getAuditTrailEntries() { return entries; }
    public String getEngineName() { return engine; }
    public String getNamespace() { return namespace; }
    public String getGroupname() { return group; }
    public String getTransactionId() { return transactionID; }
    public long getLastAuditTrailEntryPk() { return lastAuditTrailEntryPk; }
    public void setLastAuditTrailEntryPk( long pk ) {
    	this.lastAuditTrailEntryPk = pk;
    }
    public String getUsername() { return user; }
    /**
     * Appends to the list handed to the constructor, which is stored without copying, so the
     * caller sees the added entries too.
     */
    public void addEntry( AuditTrailEntryImpl entry ) { entries.add( entry ); }
    public int hashCode() {
    	return (int) lastAuditTrailEntryPk;
    }
    public boolean equals( Object obj ) {
    	boolean result = false;
    	if( obj instanceof AuditTrailTransactionImpl ) {
    		AuditTrailTransactionImpl trans = (AuditTrailTransactionImpl) obj;
    		result = ( trans.getLastAuditTrailEntryPk() == lastAuditTrailEntryPk );
    	}
    	return result;
    }
    public String toString() {
    	return String.valueOf( lastAuditTrailEntryPk );
    }
	
	public AuditTrailTransactionImpl(List entries, String engine,
			String namespace, String user, String group, String transactionID ) {
		this.entries = entries;
		this.engine = engine;
		this.namespace = namespace;
		this.user = user;
		this.group = group;
		this.transactionID = transactionID;
	}
}
