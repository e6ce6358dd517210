/*
 * Runs an audit trail scan through a MessageThread, either over everything that matches the
 * filters or limited to one group, and then pages its results through the same thread. Each
 * constructor submits a Scan or ScanByGroup handler whose doit calls the admin object and returns
 * an iterator, which is stored. next and hasNext wrap that stored iterator in Next or HasNext
 * handlers and submit them, so the underlying iterator is only touched inside doit. Both depend on
 * a constructor having set the iterator, and a failing scan aborts construction.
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

public class AuditTrailIteratorThreaded extends AbstractRemoteThreaded implements AuditTrailIterator {

    private AuditTrailIterator iterator;

    public AuditTrailTransaction next() throws EngineException, RemoteException {
        return (AuditTrailTransaction) thread
                .handleRequest(
                        new Next(iterator),
                        AuditTrailTransaction.class);
    }

    public boolean hasNext() throws EngineException, RemoteException {
        return thread.handleRequestForBoolean(new HasNext(iterator));
    }

    /**
     * Keeps its own reference to the iterator it was given instead of reading the outer field, so
     * it works on the iterator captured when next built it.
     */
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
            // Boxed because doit returns Object; handleRequestForBoolean turns the result back
            // into the boolean that hasNext returns.
            return new Boolean(iterator.hasNext());
        }

        HasNext(AuditTrailIterator iterator) {
            this.iterator = iterator;
        }

        private AuditTrailIterator iterator;
    }

    /**
     * The two constructors differ only by the trailing groupname argument. Without groupname,
     * the scan is scanAuditTrail. With groupname, it is scanAuditTrailByGroup. Adding or dropping
     * groupname switches the query.
     */
    public AuditTrailIteratorThreaded(int rmiPort, MessageThread thread, NonStreamable admin,
            String namespace, Date startDate, Date endDate, Set auditTrailEventNames, String filter)
            throws EngineException, RemoteException {
        super(rmiPort, thread);
        // handleRequest yields an Object, so the scan's result is cast to the iterator type that
        // next and hasNext later use.
        iterator = (AuditTrailIterator) this.thread
                .handleRequest(
                        new Scan(admin, namespace, startDate, endDate, auditTrailEventNames, filter),
                        AuditTrailIterator.class);
    }

    /**
     * Same arguments as the constructor without groupname; the scan is by group.
     */
    public AuditTrailIteratorThreaded(int rmiPort, MessageThread thread, NonStreamable admin,
            String namespace, Date startDate, Date endDate, Set auditTrailEventNames, String filter, String groupname)
            throws EngineException, RemoteException {
        super(rmiPort, thread);
        iterator = (AuditTrailIterator) this.thread
                .handleRequest(
                        new ScanByGroup(admin, namespace, startDate, endDate, auditTrailEventNames, filter, groupname),
                        AuditTrailIterator.class);
    }

    private static class Scan implements MessageThread.Handler {

        public Object doit() throws EngineException, RemoteException {
            return admin.scanAuditTrail(namespace, startDate, endDate, auditTrailEventNames, filter);
        }

        /**
         * Stores the filters only. The admin call happens later, in doit on the message thread,
         * with the values passed unchanged.
         */
        public Scan(NonStreamable admin2, String namespace2, Date startDate2, Date endDate2,
                Set auditTrailEventNames2, String filter2) {
            admin = admin2;
            namespace = namespace2;
            startDate = startDate2;
            endDate = endDate2;
            auditTrailEventNames = auditTrailEventNames2;
            filter = filter2;
        }

        private NonStreamable admin;
        private final String namespace;
        private final Date startDate;
        private final Date endDate;
        private final Set auditTrailEventNames;
        private final String filter;
    }

    /**
     * Unlike Scan, this handler forwards groupname, and the scan is by group.
     */
    private static class ScanByGroup implements MessageThread.Handler {

        public Object doit() throws EngineException, RemoteException {
            return admin.scanAuditTrailByGroup(namespace, startDate, endDate, auditTrailEventNames, filter, groupname);
        }

        /**
         * Same as Scan's constructor plus groupname, which is kept until doit forwards it as the
         * last argument of scanAuditTrailByGroup.
         */
        public ScanByGroup(NonStreamable admin2, String namespace2, Date startDate2, Date endDate2,
                Set auditTrailEventNames2, String filter2, String groupname2) {
            admin = admin2;
            namespace = namespace2;
            startDate = startDate2;
            endDate = endDate2;
            auditTrailEventNames = auditTrailEventNames2;
            filter = filter2;
            groupname = groupname2;
        }

        private NonStreamable admin;
        private final String namespace;
        private final Date startDate;
        private final Date endDate;
        private final Set auditTrailEventNames;
        private final String filter;
        private final String groupname;
    }
}
