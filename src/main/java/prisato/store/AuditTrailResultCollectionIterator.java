/*
 * Walks audit trail transactions in two stages: a retrieval strategy yields a batch of primary-key
 * ids, then up to fetchSize of those ids are looked up into a sorted cache of transaction objects
 * that next() drains one entry at a time. When both the cache and the id iterator are empty,
 * hasNextPrivately asks the strategy for the batch after lastPk, so paging depends on lastPk
 * advancing as ids are consumed. Each database step runs through the transaction handler as an
 * inner unit of work that writes its result straight into this object's fields.
 */
package prisato.store;

import flux.EngineException;
import flux.audittrail.AuditTrailIterator;
import flux.audittrail.AuditTrailTransaction;
import flux.logging.Logger;

import prisato.Master;
import prisato.database.TransactionHandler;
import prisato.database.UseAndCloseConnectionExternal;
import prisato.logging.audittrail.AuditTrailPkId;
import prisato.logging.audittrail.AuditTrailTransactionImpl;
import prisato.store.sql.NItemRetrievalStrategyByPk;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class AuditTrailResultCollectionIterator
    extends DatabaseIterator
    implements AuditTrailIterator
{
    private int fetchSize;
    /**
     * Sorted by the entries' natural order, so the cache hands out its smallest entry first; each
     * lookup replaces the whole set.
     */
    private SortedSet cachedEntries = new TreeSet();
    private Iterator it;
    private final NItemRetrievalStrategyByPk strat;
    /**
     * -1 lets the first batch start before any real key; afterwards it holds the pk of the last id
     * taken in populateCache.
     */
    private long lastPk = -1;
    private GetNextNPks nextN;
    private NextAuditTrailTransaction next;
    private TransactionHandler transactionHandler;
    /**
     * Transaction ids already handed out by next(), passed along with every table lookup.
     */
    private Set fetchedTransactionIds = new HashSet();

    protected void closePrivately() throws SQLException {
    }


    public AuditTrailTransaction next()
        throws EngineException, RemoteException
    {
        return (AuditTrailTransaction) genericNext();
    }

    protected String getInterfaceName() {
        return (cachedAuditTrailIteratorClass != null 
            ? cachedAuditTrailIteratorClass 
            : (cachedAuditTrailIteratorClass = classForName("flux.audittrail.AuditTrailIterator")))
              .getName();
    }

    protected String getMessageForValidNext() {
        return "Get next audittrail transaction";
    }

    /**
     * Retries while more data may exist, so null comes back only after hasNextPrivately reports
     * nothing left.
     */
    protected Object getNext()
        throws SQLException, RemoteException, EngineException
    {
        Object retVal = null;
        while (hasNextPrivately() && (retVal = getNextPrivately()) == null) { /* no-op */ }
        return retVal;
    }

    private final Object getNextPrivately()
        throws EngineException
    {
        // A nonempty cache is served without any database work.
        if (cachedEntries.size() > 0) {
            return getAuditTrailTransactionFromCache();
        }
        // If a looked-up batch leaves the cache empty, keep loading further ids until something is
        // cached or no ids remain.
        while (hasNextPrivately() && cachedEntries.size() == 0) {
            populateCache();
        }
        if (cachedEntries.size() == 0) {
            return null;
        }
        return getAuditTrailTransactionFromCache();
    }

    private final void populateCache()
        throws EngineException
    {
        Set pkSet = new HashSet();
        // Takes at most fetchSize ids: with fetchSize 3 and 5 ids left, this takes 3 and leaves 2
        // for the next call. Because the cache is empty here, hasNextPrivately may fetch a new id
        // batch mid-loop.
        while (hasNextPrivately() && (pkSet.size() < fetchSize)) {
            AuditTrailPkId pkId = (AuditTrailPkId)it.next();
            // Updated per id so that a later GetNextNPks resumes after the last id gathered, even
            // if the lookup returns fewer entries.
            lastPk = pkId.getPk();
            pkSet.add(pkId);
        }
        next.setPkSet(pkSet);
        transactionHandler.executeAndThrowEngineException(next);
    }

    private final Object getAuditTrailTransactionFromCache() {
        // Takes the first, smallest entry and removes it, so each cached entry is returned once.
        Object                    o = cachedEntries.iterator().next();
        cachedEntries.remove(o);
        AuditTrailTransactionImpl auditTrailTransaction = (AuditTrailTransactionImpl)o;
        // Records the id so it is part of the set handed to later lookups.
        fetchedTransactionIds.add(auditTrailTransaction.getTransactionId());
        return o;
    }


    protected boolean hasNextPrivately()
        throws EngineException
    {
        if (cachedEntries.size() > 0) {
            return true;
        }
        // Another id batch is requested only once the current one is exhausted; if the new batch
        // is empty too, iteration ends.
        if (!it.hasNext()) {
            getNextNItemsFromDb();
        }
        return it.hasNext();
    }

    private final void getNextNItemsFromDb()
        throws EngineException
    {
        transactionHandler.executeAndThrowEngineException(nextN);
    }

    protected void postNext() {
    }

    /**
     * Lazily filled by getInterfaceName and then reused.
     */
    private static Class cachedAuditTrailIteratorClass;
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage()); }
    }

    public AuditTrailResultCollectionIterator(
        Master m,
        NItemRetrievalStrategyByPk strat,
        int fetchSize)
        throws SQLException
    {
        // Passing true makes close() begin its own transaction before committing.
        super(m, true);
        this.strat = strat;
        this.fetchSize = fetchSize;
        this.transactionHandler = new TransactionHandler(m, m.getClientLogger());
        this.next = new NextAuditTrailTransaction();
        this.nextN = new GetNextNPks();
        try {
            // Loads the first id batch at once, with lastPk still -1, inside the transaction the
            // superclass began; on failure that transaction is rolled back and the SQLException
            // propagates.
            nextN.execute(m, m.getClientLogger());
            ut.commit(true);
        } catch (SQLException e) {
            ut.rollback();
            throw e;
        }
    }

    private class GetNextNPks
        extends UseAndCloseConnectionExternal
    {
        public void doDatabaseWork(Master m, Connection con, Logger log)
            throws SQLException
        {
            // Replaces the id iterator with the batch following lastPk.
            it = strat.getNextNItems(con, lastPk);
        }
    }

    private class NextAuditTrailTransaction
        extends UseAndCloseConnectionExternal
    {
        private Set pkSet;
        public void setPkSet(Set pkSet) {
            this.pkSet = pkSet;
        }
        public void doDatabaseWork(Master m, Connection con, Logger log)
            throws SQLException, EngineException
        {
            // Replaces the cache with the transactions for pkSet from the audit trail table,
            // passing the ids already returned.
            cachedEntries = 
                m.getStore()
                    .getTableValidator()
                    .AUDIT_TRAIL_TABLE
                    .getById(
                        con, 
                        pkSet,
                        m.getStore(),
                        fetchedTransactionIds);
        }
    }
}
