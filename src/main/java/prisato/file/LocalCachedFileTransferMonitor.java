/*
 * Keeps file-transfer monitor state in a JBoss TreeCache made and started inside this JVM, not in
 * the master's network cache.
 */
package prisato.file;

import prisato.Master;

import org.jboss.cache.TreeCache;

public class LocalCachedFileTransferMonitor extends CachedFileTransferMonitor {
	
	private TreeCache localCache;

	protected void initCache() throws Exception {
		localCache = new TreeCache();
		localCache.setCacheMode(1);
		// The service is created before it is started, because JBoss Cache requires that lifecycle
		// order.
		localCache.createService();
		localCache.startService();
	}

	public TreeCache getCache() {
		return localCache;
	}

	public LocalCachedFileTransferMonitor(Master master) throws Exception {
		super(master);
	}

}
