package prisato.store.sql;

import prisato.FluxNetworkCacheImpl;
import prisato.Master;

import org.jboss.cache.TreeCache;

/**
 * Like the local cached store adapter, but the flow charts are kept in the engine's network
 * cache, which the engines of a cluster share.
 */
public class NetworkCachedStoreAdapter extends LocalCachedStoreAdapter {

    /**
     * The network cache is initialised through the master.
     */
    protected void initCache() throws Exception {
        // localCache stays null here. getCache below supplies the cache instead.
        master.initFluxNetworkCache();
    }

    /**
     * Fails with ClassCastException if the master's network cache is not a FluxNetworkCacheImpl.
     */
    protected TreeCache getCache() {
        // Looked up on every call, so the cache the master holds at that moment is always used.
        return ((FluxNetworkCacheImpl) master.getFluxNetworkCache()).getCache();
    }

    /**
     * The network cache belongs to the master, which disposes it.
     */
    public void dispose() {
    }

    public NetworkCachedStoreAdapter(Master master) throws Exception {
        super(master);
    }
}
