package prisato.logging.internal;

import flux.logging.LogEntry;
import flux.logging.Logger;

import prisato.Master;
import prisato.database.TransactionHandler;
import prisato.database.UseAndCloseConnectionInternal;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Set;

/**
 * Background logger that drains the shared logQueue into the database. SQL failures from a pass
 * are written to the file logger rather than back into this queue.
 */
public class DbLoggerThread extends LoggerThread {

	//**************************************************************************
	// Statics
	//**************************************************************************
	private static final String NAME = "Database Logger";
	/**
	 * Upper bound on entries written by one persistNextLogChunk call. A longer queue is drained
	 * over several calls.
	 */
	private static final int CHUNK_SIZE = 500;  //number of objects to persist each time
	private static final long SLEEP_TIME = 3000;  //sleeps 3 seconds
	//**************************************************************************
	// Class variables
	//**************************************************************************
	private FileLoggerThread fileLoggerThread;
	
	//**************************************************************************
	// Factory methods
	//**************************************************************************

	public static DbLoggerThread getLoggerThread(Master master, FileLoggerThread fileLoggerThread) {

		// One thread per Master. Later calls return the stored thread and ignore the
		// fileLoggerThread argument.
		if (master.getDbLoggerThread() == null) {

			DbLoggerThread dbLoggerThread = new DbLoggerThread(master, fileLoggerThread);
			dbLoggerThread.start();
			master.setDbLoggerThread(dbLoggerThread);
		}
		return master.getDbLoggerThread();
	}
	
	//**************************************************************************
	// Utility  methods
	//**************************************************************************
	/**
	 * This method removes only the audit trail objects from the waiting to be logged
	 * object queue.
	 */
	public void clearAuditTrailQueue() {

		//lock down list so noone else can add to the queue
		synchronized (logQueue) {
			// Removal goes through the iterator, which keeps the traversal valid while entries are
			// dropped.
			Iterator iterator = logQueue.iterator();

			while (iterator.hasNext()) {
				Object next = iterator.next();
				// Only audit trail entries are dropped. LogEntry objects stay queued, in their
				// original order.
				if (next instanceof InternalAuditTrailEntry) {
					iterator.remove();
				}
			}
		}
	}

	/**
	 * This method removes only the common log objects from the waiting to be logged
	 * object queue.
	 */
	public void clearLogQueue() {

		//lock down list so noone else can add to the queue
		synchronized (logQueue) {
			Iterator iterator = logQueue.iterator();

			while (iterator.hasNext()) {
				Object next = iterator.next();
				// Mirror of clearAuditTrailQueue: only LogEntry objects go, and audit trail
				// entries stay queued.
				if (next instanceof LogEntry) {
					iterator.remove();
				}
			}
		}
	}

	/**
	 * This is the actual method that persist the object taken from the queue to 
	 * log's destination.
	 */
	public void persistNextLogChunk() {

		// While the master is still initializing nothing is written. Entries stay queued for a
		// later call.
		if (!master.isInitializing()) {
			
			TransactionHandler handler = new TransactionHandler(master, master.getSystemLogger());
			LogPusher logPusher = new LogPusher();
			
			try {
				
				// SQL failures come back as SQLException and go to the file logger, so a database
				// failure is not reported through this database logger.
				handler.executeAndThrowSqlException(logPusher);
			} catch (SQLException ex) {
				
				fileLoggerThread.log(ex);
			}
		}
	}

	/**
	 * This is called by the thread base class
	 */
	public void removeThread() {
		
		// Clears both the database and file logger references, so the next getLoggerThread calls
		// build new threads.
		this.master.setDbLoggerThread(null);
		this.master.setFileLoggerThread(null);
	}
	
	//**************************************************************************
	// Constructors
	//**************************************************************************
	private DbLoggerThread(Master master, FileLoggerThread fileLoggerThread) {

		super(master, SLEEP_TIME, NAME);
		
		this.fileLoggerThread = fileLoggerThread;
	}
	
	/**
	 * Moves at most CHUNK_SIZE entries through the given connection. The queue is checked on every
	 * iteration, so once it empties the remaining iterations do nothing.
	 */
	public class LogPusher extends UseAndCloseConnectionInternal{
		
		public void doDatabaseWork(Master master, Connection con, Logger log) throws Exception {
			
			for (int i = 0; i < CHUNK_SIZE; i++) {
				
				if (logQueue.size() > 0) {
					
					// Takes the oldest entry first. It is removed before it is stored, so an entry
					// whose write throws is not requeued.
					Object obj = logQueue.remove(0);

					if (obj instanceof LogEntry) {
						
						LogEntry logEntry = (LogEntry) obj;
						master.getStore().addLogEntry(con, logEntry);

					} else if (obj instanceof InternalAuditTrailEntry){
						
						InternalAuditTrailEntry ae = (InternalAuditTrailEntry) obj;
						Set auditTrailFilter = master.getConfiguration().getAuditTrailFilter();
						
						// A null filter stores every audit event. Otherwise only event names in
						// the set are stored, and the rest are discarded.
						if (auditTrailFilter == null || auditTrailFilter.contains(ae.getEventName()))
							master.getStore().addAuditTrailEntry(con, ae);
					}
				}
			}			
		}
		
		public LogPusher() {
			super(false);
		}
	};
}
