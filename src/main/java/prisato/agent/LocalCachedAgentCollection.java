package prisato.agent;

import prisato.Master;

import org.jboss.cache.TreeCache;

/**
 * Agent collection in a private cache, used when cluster networking is off.
 */
public class LocalCachedAgentCollection extends CachedAgentCollection {

	private TreeCache localCache;

	protected void initCache() throws Exception {
		// Each collection builds and starts its own cache here; getCache returns null until
		// initCache has run.
		localCache = new TreeCache();
		localCache.setCacheMode(1);
		localCache.createService();
		localCache.startService();
	}

	public TreeCache getCache() {
		return localCache;
	}

	public LocalCachedAgentCollection(Master master, String machineName) throws Exception {
		super(master, machineName);
	}

}
