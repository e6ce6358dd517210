/*
 * Wraps another FlowChartElementIterator so that each of next, hasNext and close runs under a
 * wrapped subject. It logs that subject into the engine remotely, delegates the call, and logs out
 * in a finally block, so logout happens even when the delegate throws.
 */
package prisato;

import flux.EngineException;
import flux.FlowChartElement;
import flux.FlowChartElementIterator;

import prisato.security.WrappedSubject;

import java.rmi.RemoteException;

/**
 * Implements security checks for FlowChartElementIterator
 */
public class FlowChartElementIteratorSecured implements FlowChartElementIterator
{
	public FlowChartElement next() throws EngineException, RemoteException 
	{
		// The login sits outside the try, so if it fails no logout is attempted.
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

	public FlowChartElementIteratorSecured(EngineImpl engineImpl, WrappedSubject wrappedSubject, FlowChartElementIterator delegatee) {
		this.delegatee = delegatee;
		this.engine = engineImpl;
		this.wrappedSubject = wrappedSubject;
	}
	
	
	private FlowChartElementIterator delegatee;
	private WrappedSubject wrappedSubject;
	private EngineImpl engine;
}
