package prisato.enginecommands;

import flux.EngineException;
import flux.logging.Logger;
import flux.security.NamespacePermission;

import prisato.FlowchartToNamespace;
import prisato.Master;
import prisato.MetricReport;
import prisato.logging.messages.ClientNdcMessages;

import java.security.AccessController;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

/**
 * Returns the metric report of the flow chart runs in a namespace, optionally only the runs
 * between two dates, with at most limit entries. This needs "read" permission.
 */
public class GetMetricReport extends NamespaceCommand
{
    private static final String METHOD_NAME = "flux.Engine.getMetricReport";

    private final Date lowerBound;
    private final Date upperBound;
    private final int limit;

    protected void execute(Connection con, Logger log) throws SQLException, EngineException
    {
        if (performSecurityCheck)
        {
            // Checked against the caller's namespace, before the group name is added.
            AccessController.checkPermission(new NamespacePermission(
                FlowchartToNamespace.convert(namespace), namespaceAction));
        }
        // The group name is read once and used twice, as the namespace prefix and as its own store
        // argument, so both agree.
        String groupName = CommandUtil.getGroupName(master, con);
        String newNamespace = CommandUtil.addGroupName(groupName, namespace);
        result = master.getStore().getMetricReport(master, con, groupName, newNamespace,
            lowerBound, upperBound, limit);
    }

    public GetMetricReport(Master master, String namespace, Date lowerBound, Date upperBound,
        int limit)
    {
        // limit is boxed as Integer for the object array, while int.class records the primitive
        // parameter of the engine method.
        super(master, METHOD_NAME, new Class[] { String.class, Date.class, Date.class, int.class },
            new Object[] { namespace, lowerBound, upperBound, new Integer(limit) },
            MetricReport.class, ClientNdcMessages.getRuns(namespace, lowerBound, upperBound),
            namespace, "read");
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.limit = limit;
    }
}
