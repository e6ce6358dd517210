package prisato.enginecommands;

import flux.EngineException;
import flux.audittrail.AuditTrailIterator;
import flux.logging.Logger;

import prisato.Master;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Set;

/**
 * Returns an iterator over the audit trail transactions between two dates that match the given
 * filters. A null filter matches everything.
 */
public class ScanAuditTrail extends TransactionalCommand
{
    private final String namespace;
    private final Date lowerBound;
    private final Date upperBound;
    private final Set auditTrailEventNames;
    private final String messageFilter;
    private final String username;
    private final String groupname;

    protected void execute(Connection con, Logger log) throws SQLException, EngineException
    {
        // A null namespace stays null, which leaves it out of the filter. Only a given namespace
        // gets the group name added, so addGroupName never sees null.
        String newNamespace = namespace == null ? null : CommandUtil.addGroupName(master, con, namespace);
        result = master.getStore().scanAuditTrails(con, newNamespace, lowerBound, upperBound,
            auditTrailEventNames, messageFilter, username, groupname);
    }

    public ScanAuditTrail(Master master, String methodName, String namespace, Date lowerBound,
        Date upperBound, Set auditTrailEventNames, String messageFilter, String username,
        String groupname)
    {
        // The seven types match the seven values one for one, in order. methodName is passed
        // twice, once in each of two slots.
        super(master, methodName,
            new Class[] { String.class, Date.class, Date.class, Set.class, String.class,
                String.class, String.class },
            new Object[] { namespace, lowerBound, upperBound, auditTrailEventNames, messageFilter,
                username, groupname },
            AuditTrailIterator.class, methodName);
        this.namespace = namespace;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.auditTrailEventNames = auditTrailEventNames;
        this.messageFilter = messageFilter;
        this.username = username;
        this.groupname = groupname;
    }
}
