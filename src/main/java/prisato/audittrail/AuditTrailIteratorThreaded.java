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

/**
 * Every iterator call is handed to the MessageThread, so the scan and all later next/hasNext calls
 * on the wrapped iterator run there.
 */
public class AuditTrailIteratorThreaded extends AbstractRemoteThreaded implements AuditTrailIterator {

    private AuditTrailIterator iterator;

    public AuditTrailTransaction next() throws EngineException, RemoteException {
        return (AuditTrailTransaction) thread
                .handleRequest(
                        new Next(iterator),
                        AuditTrailTransaction.class);
    }

    public boolean hasNext() throws EngineException, RemoteException {
        // HasNext returns a Boolean because handlers can only return Object.
        return thread.handleRequestForBoolean(new HasNext(iterator));
    }

    /**
     * The iterator field here shadows the outer one, so the handler uses the iterator captured
     * when the request was built.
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
            return new Boolean(iterator.hasNext());
        }

        HasNext(AuditTrailIterator iterator) {
            this.iterator = iterator;
        }

        private AuditTrailIterator iterator;
    }

    /**
     * The two constructors differ only by the trailing sort argument. Without sort, the third
     * String is a name passed to scanAuditTrail. With sort, it is a group passed to
     * scanAuditTrailByGroup. Adding or dropping sort switches the query.
     */
    public AuditTrailIteratorThreaded(int rmiPort, MessageThread thread, NonStreamable admin,
            String name, Date startDate, Date endDate, Set flowCharts, String filter)
            throws EngineException, RemoteException {
        super(rmiPort, thread);
        // Blocks while the scan runs through the message thread. The resulting iterator backs
        // every later call.
        iterator = (AuditTrailIterator) this.thread
                .handleRequest(
                        new Scan(admin, name, startDate, endDate, flowCharts, filter),
                        AuditTrailIterator.class);
    }

    /**
     * Same String position as the name constructor, but here it is treated as a group and the scan
     * is sorted.
     */
    public AuditTrailIteratorThreaded(int rmiPort, MessageThread thread, NonStreamable admin,
            String group, Date startDate, Date endDate, Set flowCharts, String filter, String sort)
            throws EngineException, RemoteException {
        super(rmiPort, thread);
        iterator = (AuditTrailIterator) this.thread
                .handleRequest(
                        new ScanByGroup(admin, group, startDate, endDate, flowCharts, filter, sort),
                        AuditTrailIterator.class);
    }

    /**
     * Static, because no wrapped iterator exists yet when this handler runs.
     */
    private static class Scan implements MessageThread.Handler {

        public Object doit() throws EngineException, RemoteException {
            return admin.scanAuditTrail(name, startDate, endDate, flowCharts, filter);
        }

        public Scan(NonStreamable admin2, String name2, Date startDate2, Date endDate2,
                Set flowCharts2, String filter2) {
            admin = admin2;
            name = name2;
            startDate = startDate2;
            endDate = endDate2;
            flowCharts = flowCharts2;
            filter = filter2;
        }

        private NonStreamable admin;
        private final String name;
        private final Date startDate;
        private final Date endDate;
        private final Set flowCharts;
        private final String filter;
    }

    /**
     * Unlike Scan, this handler forwards sort, and the scan is by group rather than by name.
     */
    private static class ScanByGroup implements MessageThread.Handler {

        public Object doit() throws EngineException, RemoteException {
            return admin.scanAuditTrailByGroup(group, startDate, endDate, flowCharts, filter, sort);
        }

        public ScanByGroup(NonStreamable admin2, String group2, Date startDate2, Date endDate2,
                Set flowCharts2, String filter2, String sort2) {
            admin = admin2;
            group = group2;
            startDate = startDate2;
            endDate = endDate2;
            flowCharts = flowCharts2;
            filter = filter2;
            sort = sort2;
        }

        private NonStreamable admin;
        private final String group;
        private final Date startDate;
        private final Date endDate;
        private final Set flowCharts;
        private final String filter;
        private final String sort;
    }
}
