package prisato.enginecommands;

import flux.EngineException;
import flux.ForecastIterator;
import flux.logging.Logger;
import flux.security.NamespacePermission;

import prisato.FlowchartToNamespace;
import prisato.ForecastResultImpl;
import prisato.Master;
import prisato.logging.messages.ClientNdcMessages;

import java.security.AccessController;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

/**
 * Returns an iterator over the times the timer triggers of a namespace fire between two dates.
 * This needs "read" permission.
 */
public class Forecast extends NamespaceCommand
{
    private static final String METHOD_NAME = "flux.Engine.forecast";

    private final Date lowerBound;
    private final Date upperBound;

    protected void execute(Connection con, Logger log) throws SQLException, EngineException
    {
        if (performSecurityCheck)
        {
            AccessController.checkPermission(new NamespacePermission(
                FlowchartToNamespace.convert(namespace), namespaceAction));
        }
        // The group name is added after the permission check, so the check sees the caller's
        // namespace.
        String newNamespace = CommandUtil.addGroupName(master, con, namespace);
        // The store query gets only the upper bound. The lower bound, both bounds and the
        // connection go to ForecastResultImpl, which keeps reading after execute returns.
        result = new ForecastResultImpl(master, con,
            master.getStore().forecast(master, con, newNamespace, upperBound), lowerBound, upperBound);
    }

    /**
     * The connection stays open because the returned iterator keeps reading through it.
     */
    protected boolean closeConnection()
    {
        return false;
    }

    public Forecast(Master master, String namespace, Date lowerBound, Date upperBound)
    {
        super(master, METHOD_NAME, new Class[] { String.class, Date.class, Date.class },
            new Object[] { namespace, lowerBound, upperBound }, ForecastIterator.class,
            ClientNdcMessages.forecastNdc(), namespace, "read");
        // Kept apart from the argument array because execute needs them typed as Date.
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }
}
