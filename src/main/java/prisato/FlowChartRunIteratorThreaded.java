/*
 * Serves a run iterator whose real work is done on a message thread. The constructor asks the
 * thread to run GetRuns, which calls getRuns on the admin object, and keeps the iterator that
 * comes back. hasNext, next and close each wrap the matching call in a small handler object and
 * pass it to the thread, so every call on the underlying iterator is made there. The second
 * argument to handleRequest is the class the result is cast to; those classes are loaded by name
 * on first use and cached in static fields. close also interrupts the thread when the inherited
 * startedThread flag is set, then hands this object to an RmiUnexporter.
 */
package prisato;

import flux.EngineException;
import flux.FlowChartRun;
import flux.FlowChartRunIterator;
import flux.NonStreamable;

import prisato.rmi.AbstractRemoteThreaded;
import prisato.rmi.MessageThread;
import prisato.rmi.RmiUnexporter;

import java.rmi.RemoteException;
import java.util.Date;

public class FlowChartRunIteratorThreaded
extends AbstractRemoteThreaded
implements FlowChartRunIterator {

    public void close() throws EngineException, RemoteException {
        // Passes null instead of a result class, because the Close handler returns nothing.
        thread.handleRequest(new Close(iterator), null);
        if (startedThread) {thread.interrupt();}
        new RmiUnexporter(this);
    }

    public boolean hasNext() throws EngineException, RemoteException {
        // HasNext boxes its answer into a Boolean, which handleRequestForBoolean takes in place of
        // a class argument.
        return thread.handleRequestForBoolean(new HasNext(iterator));
    }

    public FlowChartRun next() throws EngineException, RemoteException {
        return (FlowChartRun)this.thread.handleRequest(new Next(this.iterator), 
	    this.flowChartRunClass != null ? 
	    this.flowChartRunClass :
        (this.flowChartRunClass = loadClass("flux.FlowChartRun")));
    }

    private FlowChartRunIterator iterator;
    private static Class flowChartRunIteratorClass;
    private static Class flowChartRunClass;
    /**
     * Turns the checked ClassNotFoundException into the unchecked NoClassDefFoundError, so the
     * field initialisers above need no catch.
     */
    static Class loadClass(String theClassName) {
	try {
	    return Class.forName(theClassName);
	}
	catch (ClassNotFoundException ex) {
	    throw new NoClassDefFoundError(ex.getMessage());
	}
    }

    public FlowChartRunIteratorThreaded(int rmiPort, MessageThread messThread,
                                        NonStreamable admin, String ns, java.util.Date start,
                                        Date stop)
    throws EngineException, RemoteException {
        super(rmiPort, messThread);
        this.iterator =
	    (FlowChartRunIterator)this.thread.handleRequest(
	        new GetRuns(admin, ns, start, stop),
	    flowChartRunIteratorClass != null ?
	    flowChartRunIteratorClass :
	    (flowChartRunIteratorClass = loadClass("flux.FlowChartRunIterator")));
    }

    /**
     * Each handler keeps the iterator it was built with, not the outer field, and reads it only
     * when the thread calls doit.
     */
    private class Close
    implements MessageThread.Handler {
        public Object doit() throws EngineException, RemoteException {
            iterator.close();
            return null;
        }

        Close(FlowChartRunIterator iterator) {
            this.iterator = iterator;
        }

        private FlowChartRunIterator iterator;
    }

    private class HasNext
    implements MessageThread.Handler {
        public Object doit() throws EngineException, RemoteException {
            return new Boolean(iterator.hasNext());
        }

        HasNext(FlowChartRunIterator iterator) {
            this.iterator = iterator;
        }

        private FlowChartRunIterator iterator;
    }

    private class Next
    implements MessageThread.Handler {
        public Object doit() throws EngineException, RemoteException {
            return iterator.next();
        }

        Next(FlowChartRunIterator iterator) {
            this.iterator = iterator;
        }

        private FlowChartRunIterator iterator;
    }

    /**
     * Static because it needs no outer instance: it runs inside the constructor, before the
     * iterator field is set, and its result becomes that field.
     */
    private static class GetRuns
    implements MessageThread.Handler {
        public Object doit() throws EngineException, RemoteException {
            return admin.getRuns(namespace, start, stop);
        }

        public GetRuns(NonStreamable admin, String namespace, Date start, Date stop) {
            this.admin = admin;
            this.namespace = namespace;
            this.start = start;
            this.stop = stop;
        }

        private NonStreamable admin;
        private final String namespace;
        private final Date start;
        private final Date stop;
    }

}//end FlowChartRunIteratorThreaded
