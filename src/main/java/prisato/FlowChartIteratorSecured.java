/*
 * Wraps another FlowChartIterator so that next, hasNext and close each run under a wrapped
 * subject. It logs that subject into the engine remotely, delegates the call, and logs out in a
 * finally block, so logout follows even a throwing delegate.
 */
package prisato;

import flux.EngineException;
import flux.FlowChart;
import flux.FlowChartIterator;

import prisato.security.WrappedSubject;

import java.rmi.RemoteException;

/**
 * Implements security checks for FlowChartIterator
 */
public class FlowChartIteratorSecured implements FlowChartIterator
{
	public FlowChart next() throws EngineException, RemoteException 
	{
		// A login failure happens before the try, so no logout follows it.
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.next();
		}
		finally {
			engine.logout();
		}
	}

	public boolean hasNext() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.hasNext();
		}
		finally {
			engine.logout();
		}
	}

	public void close() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			delegatee.close();
		}
		finally {
			engine.logout();
		}
	}
	
	public FlowChartIteratorSecured(EngineImpl engineImpl, WrappedSubject wrappedSubject, FlowChartIterator delegatee) {
		this.delegatee = delegatee;
		this.engine = engineImpl;
		this.wrappedSubject = wrappedSubject;
	}
	
	private FlowChartIterator delegatee;
	private WrappedSubject wrappedSubject;
	private EngineImpl engine;
}
