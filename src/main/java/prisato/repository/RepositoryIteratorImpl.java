package prisato.repository;

import flux.EngineException;
import flux.logging.Logger;
import flux.repository.RepositoryElement;
import flux.repository.RepositoryIterator;

import prisato.Master;
import prisato.database.TransactionHandler;
import prisato.database.UseAndCloseConnectionExternal;
import prisato.store.DatabaseIterator;
import prisato.store.sql.NItemRetrievalStrategyByPk;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;

/**
 * Iterates a set of RepositoryElements read from the database.
 */
public class RepositoryIteratorImpl extends DatabaseIterator implements RepositoryIterator {

    /**
     * it holds the current batch of primary keys. lastPk is where the next batch starts; -1 means
     * start from the beginning.
     */
    private Iterator it;
    private final NItemRetrievalStrategyByPk strat;
    private long lastPk = -1;
    private TransactionHandler transactionHandler;
    private GetNextNPks nextN;
    private NextRepositoryFlowChart next;

    protected String getInterfaceName() {
        // The class is looked up once and cached in a static field. Concurrent first calls at
        // worst look it up twice.
        return (repositoryIteratorClass != null ? repositoryIteratorClass :
          (repositoryIteratorClass = classForName("flux.repository.RepositoryIterator"))).getName();
    }
    protected String getMessageForValidNext() {
        return "Get next repository flow chart";
    }
    
    /*--- Interface ---*/
    public RepositoryElement next()
        throws EngineException, RemoteException {
        
        return (RepositoryElement) genericNext();
    }

    protected Object getNext()
        throws SQLException, RemoteException, EngineException {

        Object retVal = null;
        // Keys whose element loads as null are skipped. A null result means the key batches are
        // used up.
        while (hasNextPrivately() && (retVal = getNextPrivately()) == null) {
            // Skip keys whose repository element could not be loaded.
        }
        return retVal;
    }

    protected boolean hasNextPrivately() throws EngineException {
        // When the current batch is exhausted, the next batch is fetched after lastPk. An empty
        // batch ends the iteration.
        if (!it.hasNext()) {
            getNextNItemsFromDb();
        }
        return it.hasNext();
    }
    
    private final Object getNextPrivately() throws EngineException {
        transactionHandler.executeAndThrowEngineException(next);
        RepositoryElementImpl repositoryElement = next.getRepositoryElement();
        if (repositoryElement != null) {
            // lastPk moves forward to each key read; a successful load takes the element's own
            // last key.
            this.lastPk = repositoryElement.getLastPk();
        }
        return repositoryElement;
    }
    
    private final void getNextNItemsFromDb() throws EngineException {
        transactionHandler.executeAndThrowEngineException(nextN);
    }

    protected void postNext() {
    }

    protected void closePrivately() throws SQLException {
    }

    /*--- Inner class ---*/
    private class NextRepositoryFlowChart extends UseAndCloseConnectionExternal {
        private RepositoryElementImpl repositoryElement;

        public RepositoryElementImpl getRepositoryElement() {
            return repositoryElement;
        }

        public void doDatabaseWork(Master master, Connection con
                , Logger log) throws SQLException, EngineException {

            // Each element is read in its own transaction via the handler.
            Long pk = (Long) it.next();
            lastPk = pk.longValue();
            repositoryElement
                = master.getStore().getTableValidator().
                    REPOSITORY_TABLE.getRepositoryById(master, con
                        , pk);
        }
    }

    private class GetNextNPks extends UseAndCloseConnectionExternal {

        public void doDatabaseWork(Master master, Connection con
                , Logger log) throws SQLException {

            it = strat.getNextNItems(con, lastPk);
        }
    }
    private static Class repositoryIteratorClass;
    /*--- Ctor ---*/
    /**
     * Creates a new instance.
     * @param master The master.
     * @param strat The strategy which will be used to obtain the primary key
     * to the next repository flow chart to retrieve from the database.
     * @throws java.sql.SQLException
     */
    public RepositoryIteratorImpl(Master master, NItemRetrievalStrategyByPk strat)
        throws SQLException {

        super(master, true);
        this.strat = strat;
        this.transactionHandler = new TransactionHandler(master, master.getClientLogger());
        this.next = new NextRepositoryFlowChart();
        this.nextN = new GetNextNPks();
        try {
            // The first key batch is read eagerly so that hasNext works at once. The read is
            // committed on success and rolled back before the SQLException is rethrown.
            nextN.execute(master, master.getClientLogger());
            // Now we have successfully executed the method to retrieve a list
            // of primary keys. So we can safely go on and commit these changes.
            ut.commit(true);
        } catch (SQLException ex) {
            ut.rollback();
            throw ex;
        }
    }
    
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // A missing interface class is turned into an Error, matching how class literals fail.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
