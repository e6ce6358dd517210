package prisato.enginecommands;

import prisato.Master;
import prisato.store.sql.SqlStore;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Clears all raised signals on the flow charts of a namespace.
 */
public class ClearSignals
    extends SignalCommand
{
    protected void doSignalOperation(
                        Connection con,
                        SqlStore store,
                        String flowChartName,
                        long flowChartId)
                            throws SQLException
    {
        // Acts on one flow chart, found by its id, and removes every signal raised on it.
        store.signal.clearSignals(con, flowChartId);
    }

    public ClearSignals(Master master, String namespace)
    {
        // No single signal applies, so null goes up as the signal. This class never reads it.
        super(master, "clearSignals", namespace, null);
    }
}
