package prisato.logging.internal.sync;

import flux.logging.Logger;
import flux.logging.LoggerType;

import prisato.Master;
import prisato.database.TransactionHandler;
import prisato.database.UseAndCloseConnectionExternal;
import prisato.logging.LogEntryImpl;
import prisato.logging.internal.InternalAuditTrailEntry;
import prisato.logging.internal.InternalLogger;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

/**
 * Provides a one step log queueing designed to predictable performance logging.  This
 * step pushes the log and audit trail messages directly to the database.
 * <br/><br/>
 * This class extends InternalLogger.  It implements the auditToDB(), logToDB(), and
 * getLoggerType() methods.  The getLoggerType() returns the enum value
 * INTERNAL_SYNCHRONOUS.  logToDB() and auditToDB() immediately push
 * the message to the database.  Without a given connection, they run the work
 * through a TransactionHandler, which opens its own connection.  This
 * can make the time it takes to write a message more sporadic and unpredictable.
 */
public class InternalSyncLogger extends InternalLogger{
	
	
   /**
    * With a null connection the work runs through a TransactionHandler on a connection it opens
    * itself. Otherwise the entry is written on the caller's connection, inside the caller's
    * transaction.
    */
   public void auditToDB(InternalAuditTrailEntry internalAuditTrailEntry, Connection con)
        throws SQLException{
            if (con == null) {
                TransactionHandler handler = new TransactionHandler(master,
                    master.getSystemLogger());
                AuditTrailEntryPusher ap = new AuditTrailEntryPusher(internalAuditTrailEntry);
                handler.executeAndThrowSqlException(ap);
            } else {
                // A null filter set means filtering is off and every event is audited. Otherwise
                // only event names in the set are written, and other entries are dropped silently.
                Set auditTrailFilter = master.getConfiguration().getAuditTrailFilter();

                //Checking to see if AuditTrailFilterSet is turned off or the current
                //event is part of the filter set.
                if ((auditTrailFilter == null) ||
                        auditTrailFilter.contains(internalAuditTrailEntry.getEventName())) {
                    master.getStore().addAuditTrailEntry(con,
                        internalAuditTrailEntry);
                }
            }
	}
       
   	/**
   	 * Used when no connection is given. It applies the same filter rule as the given-connection
   	 * branch of auditToDB, so a change to one must be copied to the other.
   	 */
   	public class AuditTrailEntryPusher extends UseAndCloseConnectionExternal{
		private InternalAuditTrailEntry internalAuditTrailEntry;
            
		public void doDatabaseWork(Master master, Connection con, Logger log)
				throws Exception {
    		Set auditTrailFilter = master.getConfiguration().getAuditTrailFilter();
    		//Checking to see if AuditTrailFilterSet is turned off or the current 
    		//event is part of the filter set. 
    		if ((auditTrailFilter == null) ||
    				(auditTrailFilter.contains(internalAuditTrailEntry.getEventName())))
    			master.getStore().addAuditTrailEntry(con, internalAuditTrailEntry);
		}
	    	    
		public AuditTrailEntryPusher(InternalAuditTrailEntry internalAuditTrailEntry){
			this.internalAuditTrailEntry = internalAuditTrailEntry;
		}
	}
	
	
    /**
     * With a null connection the work runs through a TransactionHandler. Otherwise the entry is
     * written on the caller's connection. Log entries have no filter, unlike audit trail entries.
     */
    public void logToDB(LogEntryImpl logEntry, Connection con)
        throws SQLException{
            if (con == null) {
                // We are only loading the configuration right now.  We can catch the message
                // but we can't save it to the database yet.
                if (!master.isInitializing()) {
                    TransactionHandler handler = new TransactionHandler(master,
                        master.getSystemLogger());
                    LogEntryPusher logPusher = new LogEntryPusher(logEntry);
                    handler.executeAndThrowSqlException(logPusher);
                }
            } else {
                master.getStore().addLogEntry(con, logEntry);
            }
	}

	
	/**
	 * Used when no connection is given. It writes the entry unconditionally on the connection the
	 * handler supplies.
	 */
	public class LogEntryPusher extends UseAndCloseConnectionExternal{
		private LogEntryImpl logEntry;
		
		public void doDatabaseWork(Master master, Connection con, Logger log)
				throws Exception {
			master.getStore().addLogEntry(con, logEntry);
		}
		
	    
		public LogEntryPusher(LogEntryImpl logEntry){
			this.logEntry = logEntry;
		}
	}
		
	
	public LoggerType getLoggerType(){
		return LoggerType.INTERNAL_SYNCHRONOUS;
	}

	
	public InternalSyncLogger(Master master, String logger){
		super(master, logger);
	}

}
