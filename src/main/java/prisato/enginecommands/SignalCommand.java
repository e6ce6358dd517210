package prisato.enginecommands;

import flux.EngineException;
import flux.logging.Logger;
import flux.security.NamespacePermission;

import prisato.FlowchartToNamespace;
import prisato.Master;
import prisato.logging.messages.ClientNdcMessages;
import prisato.store.sql.SqlStore;

import java.security.AccessController;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;

/**
 * Superclass to the commands that raise or clear a signal on each flow chart of a namespace. The
 * result is the number of flow charts the operation was done on. This needs "write" permission.
 */
public abstract class SignalCommand extends NamespaceCommand
{
    protected final String signal;

    /**
     * Does the signal operation on one flow chart.
     */
    protected abstract void doSignalOperation(Connection con, SqlStore store, String flowChartName,
        long flowChartId) throws SQLException;

    protected void execute(Connection con, Logger log) throws SQLException, EngineException
    {
        if (performSecurityCheck)
        {
            AccessController.checkPermission(new NamespacePermission(
                FlowchartToNamespace.convert(namespace), namespaceAction));
        }
        SqlStore store = master.getStore();
        String newNamespace = CommandUtil.addGroupName(master, con, namespace);
        // Maps each flow chart's key, a Long, to its name, a String. The casts in the loop rely on
        // these types.
        Map flowCharts = store.getFlowChartsPkAndName(con, newNamespace, log);
        // All flow charts are done in turn on the same connection. An SQLException from one ends
        // the loop, so the rest are not reached.
        for (Iterator it = flowCharts.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry entry = (Map.Entry) it.next();
            doSignalOperation(con, store, (String) entry.getValue(),
                ((Long) entry.getKey()).longValue());
        }
        // Counts every flow chart found. This is zero if the namespace has none.
        result = new Long(flowCharts.size());
    }

    public SignalCommand(Master master, String method, String namespace, String signal)
    {
        // The method name gets "flux.Engine." in front, so "raiseSignal" becomes
        // "flux.Engine.raiseSignal".
        super(master, "flux.Engine." + method, new Class[] { String.class, String.class },
            new Object[] { namespace, signal }, long.class,
            ClientNdcMessages.raiseSignalNdc(namespace), namespace, "write");
        this.signal = signal;
    }
}
