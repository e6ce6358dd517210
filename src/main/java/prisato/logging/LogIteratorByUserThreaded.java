/*
 * Remote log iterator whose log scan, and every next and hasNext call, go through a MessageThread
 * as MessageThread.Handler objects. The constructor submits a ScanByUser request to the
 * NonStreamable admin. The request filters by namespace, date range, level, logger, message text,
 * engine name and user name, and the constructor keeps the iterator that comes back. next and
 * hasNext then wrap that stored iterator in new Next and HasNext handlers and pass them to the
 * same thread.
 */
package prisato.logging;

import flux.EngineException;
import flux.NonStreamable;
import flux.logging.Level;
import flux.logging.LogEntry;
import flux.logging.LogIterator;

import prisato.rmi.AbstractRemoteThreaded;
import prisato.rmi.MessageThread;

import java.rmi.RemoteException;
import java.util.Date;

public class LogIteratorByUserThreaded extends AbstractRemoteThreaded implements LogIterator {

	/**
	 * Set once in the constructor from the scan result; every later call reads from it.
	 */
	private LogIterator iterator;
	
	/**
	 * The LogEntry class is loaded by name on first use, cached in logEntryClass, and passed to
	 * handleRequest with the handler.
	 */
	public LogEntry next() throws EngineException, RemoteException{
		return (LogEntry) thread.handleRequest(new Next(iterator), logEntryClass != null ? logEntryClass : (logEntryClass = loadClass("flux.logging.LogEntry")));
	}
	
	/**
	 * HasNext boxes its answer in a Boolean because doit returns Object; handleRequestForBoolean
	 * returns it as a primitive.
	 */
	public boolean hasNext() throws EngineException, RemoteException{
		return thread.handleRequestForBoolean(new HasNext(iterator));
	}
	
	
	private class Next implements MessageThread.Handler{
		private LogIterator iterator;

		public Object doit() throws EngineException, RemoteException{
			return iterator.next();
		}

		Next(LogIterator iterator){
			this.iterator = iterator;
		}
	}
	
	private class HasNext implements MessageThread.Handler{
		private LogIterator iterator;

		public Object doit() throws EngineException, RemoteException{
			return new Boolean(iterator.hasNext());
		}

		HasNext(LogIterator iterator){
			this.iterator = iterator;
		}
	}
	
	//class loading
	private static Class logIteratorClass;
	private static Class logEntryClass;
			
	/**
	 * A missing class is rethrown as NoClassDefFoundError, which is an Error, so callers need no
	 * checked exception handling.
	 */
	static Class loadClass(String className){
		try{
			return Class.forName(className);
		}catch(ClassNotFoundException e){
			throw new NoClassDefFoundError(e.getMessage());
		}
	}		
	
	/**
	 * The scan is requested here, during construction, so the stored iterator exists before any
	 * next or hasNext call.
	 */
	public LogIteratorByUserThreaded(int rmiPort, MessageThread thread, NonStreamable admin, String namespace, Date lowerBound, Date upperBound, Level loggingLevel, String logger, String messageFilter, String engineName, String username)throws EngineException, RemoteException {
		super(rmiPort, thread);
		this.iterator = (LogIterator) this.thread.handleRequest(new ScanByUser(admin,namespace,lowerBound,upperBound,loggingLevel,logger,messageFilter,engineName,username), logIteratorClass!=null ? logIteratorClass : (logIteratorClass=loadClass("flux.logging.LogIterator")));
	}

	/**
	 * Static, and holds only the admin and the filter values, so it keeps no reference to the
	 * iterator that is being constructed.
	 */
	private static class ScanByUser implements MessageThread.Handler{
		private NonStreamable admin;
		private final String namespace;
		private final Date lowerBound;
		private final Date upperBound;
		private final Level loggingLevel;
		private final String logger;
		private final String messageFilter;
		private final String engineName;
		private final String username;

		public Object doit() throws EngineException, RemoteException{
			return admin.scanLogsByUser( namespace, lowerBound, upperBound, loggingLevel, logger, messageFilter, engineName, username);
		}

		public ScanByUser(NonStreamable admin, String namespace, Date lowerBound, Date upperBound, Level loggingLevel, String logger, String messageFilter, String engineName, String username) {
			this.admin = admin;
			this.namespace = namespace;
			this.lowerBound = lowerBound;
			this.upperBound = upperBound;
			this.loggingLevel = loggingLevel;
			this.logger = logger;
			this.messageFilter = messageFilter;
			this.engineName = engineName;
			this.username = username;
		}

	}
	
}
