package prisato.store.sql;

import flux.FlowChart;
import flux.logging.Logger;

import prisato.FlowChartImpl;
import prisato.FlowContextImpl;
import prisato.Master;
import prisato.core.Assigned;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import org.jboss.cache.CacheException;
import org.jboss.cache.TreeCache;

/**
 * Store adapter that keeps the last committed copy of each flow chart in a tree cache of this
 * engine, one node per flow chart name. A cached copy is used only while its seal matches the
 * seal in the database, so a flow chart modified elsewhere is read again. Flow contexts are
 * always read from the database. Cache failures are logged and the database is used instead.
 */
public class LocalCachedStoreAdapter implements StoreAdapter {

    protected static final String FLUX_CACHE_ROOT = "/engine/store";

    private static final String FLOW_CHART_KEY = "flowChart";

    protected final Master master;

    /**
     * Reads from the database what is not in the cache.
     */
    private final DatabaseStoreAdapter database;

    private TreeCache localCache;

    /**
     * Creates and starts a private cache.
     */
    protected void initCache() throws Exception {
        localCache = new TreeCache();
        // LOCAL mode: the cache is not replicated to other engines.
        localCache.setCacheMode(TreeCache.LOCAL);
        localCache.createService();
        // The service is created, then started. dispose stops and then destroys it, in the reverse
        // order.
        localCache.startService();
    }

    protected TreeCache getCache() {
        return localCache;
    }

    public FlowChart getFlowChartToExamine(Connection con, Assigned assigned, Logger log) throws SQLException {
        String name = assigned.getFlowChartName();
        FlowChartImpl cached = (FlowChartImpl) get(name, log);
        if (cached != null) {
            // A flow chart missing from the database has no seal, so its cached copy is dropped.
            Long seal = master.getStore().getFlowChartSeal(con, name);
            if (seal != null && seal.longValue() == cached.getSeal()) {
                // The caller gets a copy, so its changes do not reach the cached one.
                FlowChart copy = copy(cached, log);
                if (copy != null) {
                    return copy;
                }
            }
            // Reached on a stale seal, on a flow chart missing from the database, or on a failed
            // copy.
            removeNode(name, log);
        }
        FlowChart flowChart = database.getFlowChartToExamine(con, assigned, log);
        // The cache keeps its own copy, so the flow chart returned here can be changed freely.
        // putFlowChart ignores null.
        putFlowChart(con, flowChart, log);
        return flowChart;
    }

    public FlowChart loadFlowChartAndActionVariables(Connection con, FlowChartImpl flowChart, Logger logger,
        boolean editMode) throws SQLException {
        return database.loadFlowChartAndActionVariables(con, flowChart, logger, editMode);
    }

    public FlowChart getFlowChart(Connection con, String flowChartName, Logger logger) throws SQLException {
        return database.getFlowChart(con, flowChartName, logger);
    }

    public FlowContextImpl getFlowContext(Connection con, long flowContextId, FlowChartImpl flowChart, Logger logger)
        throws SQLException {
        return database.getFlowContext(con, flowContextId, flowChart, logger);
    }

    public void removeFlowContext(String flowChartName, long flowContextId, Logger logger) {
        // flow contexts are not cached
    }

    public void putFlowChart(Connection con, FlowChart fc, Logger log) {
        if (fc == null) {
            return;
        }
        FlowChart copy = copy(fc, log);
        if (copy == null) {
            return;
        }
        try {
            getCache().put(node(fc.getName()), FLOW_CHART_KEY, copy);
        } catch (CacheException e) {
            log.warning(e.getMessage());
        }
    }

    /**
     * Without a flow chart the cached copy is dropped, so the next run reads it again.
     */
    public void updateCacheForCommit(String flowChartName, FlowChart flowChart, FlowContextImpl flowContextImpl, Logger log) {
        if (flowChart == null) {
            removeNode(flowChartName, log);
        } else {
            // putFlowChart does not use its connection, so none is passed.
            putFlowChart(null, flowChart, log);
        }
    }

    public void removeNode(String flowChartName, Logger log) {
        try {
            getCache().remove(node(flowChartName));
        } catch (CacheException e) {
            log.warning(e.getMessage());
        }
    }

    public void clear(Logger log) {
        try {
            // Removing the root drops every cached flow chart at once.
            getCache().remove(FLUX_CACHE_ROOT);
        } catch (CacheException e) {
            log.warning(e.getMessage());
        }
    }

    public void rename(String oldName, String newName) {
        try {
            // The new name is cleared as well, since any copy cached under it predates the rename.
            // If the first removal fails, the second is not tried.
            getCache().remove(node(oldName));
            getCache().remove(node(newName));
        } catch (CacheException e) {
            master.getSystemLogger().warning(e.getMessage());
        }
    }

    public int getCacheSize() throws CacheException {
        // Null names are counted as an empty cache.
        Set names = getCache().getChildrenNames(FLUX_CACHE_ROOT);
        return names == null ? 0 : names.size();
    }

    public void dispose() {
        // Stops localCache itself, not getCache, so a subclass with another cache overrides this.
        localCache.stopService();
        localCache.destroyService();
    }

    private Object get(String flowChartName, Logger log) {
        try {
            return getCache().get(node(flowChartName), FLOW_CHART_KEY);
        } catch (CacheException e) {
            log.warning(e.getMessage());
            return null;
        }
    }

    /**
     * Flow chart names hold slashes; the name is one node below the root, so its slashes are
     * escaped.
     */
    private static String node(String flowChartName) {
        // For example, "a/b" becomes "/engine/store/a|b".
        return FLUX_CACHE_ROOT + "/" + flowChartName.replace('/', '|');
    }

    /**
     * Callers change the flow charts they get, so the cache hands out and keeps copies.
     */
    private static FlowChart copy(FlowChart flowChart, Logger log) {
        try {
            // A FlowChart that is not a FlowChartImpl fails here with ClassCastException.
            return (FlowChart) ((FlowChartImpl) flowChart).clone();
        } catch (CloneNotSupportedException e) {
            // A failed copy gives null. Nothing is cached then, and a cache hit falls back to the
            // database.
            log.warning(e.getMessage());
            return null;
        }
    }

    public LocalCachedStoreAdapter(Master master) throws Exception {
        // master is set before initCache runs, because the network subclass's initCache uses it.
        this.master = master;
        this.database = new DatabaseStoreAdapter(master);
        initCache();
    }
}
