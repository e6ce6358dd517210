/*
 * Holds one audit trail event: engine, event, transaction, namespace, user, group, action, thread,
 * logger and run-history values, all set once in the constructor, with getters and no setters.
 * DbLoggerThread stores these through the store and filters them by event name; toString gives a
 * single tab-separated line for text output.
 */
package prisato.logging.internal;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class InternalAuditTrailEntry {
	
	//**************************************************************************
	// Members
	//**************************************************************************
	private String engineName;
	private String eventName;
	private String transactionId;
	private String namespace;	
	private String actionName;
	private String user;	
	private String group;	
	private Timestamp timestamp;
	private String message;
	private String threadName;
	private Long fkRunHistoryPk;	

	//just for printout purposes
	private String logger;
	
	//**************************************************************************
	// Access methods
	//**************************************************************************
	
	public String getActionName() {
		return actionName;
	}
	
	public Long getFkRunHistoryPk() {
		return fkRunHistoryPk;
	}
	
	public String getEngineName(){
		return engineName;
	}

	public String getEventName(){
		return eventName;
	}
	
	public String getTransactionId(){
		return transactionId;
	}
	
	public String getNamespace(){
		return namespace;
	}
	
	public String getUser()
	{
		return user;
	}
	
	public String getGroup()
	{
		return group;
	}
	
	public Timestamp getTimestamp(){
		return timestamp;
	}

	public String getMessage(){
		return message;
	}
	
	//**************************************************************************
	// Utility methods
	//**************************************************************************
	/** Return the log entry as a string, this string ready to be printed on the screen. */
	public String toString() {
		
		// Builds eleven tab-separated columns: timestamp, engine, logger, event, transaction,
		// group, user, namespace, action, bracketed thread name and message.
		StringBuffer sb = new StringBuffer();

		// A new formatter per call, using the JVM default time zone with the zone name appended.
		sb.append( (new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss.SSS z")).format(timestamp) ); //this is in the local timezone
		sb.append("\t");
		// Engine, transaction, group, user, namespace and action leave an empty column when null,
		// so the tab positions stay fixed; logger, event, thread and message are appended as they
		// are, and a null there prints as the text null.
		if (engineName != null)
			sb.append( engineName ); //FluxEngine1
		
		sb.append("\t");
		sb.append( logger );  //audittrail
		sb.append("\t");
		sb.append( eventName ); //action start, flowchart start, etc.
		sb.append("\t");
		if (transactionId != null)
			sb.append( transactionId ); //transaction0
		
		sb.append("\t");
		if (group != null)
			sb.append(group); //defaultcorporationgroup
		
		sb.append("\t");
		if (user != null)
			sb.append(user); //defaultuser
		
		sb.append("\t");
		if (namespace != null)
			sb.append( namespace );  //namespace
		
		sb.append("\t");
		if (actionName != null)
			sb.append(actionName); //test action
		
		sb.append("\t[");
		sb.append( threadName ); //thread0
		sb.append("]");
		
		sb.append("\t");
		sb.append( message ); //2008/03/31 10:48:35 Action name: Activity3 returns...
	
		return sb.toString();
	}

	//**************************************************************************
	// Constructors
	//**************************************************************************
	public InternalAuditTrailEntry(String engineName, String eventName, String transactionId, String namespace, String user, String group, Timestamp timestamp, String message,
			String logger, String threadName, String actionName, Long fkRunHistoryPk)
	{	
		// The parameter order differs from the field order: user precedes group, and logger and
		// threadName follow message, so callers must match the signature exactly.
		this.engineName = engineName;
		this.eventName = eventName;
		this.transactionId = transactionId;
		this.namespace = namespace;	
		this.actionName = actionName;
		this.user = user;
		this.group = group;
		this.timestamp = timestamp;
		this.message = message;
		this.logger = logger;
		this.threadName = threadName;
		this.fkRunHistoryPk = fkRunHistoryPk;
	}
}
