package prisato.file;

import prisato.FluxNetworkCacheImpl;
import prisato.Master;

import org.jboss.cache.TreeCache;

public class NetworkCachedFileTransferMonitor extends
		CachedFileTransferMonitor {

	
	protected void initCache() throws Exception {
		// The FluxNetworkCache is initialised directly through the master,
		// which puts the master into network cached mode.
		master.initFluxNetworkCache();
	}

	/**
	 * Fails with ClassCastException if the master's network cache is not a FluxNetworkCacheImpl.
	 */
	public TreeCache getCache() {
		return ((FluxNetworkCacheImpl) master.getFluxNetworkCache()).getCache();
	}

	public NetworkCachedFileTransferMonitor(Master master) throws Exception {
		super(master);
	}

}
