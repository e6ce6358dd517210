package prisato.enginecommands;

import prisato.Master;
import prisato.store.sql.SqlStore;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Clears one raised signal on the flow charts of a namespace.
 */
public class ClearSignal
    extends SignalCommand
{
    protected void doSignalOperation(
                        Connection con,
                        SqlStore store,
                        String flowChartName,
                        long flowChartId)
                            throws SQLException
    {
        // Acts on one flow chart, found by its id, and removes only the signal given to the
        // constructor.
        store.signal.clearSignal(con, flowChartId, signal);
    }

    public ClearSignal(Master master, String namespace, String signal)
    {
        // The signal is kept by SignalCommand and read back through its signal field.
        super(master, "clearSignal", namespace, signal);
    }
}
