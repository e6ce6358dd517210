/*
 * Wraps a forecast iterator so that each call runs under the stored subject. Each method logs the
 * engine in with that subject, forwards the call to the delegate, and logs out in a finally block,
 * so logout also runs when the delegate throws.
 */
package prisato;

import flux.EngineException;
import flux.ForecastElement;
import flux.ForecastIterator;

import prisato.security.WrappedSubject;

import java.rmi.RemoteException;

public class ForecastIteratorSecured
	implements ForecastIterator
{
	private ForecastIterator delegatee;
	private EngineImpl engine;
	private WrappedSubject wrappedSubject;
		
	public ForecastElement next() throws EngineException, RemoteException {
		// If remoteLogin throws, the try block is never entered, so logout is not called and the
		// exception propagates to the caller.
		engine.remoteLogin(wrappedSubject);
		try
		{
			return delegatee.next();
		}
		finally
		{
			engine.logout();
		}
	}
	public boolean hasNext() throws EngineException ,RemoteException  {
		engine.remoteLogin(wrappedSubject);
		try
		{
			return delegatee.hasNext();
		}
		finally
		{
			engine.logout();
		}
	}
	public void close() throws EngineException ,RemoteException  {
		engine.remoteLogin(wrappedSubject);
		try
		{
			 delegatee.close();
		}
		finally
		{
			engine.logout();
		}	
	}
    
	public ForecastIteratorSecured(EngineImpl engine, WrappedSubject wrappedSubject, ForecastIterator delegatee)
	{
		this.delegatee = delegatee;
		this.engine = engine;
		this.wrappedSubject = wrappedSubject;
	}	
}
