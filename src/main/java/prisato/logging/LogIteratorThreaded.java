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

/**
 * Log iterator whose creation and every step run on the given MessageThread. The constructor
 * chosen decides which scan backs it.
 */
public class LogIteratorThreaded extends AbstractRemoteThreaded implements LogIterator {

	private LogIterator iterator;
	
	public LogEntry next() throws EngineException, RemoteException{
		// The LogEntry class is cached statically after first use; a duplicate load under a race
		// is harmless.
		return (LogEntry) thread.handleRequest(new Next(iterator), logEntryClass != null ? logEntryClass : (logEntryClass = loadClass("flux.logging.LogEntry")));
	}
	
	public boolean hasNext() throws EngineException, RemoteException{
		// HasNext boxes its result, and the boolean variant of the request unwraps it.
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
	 * A missing class is turned into an Error, so callers need not catch a checked exception.
	 */
	static Class loadClass(String className){
		try{
			return Class.forName(className);
		}catch(ClassNotFoundException e){
			throw new NoClassDefFoundError(e.getMessage());
		}
	}		
	
	public LogIteratorThreaded(int rmiPort, MessageThread thread, NonStreamable admin, String paramater0, Date paramater1, Date paramater2, Level paramater3, String paramater4, String paramater5, String paramater6)throws EngineException, RemoteException {
		super(rmiPort, thread);
		// Seven filter arguments select an unfiltered scanLogs on the message thread.
		this.iterator = (LogIterator) this.thread.handleRequest(new Init0(admin,paramater0,paramater1,paramater2,paramater3,paramater4,paramater5,paramater6), logIteratorClass!=null ? logIteratorClass : (logIteratorClass=loadClass("flux.logging.LogIterator")));
	}

	/**
	 * Runs scanLogs with the captured arguments, in the order given.
	 */
	private static class Init0 implements MessageThread.Handler{
		private NonStreamable admin;
		private final String paramater0;
		private final Date paramater1;
		private final Date paramater2;
		private final Level paramater3;
		private final String paramater4;
		private final String paramater5;
		private final String paramater6;

		public Object doit() throws EngineException, RemoteException{
			return admin.scanLogs( paramater0, paramater1, paramater2, paramater3, paramater4, paramater5, paramater6);
		}

		public Init0(NonStreamable admin, String paramater0, Date paramater1, Date paramater2, Level paramater3, String paramater4, String paramater5, String paramater6) {
			this.admin = admin;
			this.paramater0 = paramater0;
			this.paramater1 = paramater1;
			this.paramater2 = paramater2;
			this.paramater3 = paramater3;
			this.paramater4 = paramater4;
			this.paramater5 = paramater5;
			this.paramater6 = paramater6;
		}

	}
	
	public LogIteratorThreaded(int rmiPort, MessageThread thread, NonStreamable admin, String paramater0, Date paramater1, Date paramater2, Level paramater3, String paramater4, String paramater5, String paramater6, String paramater7)throws EngineException, RemoteException {
		super(rmiPort, thread);
		// Eight filter arguments select scanLogsByGroup, unlike the user-filtered variant in
		// LogIteratorByUserThreaded.
		this.iterator = (LogIterator) this.thread.handleRequest(new Init1(admin,paramater0,paramater1,paramater2,paramater3,paramater4,paramater5,paramater6,paramater7), logIteratorClass!=null ? logIteratorClass : (logIteratorClass=loadClass("flux.logging.LogIterator")));
	}

	/**
	 * Runs scanLogsByGroup with the captured arguments, in the order given.
	 */
	private static class Init1 implements MessageThread.Handler{
		private NonStreamable admin;
		private final String paramater0;
		private final Date paramater1;
		private final Date paramater2;
		private final Level paramater3;
		private final String paramater4;
		private final String paramater5;
		private final String paramater6;
		private final String paramater7;

		public Object doit() throws EngineException, RemoteException{
			return admin.scanLogsByGroup( paramater0, paramater1, paramater2, paramater3, paramater4, paramater5, paramater6, paramater7);
		}

		public Init1(NonStreamable admin, String paramater0, Date paramater1, Date paramater2, Level paramater3, String paramater4, String paramater5, String paramater6, String paramater7) {
			this.admin = admin;
			this.paramater0 = paramater0;
			this.paramater1 = paramater1;
			this.paramater2 = paramater2;
			this.paramater3 = paramater3;
			this.paramater4 = paramater4;
			this.paramater5 = paramater5;
			this.paramater6 = paramater6;
			this.paramater7 = paramater7;
		}

	}
	
}
