/*
 * Raises a signal for one flow chart by writing it through the SQL store under a fresh primary
 * key, then wakes threads waiting on master. doSignalOperation receives the chart's name and id,
 * and the constructor names the operation "raiseSignal".
 */
package prisato.enginecommands;

import flux.EngineException;

import prisato.Master;
import prisato.store.sql.SqlStore;

import java.sql.Connection;
import java.sql.SQLException;

public class RaiseSignal
    extends SignalCommand
{
    protected void doSignalOperation(
                        Connection con,
                        SqlStore store,
                        String flowChartName,
                        long flowChartId)
                            throws SQLException
    {
        // Each raised signal gets its own primary key from store.getNextPk.
        store.signal.raiseSignal(
                        con,
                        store.getNextPk(),
                        flowChartName,
                        flowChartId,
                        signal);
    }

    /**
     * After the superclass postcondition, notifyAll under master's lock wakes any thread waiting
     * on master.
     */
    protected void postcondition() throws EngineException
    {
        super.postcondition();
        synchronized (master)
        {
            master.notifyAll();
        }
    }

    public RaiseSignal(Master master, String namespace, String signal)
    {
        super(master, "raiseSignal", namespace, signal);
    }
}
