/*
 * Wraps another run iterator so that each of its calls runs under a stored subject: every method
 * logs that subject into the engine, forwards to the delegate, and logs out in a finally block.
 * The login therefore lasts only for the one forwarded call and is undone even when the delegate
 * throws.
 */
package prisato;

import flux.EngineException;
import flux.FlowChartRun;
import flux.FlowChartRunIterator;

import prisato.security.WrappedSubject;

import java.rmi.RemoteException;

public class FlowChartRunIteratorSecured
implements FlowChartRunIterator {

    private FlowChartRunIterator delegatee;
    private EngineImpl engine;
    private WrappedSubject wrappedSubject;

    public FlowChartRun next()
    throws EngineException, RemoteException {
        // Login comes before the try, so a failed login skips both the delegate call and the
        // logout.
        engine.remoteLogin(wrappedSubject);
        try {
            return delegatee.next();
        }

        finally {engine.logout();}
    }

    public boolean hasNext()
    throws EngineException, RemoteException {
        engine.remoteLogin(wrappedSubject);
        try {
            return delegatee.hasNext();
        }

        finally {engine.logout();}
    }

    public void close()
    throws EngineException, RemoteException {
        engine.remoteLogin(wrappedSubject);
        try {
            delegatee.close();
        }

        finally {engine.logout();}
    }

    /**
     * Arguments come in the order engine, subject, delegate.
     */
    public FlowChartRunIteratorSecured(EngineImpl engile,
                                       WrappedSubject username, FlowChartRunIterator delegatee) {
        this.delegatee = delegatee;
        this.engine = engile;
        this.wrappedSubject = username;
    }
}//end FlowChartRunIteratorSecured
