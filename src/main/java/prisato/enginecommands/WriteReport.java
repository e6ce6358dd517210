package prisato.enginecommands;

import flux.EngineException;
import flux.logging.Logger;
import flux.security.NamespacePermission;

import prisato.FlowchartToNamespace;
import prisato.Master;
import prisato.ReportImpl;
import prisato.SerializableReport;
import prisato.logging.messages.ClientNdcMessages;

import java.security.AccessController;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

/**
 * Returns the report of the flow chart runs in a namespace between two dates. The report is
 * written when it is serialized. This needs "read" permission.
 */
public class WriteReport extends NamespaceCommand
{
    private static final String METHOD_NAME = "flux.Engine.writeReport";

    private final Date lowerBound;
    private final Date upperBound;

    protected void execute(Connection con, Logger log) throws SQLException, EngineException
    {
        // Checked only when performSecurityCheck is set, with namespaceAction "read" on the
        // converted namespace.
        if (performSecurityCheck)
        {
            AccessController.checkPermission(new NamespacePermission(
                FlowchartToNamespace.convert(namespace), namespaceAction));
        }
        // The group name is read once. It is used both for the report and to prefix the namespace,
        // so the two always agree.
        String groupName = CommandUtil.getGroupName(master, con);
        // Only the report object is built here. The rows are written when the result is
        // serialized, after execute has returned.
        result = new SerializableReport(new ReportImpl(master, groupName,
            CommandUtil.addGroupName(groupName, namespace), lowerBound, upperBound));
    }

    public WriteReport(Master master, String namespace, Date lowerBound, Date upperBound)
    {
        super(master, METHOD_NAME, new Class[] { String.class, Date.class, Date.class },
            new Object[] { namespace, lowerBound, upperBound }, SerializableReport.class,
            ClientNdcMessages.getRuns(namespace, lowerBound, upperBound), namespace, "read");
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }
}
