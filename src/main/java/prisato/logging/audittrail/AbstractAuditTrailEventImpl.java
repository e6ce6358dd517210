/*
 * Holds the event name, engine name and transaction ID shared by audit trail events, set once
 * through the constructor; name is protected so subclasses can change it.
 */
package prisato.logging.audittrail;

import flux.audittrail.AbstractAuditTrailEvent;

public class AbstractAuditTrailEventImpl implements AbstractAuditTrailEvent {

    protected String name;
    private String engineName;
    private String transactionId;
    
    public String getEngineName() {
        return engineName;
    }

    public String getName() {
        return name;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public AbstractAuditTrailEventImpl(String name, String engineName,
            String transactionId) {
    	this.name = name;
    	this.engineName = engineName;
    	this.transactionId = transactionId;
    }
    
}
