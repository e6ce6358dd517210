/*
 * Remote log iterator whose log scan, and every next and hasNext call, go through a MessageThread
 * as MessageThread.Handler objects. One constructor scans by namespace, date range, level, logger,
 * message filter and engine name through scanLogs. The other adds a group name and uses
 * scanLogsByGroup. Both store the iterator the admin returns, and next and hasNext wrap that same
 * iterator in new handlers for each call.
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

public class LogIteratorThreaded extends AbstractRemoteThreaded implements LogIterator {

	/**
	 * Set in whichever constructor ran; next and hasNext always read from it.
	 */
	private LogIterator iterator;
	
	public LogEntry next() throws EngineException, RemoteException{
		// The LogEntry class is loaded by name on first use and cached in logEntryClass, then
		// passed to handleRequest along with the handler.
		return (LogEntry) thread.handleRequest(new Next(iterator), logEntryClass != null ? logEntryClass : (logEntryClass = loadClass("flux.logging.LogEntry")));
	}
	
	public boolean hasNext() throws EngineException, RemoteException{
		// HasNext returns a Boolean because doit must return Object; handleRequestForBoolean hands
		// back the primitive.
		return thread.handleRequestForBoolean(new HasNext(iterator));
	}
	
	
	/**
	 * An inner class that captures its own copy of the iterator when it is built; doit only
	 * advances that iterator.
	 */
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
	 * ClassNotFoundException is turned into NoClassDefFoundError, an unchecked Error, so the lazy
	 * lookups in the call sites need no try block.
	 */
	static Class loadClass(String className){
		try{
			return Class.forName(className);
		}catch(ClassNotFoundException e){
			throw new NoClassDefFoundError(e.getMessage());
		}
	}		
	
	/**
	 * Unfiltered by group: the Scan handler calls scanLogs with the eight values and no group
	 * name.
	 */
	public LogIteratorThreaded(int rmiPort, MessageThread thread, NonStreamable admin, String namespace, Date lowerBound, Date upperBound, Level loggingLevel, String logger, String messageFilter, String engineName)throws EngineException, RemoteException {
		super(rmiPort, thread);
		// The LogIterator class is cached in the static logIteratorClass after the first load, and
		// both constructors share it.
		this.iterator = (LogIterator) this.thread.handleRequest(new Scan(admin,namespace,lowerBound,upperBound,loggingLevel,logger,messageFilter,engineName), logIteratorClass!=null ? logIteratorClass : (logIteratorClass=loadClass("flux.logging.LogIterator")));
	}

	/**
	 * Static, so it carries only the admin and the filter values and holds no reference to the
	 * outer iterator.
	 */
	private static class Scan implements MessageThread.Handler{
		private NonStreamable admin;
		private final String namespace;
		private final Date lowerBound;
		private final Date upperBound;
		private final Level loggingLevel;
		private final String logger;
		private final String messageFilter;
		private final String engineName;

		public Object doit() throws EngineException, RemoteException{
			return admin.scanLogs( namespace, lowerBound, upperBound, loggingLevel, logger, messageFilter, engineName);
		}

		public Scan(NonStreamable admin, String namespace, Date lowerBound, Date upperBound, Level loggingLevel, String logger, String messageFilter, String engineName) {
			this.admin = admin;
			this.namespace = namespace;
			this.lowerBound = lowerBound;
			this.upperBound = upperBound;
			this.loggingLevel = loggingLevel;
			this.logger = logger;
			this.messageFilter = messageFilter;
			this.engineName = engineName;
		}

	}
	
	/**
	 * Identical to the other constructor apart from the trailing groupname, which selects
	 * ScanByGroup and therefore scanLogsByGroup.
	 */
	public LogIteratorThreaded(int rmiPort, MessageThread thread, NonStreamable admin, String namespace, Date lowerBound, Date upperBound, Level loggingLevel, String logger, String messageFilter, String engineName, String groupname)throws EngineException, RemoteException {
		super(rmiPort, thread);
		this.iterator = (LogIterator) this.thread.handleRequest(new ScanByGroup(admin,namespace,lowerBound,upperBound,loggingLevel,logger,messageFilter,engineName,groupname), logIteratorClass!=null ? logIteratorClass : (logIteratorClass=loadClass("flux.logging.LogIterator")));
	}

	/**
	 * Same fields as Scan plus groupname, which is passed last to scanLogsByGroup.
	 */
	private static class ScanByGroup implements MessageThread.Handler{
		private NonStreamable admin;
		private final String namespace;
		private final Date lowerBound;
		private final Date upperBound;
		private final Level loggingLevel;
		private final String logger;
		private final String messageFilter;
		private final String engineName;
		private final String groupname;

		public Object doit() throws EngineException, RemoteException{
			return admin.scanLogsByGroup( namespace, lowerBound, upperBound, loggingLevel, logger, messageFilter, engineName, groupname);
		}

		public ScanByGroup(NonStreamable admin, String namespace, Date lowerBound, Date upperBound, Level loggingLevel, String logger, String messageFilter, String engineName, String groupname) {
			this.admin = admin;
			this.namespace = namespace;
			this.lowerBound = lowerBound;
			this.upperBound = upperBound;
			this.loggingLevel = loggingLevel;
			this.logger = logger;
			this.messageFilter = messageFilter;
			this.engineName = engineName;
			this.groupname = groupname;
		}

	}
	
}
