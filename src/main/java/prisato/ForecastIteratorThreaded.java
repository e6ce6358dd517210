/*
 * Remote forecast iterator that runs all of its work on one message thread. The constructor sends
 * a GetForecast handler to that thread to obtain the underlying iterator. next, hasNext and close
 * each wrap a call to that iterator in a small handler passed to the thread. For next and for the
 * constructor, the second argument to handleRequest is the expected result class, which is looked
 * up by name on first use and cached in a static field.
 */
package prisato;

import flux.EngineException;
import flux.ForecastElement;
import flux.ForecastIterator;
import flux.NonStreamable;

import prisato.rmi.AbstractRemoteThreaded;
import prisato.rmi.MessageThread;
import prisato.rmi.RmiUnexporter;

import java.rmi.RemoteException;
import java.util.Date;

public class ForecastIteratorThreaded
	extends AbstractRemoteThreaded
	implements ForecastIterator
{
	private ForecastIterator iterator;

	public ForecastElement next() throws EngineException ,RemoteException  {
		// forecastElementClass is resolved on the first call and reused afterwards.
		return (ForecastElement) thread.handleRequest(
			new Next(iterator), forecastElementClass != null ? forecastElementClass : (forecastElementClass = classForName("flux.ForecastElement")));
	}
	
	private class Next
		implements MessageThread.Handler
	{
		private ForecastIterator iterator;
		public Object doit() throws EngineException , RemoteException 
		{
			return iterator.next();
		}
		
		Next(ForecastIterator iterator)
		{
			this.iterator = iterator;
		}
	}

	public boolean hasNext() throws EngineException ,RemoteException  {
		// HasNext boxes the boolean into a Boolean because a handler can only return an Object.
		return thread.handleRequestForBoolean(new HasNext(iterator));
	}

	private class HasNext
		implements MessageThread.Handler
	{
		private ForecastIterator iterator;
		public Object doit() throws EngineException , RemoteException 
		{
			return new Boolean (iterator.hasNext());
		}
		
		HasNext(ForecastIterator iterator)
		{
			this.iterator = iterator;
		}
	}
	
	public void close() throws EngineException ,RemoteException  {
		// The underlying iterator is closed on the message thread before that thread is
		// interrupted, and only when startedThread is set, so the close request itself still gets
		// handled.
		thread.handleRequest(new Close(iterator), null);
		if (startedThread)
			thread.interrupt();
		new RmiUnexporter(this);
	}

	private class Close
		implements MessageThread.Handler
	{
		private ForecastIterator iterator;
		public Object doit() throws EngineException , RemoteException 
		{
			iterator.close();
			return null;
		}
		
		Close(ForecastIterator iterator)
		{
			this.iterator = iterator;
		}		
	}
	
	/**
	 * Turns a missing class into NoClassDefFoundError, which is unchecked, so the lazy lookups in
	 * the ternary expressions need no try block.
	 */
	static Class classForName(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException exception)
		{
			throw new NoClassDefFoundError( exception.getMessage() );
		}
	}
	private static Class forecastIteratorClass;
	private static Class forecastElementClass;
	    
	public ForecastIteratorThreaded(int rmiPort, MessageThread thread, NonStreamable engine, String name, Date startDate, Date endDate)
		throws EngineException, RemoteException
	{
		super(rmiPort, thread);
		
		// The forecast query runs on the message thread, and any exception it throws propagates
		// out of this constructor.
		iterator = 
			(ForecastIterator)			
				(this.thread.handleRequest(
					new GetForecast(engine, name, startDate, endDate),
					forecastIteratorClass != null ? forecastIteratorClass : (forecastIteratorClass = classForName("flux.ForecastIterator"))));		
	}

	private static class GetForecast
		implements MessageThread.Handler
	{
		private NonStreamable admin;
		private final  String name;
	    private final  Date fromDate;
	    private final  Date toDate;

		public Object doit() throws EngineException,RemoteException
		{
			return admin.forecast(name, fromDate, toDate);
		}
		
		public GetForecast(NonStreamable admin, String name, Date fromDate, Date toDate)
		{
			this.admin = admin;
			this.name = name;
			this.fromDate = fromDate;
			this.toDate = toDate;
		}
	}
}
