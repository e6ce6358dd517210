/*
 * Persists and reverts a VariableCache's pending changes for one owner row, acting as a
 * ConnectionListener. On commit it first executes a script of deletes built from the cache's
 * deleted map. It then executes a second script of inserts or updates built from new entries in
 * the variable map. Deletes go first so that a key removed and re-added in the same transaction
 * ends with only its new row. On rollback no SQL runs; new entries are dropped and deleted stored
 * entries are put back. Keys equal, ignoring case, to the two flow chart and flow context cache
 * token names are neither written nor deleted.
 */
package prisato.store.sql;

import prisato.ConnectionListener;
import prisato.Master;
import prisato.VariableCache;
import prisato.store.sql.persist.VariableDeleter;
import prisato.store.sql.persist.VariableInserter;
import prisato.variables.messaging.Message_Trigger;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class VariableCacheListener
implements ConnectionListener
{
    /**
     * The cache whose variable map and deleted map are read and changed by both commit and
     * rollback.
     */
    private VariableCache cache;
    /**
     * Primary key of the owning row; it is passed to every queued insert, update and delete as
     * pkOfCacheOwner.
     */
    private final long ownersPk;
    private final String name;

    /**
     * removeOldVariables empties the deleted map as it goes, so a copy is taken first. If any
     * later step throws, the finally block puts the copy back so a rollback can still restore
     * those entries. For example, with deleted map {a, b} and a failing delete script, the map is
     * already empty and is refilled with {a, b}.
     */
    public void isCommitting(Connection conn,
                             Master master)
    throws SQLException
    {
        DatabaseScript script = new DatabaseScript();
        SqlStore sqlStore = master.getStore();
        Map deleted = new HashMap(cache.getDeletedMap());
        boolean done = false;
        try
        {
            removeOldVariables(sqlStore.getTableValidator(),
                               conn,
                               script,
                               cache,
                               ownersPk,
                               sqlStore);
            script.execute(conn);

            // A fresh script is used so that the inserts run only after the deletes have been
            // executed on this connection.
            script = new DatabaseScript();
            insertNewVariables(sqlStore,
                               conn,
                               script,
                               cache,
                               ownersPk);
            script.execute(conn);
            done = true;
        }
        finally
        {
            if (!done)
            {
                cache.getDeletedMap().putAll(deleted);
            }
        }
    }

    /**
     * Only the in-memory cache is reverted. Afterwards the variable map holds its non-new entries
     * plus every non-new entry that had been deleted, and the deleted map is empty.
     */
    public void isRollingBack(Master master)
    throws SQLException
    {
        // Need to remove any new items.
        Map variableMap = cache.getVariableMap();
        Iterator it = variableMap.values().iterator();
        VariableCache.VariableValue value;
        while(it.hasNext())
        {
            value = (VariableCache.VariableValue)it.next();
            if (value.isNew())
            {
                it.remove();
            }
        }

        // Need to move deleted items back to the vars map.
        Map deletedMap = cache.getDeletedMap();
        Iterator deletedIterator = deletedMap.entrySet().iterator();
        while (deletedIterator.hasNext())
        {
            Map.Entry entry = (Map.Entry)deletedIterator.next();
            String key = (String)entry.getKey();
            value = (VariableCache.VariableValue)entry.getValue();

            // If it is new, then it was in the vars map and shouldn't be in
            // the deleted map.  Otherwise, we need to move it back to the vars
            // map and remove it from deleted.
            if (!value.isNew())
            {
                variableMap.put(key, value);
                deletedIterator.remove();
            }
        }
        // Any entries still here are new entries that were deleted before commit. They never
        // reached the database, so they are discarded.
        deletedMap.clear();
    }

    /**
     * Transient entries are removed from the cache and never stored. Each new entry other than the
     * two token keys is queued: a Message_Trigger as an update, anything else as an insert. The
     * caller executes the script.
     */
    private final void insertNewVariables(SqlStore sqlStore,
                                          Connection con,
                                          DatabaseScript script,
                                          VariableCache cache,
                                          long pkOfCacheOwner)
    throws SQLException
    {
        VariableInserter variablePersistor = new VariableInserter(sqlStore);
        Iterator it = cache.getVariableMap().entrySet().iterator();
        Map.Entry entry;
        String key;
        VariableCache.VariableValue value;
        while(it.hasNext())
        {
            entry = (Map.Entry)it.next();
            key = (String)entry.getKey();
            value = (VariableCache.VariableValue)entry.getValue();
            if (value.isTransient())
            {
                it.remove();
                continue;
            }

            if (value.isNew()
                 && !key.equalsIgnoreCase("FLUX_FLOW_CHART_CACHE_TOKEN")
                 && !key.equalsIgnoreCase("FLUX_FLOW_CONTEXT_CACHE_TOKEN"))
            {
                Object variable = value.getVariable();
               if (variable instanceof Message_Trigger)
               {
                  variablePersistor.update(con,
                                                script, 
                                                pkOfCacheOwner,
                                                key,
                                                value.getVariable(),
                                                new LinkedList());
               }
               else
               {
                  variablePersistor.insert(con,
                                           script,
                                           pkOfCacheOwner,
                                           key,
                                           value.getVariable(),
                                           new LinkedList());
               }
                // The flag is cleared once the statement is queued, so a later commit of the same
                // cache does not queue it again.
                value.setNew(false);
            }
        }
    }

    /**
     * Each entry leaves the deleted map. A delete is queued only when removeFromDatabase() is true
     * and the key is not one of the two token names.
     */
    private final void removeOldVariables(TableValidator tv,
                                          Connection   con,
                                          DatabaseScript script,
                                          VariableCache  cache,
                                          long           pkOfCacheOwner,
                                          SqlStore store)
    throws SQLException
    {

        VariableDeleter variableDeleter = new VariableDeleter(store);
        Iterator it = cache.getDeletedMap().entrySet().iterator();
        Map.Entry entry;
        String key;
        VariableCache.VariableValue value;
        while(it.hasNext())
        {
            entry = (Map.Entry)it.next();
            key = (String)entry.getKey();
            value = (VariableCache.VariableValue)entry.getValue();
            // The entry is removed before the checks, so it leaves the map whether or not a delete
            // is queued.
            it.remove();
            if (value.removeFromDatabase()
                    && !key.equalsIgnoreCase("FLUX_FLOW_CHART_CACHE_TOKEN")
                    && !key.equalsIgnoreCase("FLUX_FLOW_CONTEXT_CACHE_TOKEN"))
            {
               if (value.getVariable() instanceof Message_Trigger)
               {
                  // need to make sure no new trigger was added for the same
                  // key.  If so, then the update that will be done will
                  // replace all the old values, so delete isn't needed.
                  if (!cache.getAllVariables().containsKey(key))
                  {
                     variableDeleter.remove(con,
                                                  script,
                                                  pkOfCacheOwner,
                                                  key,
                                                  new HashSet());
                  }
               }
               else
               {
                  variableDeleter.remove(con,
                                         script,
                                            pkOfCacheOwner,
                                            key,
                                         new HashSet());
               }
            }
        }
    }

    public VariableCacheListener(VariableCache cache,
                                 long   ownersPk,
                                 String name)
    {
        this.cache = cache;
        this.ownersPk = ownersPk;
        this.name = name;
    }
}
