/*
 * Serves an audit trail scan filtered by user through a MessageThread. The constructor submits a
 * ScanByUser handler, which calls scanAuditTrailByUser on the given admin object, and keeps the
 * returned iterator. next and hasNext each wrap that stored iterator in a small handler and submit
 * it to the same thread, so every call on the underlying iterator runs inside a doit. The scan has
 * to succeed in the constructor: if handleRequest throws, no instance is built.
 */
package prisato.audittrail;

import flux.EngineException;
import flux.NonStreamable;
import flux.audittrail.AuditTrailIterator;
import flux.audittrail.AuditTrailTransaction;

import prisato.rmi.AbstractRemoteThreaded;
import prisato.rmi.MessageThread;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.Set;

public class AuditTrailIteratorByUserThreaded extends AbstractRemoteThreaded implements
        AuditTrailIterator {

    private AuditTrailIterator iterator;

    public AuditTrailTransaction next() throws EngineException, RemoteException {
        // The handler is built from the stored iterator, and its Object result is cast back to a
        // transaction here.
        return (AuditTrailTransaction) thread
                .handleRequest(
                        new Next(iterator),
                        AuditTrailTransaction.class);
    }

    public boolean hasNext() throws EngineException, RemoteException {
        // doit can only return an Object, so HasNext boxes the boolean into a Boolean, and
        // handleRequestForBoolean hands back the primitive.
        return thread.handleRequestForBoolean(new HasNext(iterator));
    }

    private class Next implements MessageThread.Handler {

        public Object doit() throws EngineException, RemoteException {
            return iterator.next();
        }

        Next(AuditTrailIterator iterator) {
            this.iterator = iterator;
        }

        private AuditTrailIterator iterator;
    }

    private class HasNext implements MessageThread.Handler {

        public Object doit() throws EngineException, RemoteException {
            return new Boolean(iterator.hasNext());
        }

        HasNext(AuditTrailIterator iterator) {
            this.iterator = iterator;
        }

        private AuditTrailIterator iterator;
    }

    public AuditTrailIteratorByUserThreaded(int rmiPort, MessageThread thread,
            NonStreamable admin, String namespace, Date startDate, Date endDate, Set auditTrailEventNames,
            String filter, String username) throws EngineException, RemoteException {
        super(rmiPort, thread);
        iterator = (AuditTrailIterator) this.thread
                .handleRequest(
                        new ScanByUser(admin, namespace, startDate, endDate, auditTrailEventNames, filter, username),
                        AuditTrailIterator.class);
    }

    private static class ScanByUser implements MessageThread.Handler {

        public Object doit() throws EngineException, RemoteException {
            return admin.scanAuditTrailByUser(namespace, startDate, endDate, auditTrailEventNames, filter, username);
        }

        /**
         * Only copies the arguments. No query runs until the message thread calls doit, which
         * passes them unchanged to scanAuditTrailByUser.
         */
        public ScanByUser(NonStreamable admin2, String namespace2, Date startDate2, Date endDate2, Set auditTrailEventNames2, String filter2, String username2) {
            admin = admin2;
            namespace = namespace2;
            startDate = startDate2;
            endDate = endDate2;
            auditTrailEventNames = auditTrailEventNames2;
            filter = filter2;
            username = username2;
        }

        private NonStreamable admin;
        private final String namespace;
        private final Date startDate;
        private final Date endDate;
        private final Set auditTrailEventNames;
        private final String filter;
        private final String username;
    }
}
