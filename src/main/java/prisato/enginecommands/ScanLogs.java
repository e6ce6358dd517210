package prisato.enginecommands;

import flux.EngineException;
import flux.logging.Level;
import flux.logging.LogIterator;
import flux.logging.Logger;

import prisato.Master;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

/**
 * Returns an iterator over the log entries between two dates that match the given filters. A
 * null filter matches everything.
 */
public class ScanLogs extends TransactionalCommand
{
    private final String namespace;
    private final Date lowerBound;
    private final Date upperBound;
    private final Level loggingLevel;
    private final String logger;
    private final String messageFilter;
    private final String engineName;
    private final String userName;
    private final String groupName;

    protected void execute(Connection con, Logger log) throws SQLException, EngineException
    {
        // A null namespace stays null, which leaves it out of the filter. Only a given namespace
        // gets the group name added, so addGroupName never sees null.
        String newNamespace = namespace == null ? null : CommandUtil.addGroupName(master, con, namespace);
        result = master.getStore().scanLogs(con, newNamespace, lowerBound, upperBound, loggingLevel,
            logger, messageFilter, engineName, userName, groupName);
    }

    public ScanLogs(Master master, String methodName, String namespace, Date lowerBound,
        Date upperBound, Level loggingLevel, String logger, String messageFilter,
        String engineName, String userName, String groupName)
    {
        // The nine types match the nine values one for one, in order. A change to one array must
        // be made to the other as well. methodName is passed twice.
        super(master, methodName,
            new Class[] { String.class, Date.class, Date.class, Level.class, String.class,
                String.class, String.class, String.class, String.class },
            new Object[] { namespace, lowerBound, upperBound, loggingLevel, logger, messageFilter,
                engineName, userName, groupName },
            LogIterator.class, methodName);
        this.namespace = namespace;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.loggingLevel = loggingLevel;
        this.logger = logger;
        this.messageFilter = messageFilter;
        this.engineName = engineName;
        this.userName = userName;
        this.groupName = groupName;
    }
}
