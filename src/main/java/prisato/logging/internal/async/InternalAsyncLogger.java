package prisato.logging.internal.async;

import flux.logging.LoggerType;

import prisato.Master;
import prisato.logging.LogEntryImpl;
import prisato.logging.internal.DbLoggerThread;
import prisato.logging.internal.InternalAuditTrailEntry;
import prisato.logging.internal.InternalLogger;

import java.sql.Connection;

/**
 * Provides a two step log queueing designed to provide higher performance logging.  The first
 * step hands the log message to a database logger thread.  The 
 * second step is the thread writing the queued entries to the database.
 * <br/><br/>
 * This class extends InternalLogger.  It implements auditToDB(), logToDB(), getLoggerType(),
 * clearAuditTrailQueue() and clearLogQueue().  The two clear methods
 * remove all the entries in the respective queue.  The getLoggerType() returns the enum value
 * INTERNAL_ASYNCHRONOUS.  logToDB() and auditToDB() pass their parameter to the logger thread.
 */
public class InternalAsyncLogger extends InternalLogger{

	/**
	 * Set in the constructor from DbLoggerThread.getLoggerThread, so the database work for every
	 * logger built with the same master and file logger thread goes to the thread that call
	 * returns.
	 */
	protected DbLoggerThread dbLoggerThread;
	

	/**
	 * The connection is ignored. The entry is only queued, so any audit trail filtering has to
	 * happen on the logger thread, not here.
	 */
	public void auditToDB(InternalAuditTrailEntry internalAuditTrailEntry, Connection con){
		dbLoggerThread.audit(internalAuditTrailEntry);
	}
	
	
	/**
	 * The connection is ignored. The entry is queued and this method returns without waiting for
	 * the database write.
	 */
	public void logToDB(LogEntryImpl logEntry, Connection con){
		dbLoggerThread.log(logEntry);
	}
	
	
	public void clearAuditTrailQueue(){
		dbLoggerThread.clearAuditTrailQueue();
	}
	
	
	public void clearLogQueue(){
		dbLoggerThread.clearLogQueue();
	}
	
	
	public LoggerType getLoggerType(){
		return LoggerType.INTERNAL_ASYNCHRONOUS;
	}
	
	
	public InternalAsyncLogger(Master master, String logger){
		super(master, logger);
		// fileLoggerThread comes from the superclass, so super(master, logger) must run first or
		// it would still be unset here.
		dbLoggerThread = DbLoggerThread.getLoggerThread(master, fileLoggerThread);
	}

}
