/*
 * Iterates flow charts one at a time: a retrieval strategy returns a batch of primary keys, and
 * each next() loads the single flow chart for the next key in its own unit of work. The paging
 * state is the name of the last flow chart returned plus a count of keys consumed, and both are
 * handed back to the strategy when the key batch runs out. A key whose flow chart loads as null is
 * skipped and the next key tried.
 */
package prisato.store;

import flux.EngineException;
import flux.FlowChart;
import flux.FlowChartIterator;
import flux.logging.Logger;

import prisato.FlowChartImpl;
import prisato.Master;
import prisato.database.TransactionHandler;
import prisato.database.UseAndCloseConnectionExternal;
import prisato.logging.messages.ClientMessages;
import prisato.store.sql.RetrievalStrategy;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;

public class FlowChartResultCollectionIterator
    extends DatabaseIterator
    implements FlowChartIterator
{
    private Iterator it;
    /**
     * Counts every key consumed, including keys whose load gives null.
     */
    private long numberOfRowsSeen = 0;
    private final RetrievalStrategy strat;
    /**
     * Name with group of the last flow chart loaded; null until one is found.
     */
    private String lastFlowChartName = null;
    private GetNextNPks nextN;
    private NextFlowChart next;
    private TransactionHandler transactionHandler;

    protected void closePrivately() throws SQLException {
    }


    public FlowChart next()
        throws EngineException, RemoteException
    {
        return (FlowChart) genericNext();
    }

    protected String getInterfaceName() {
        return (cachedFlowChartIteratorClass != null 
            ? cachedFlowChartIteratorClass 
            : (cachedFlowChartIteratorClass = classForName("flux.FlowChartIterator")))
              .getName();
    }

    protected String getMessageForValidNext() {
        return ClientMessages.fcrGetNext();
    }

    protected Object getNext()
        throws SQLException, RemoteException, EngineException
    {
        Object retVal = null;
        // Skips null loads and stops only when no keys remain, in which case null is returned.
        while (hasNextPrivately() && (retVal = getNextPrivately()) == null) { /* no-op */ }
        return retVal;
    }

    private final Object getNextPrivately()
        throws EngineException
    {
        // Counted before the load, so the count advances even when the load fails or yields null.
        ++numberOfRowsSeen;
        transactionHandler.executeAndThrowEngineException(next);
        FlowChart fc = next.getFlowChart();
        if (fc != null) {
            // Only a non-null result moves the resume name, so skipped keys leave it unchanged.
            lastFlowChartName = ((FlowChartImpl)fc).getNameWithGroup();
        }
        return fc;
    }

    protected boolean hasNextPrivately()
        throws EngineException
    {
        // A new key batch is requested only when the current one is empty.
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

    private static Class cachedFlowChartIteratorClass;
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage()); }
    }

    public FlowChartResultCollectionIterator(Master m, RetrievalStrategy strat)
        throws SQLException
    {
        // Passing true makes close() begin its own transaction before committing.
        super(m, true);
        this.strat = strat;
        this.transactionHandler   = new TransactionHandler(m, m.getClientLogger());
        this.next      = new NextFlowChart();
        this.nextN     = new GetNextNPks();
        try {
            // Fetches the first key batch with a null last name and a count of 0, then commits; on
            // failure the transaction is rolled back and the SQLException propagates.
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
            // Passes both the last name and the count of keys seen; how they are combined is left
            // to the strategy.
            it = strat.getNextNFlowCharts(con, lastFlowChartName, numberOfRowsSeen);
        }
    }

    private class NextFlowChart
        extends UseAndCloseConnectionExternal
    {

        private FlowChartImpl fc;

        public FlowChart getFlowChart() {
            return fc;
        };

        public void doDatabaseWork(Master m, Connection con, Logger log)
            throws SQLException, EngineException
        {
            // Consumes the next key from it, so this must run only after hasNextPrivately has
            // confirmed a key remains.
            fc = (FlowChartImpl)
                m.getStore().getOneFlowChart(
                    con,
                    ((Long)it.next()).longValue(),
                    true,
                    true,
                    m.getClientLogger());
        }
    }
}
