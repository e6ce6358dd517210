package prisato.agent;

import prisato.FluxNetworkCacheImpl;
import prisato.Master;

import org.jboss.cache.TreeCache;

/**
 * Agent collection in the master's network cache, shared by the engines of a cluster, used when
 * cluster networking is on.
 */
public class NetworkCachedAgentCollection extends CachedAgentCollection {

	protected void initCache() throws Exception {
		// The master owns the shared cache.
		master.initFluxNetworkCache();
	}

	public TreeCache getCache() {
		// The cast assumes the master's network cache is a FluxNetworkCacheImpl, or else it throws
		// ClassCastException.
		return ((FluxNetworkCacheImpl) master.getFluxNetworkCache()).getCache();
	}

	public NetworkCachedAgentCollection(Master master, String machineName) throws Exception {
		super(master, machineName);
	}

}
