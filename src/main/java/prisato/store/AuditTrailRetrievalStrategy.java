/*
 * Holds a fixed set of audit trail filters (namespace, date range, event names, user, group,
 * message filter) plus a batch size. On each call it hands them to the SQL store together with the
 * caller's last primary key to get the next batch of results.
 */
package prisato.store;

import prisato.store.sql.NItemRetrievalStrategyByPk;
import prisato.store.sql.SqlStore;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

public class AuditTrailRetrievalStrategy
    implements NItemRetrievalStrategyByPk
{
    private SqlStore store;
    private String   namespace;
    private Date     lowerBound;
    private Date     upperBound;
    private Set      eventNames;
    private String   username;
    private String   groupname;
    private String   messageFilter;
    private int      fetchSize;

    /**
     * Only lastPk changes between calls; every filter is fixed at construction, so repeated calls
     * page through the same query.
     */
    public Iterator getNextNItems(Connection con, long lastPk)
        throws SQLException
    {
        return store.getNextNAuditTrails(
            con,
            namespace,
            lowerBound,
            upperBound,
            eventNames,
            messageFilter,
            username, groupname,
            lastPk,
            fetchSize); 
    }

    /**
     * Argument order differs from the store call: username and groupname come before messageFilter
     * here but after it in getNextNAuditTrails.
     */
    public AuditTrailRetrievalStrategy(
        SqlStore store, 
        String namespace, 
        Date lowerBound, 
        Date upperBound, 
        Set eventNames, 
        String username, 
        String groupname, 
        String messageFilter,
        int fetchSize) 
    {
        this.store          = store;
        this.namespace      = namespace;
        this.lowerBound     = lowerBound;
        this.upperBound     = upperBound;
        this.eventNames     = eventNames;
        this.username       = username;
        this.groupname      = groupname;
        this.messageFilter  = messageFilter;
        this.fetchSize      = fetchSize;
    }
}
