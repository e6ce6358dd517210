/*
 * Read-only record of one audit trail entry: the event name, its timestamp and message text, all
 * set by the constructor; the Date is kept as passed.
 */
package prisato.logging.audittrail;

import flux.audittrail.AuditTrailEntry;

import java.util.Date;

public class AuditTrailEntryImpl implements AuditTrailEntry {
	private String eventName;
	private Date timestamp;
	private String message;
	
	public String getAuditTrailEventName() { return eventName; }
	public Date getTimestamp() { return timestamp; }
	public String getMessage() { return message; }
	
	public AuditTrailEntryImpl(	String eventName, Date timestamp, String message ) {
		this.eventName = eventName;
		this.timestamp = timestamp;
		this.message = message;
	}
}
