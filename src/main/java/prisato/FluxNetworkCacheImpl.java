package prisato;

import flux.Factory;
import flux.Version;

import org.jboss.cache.TreeCache;

/**
 * An implementation of the {@link FluxNetworkCache}
 */
public class FluxNetworkCacheImpl implements FluxNetworkCache
{

	private TreeCache cache;

	/**
	 * gets the underlying cache 
	 */
	public TreeCache getCache()
	{
		return cache;
	}

	public void dispose()
	{
		cache.stopService();
	}

	public FluxNetworkCacheImpl(String clusterAddress, int clusterPort,
		String clusterNetworkingTcpHosts, String clusterNetworkingProperties)
		throws Exception

	{

		//turn off commons logging used by the cache
		System.setProperty("org.apache.commons.logging.Log",
			"org.apache.commons.logging.impl.NoOpLog");
		//the cache replicates with java serialization: the served JBoss serialization library
		//(jboss-serialization 4.2.2.GA) fails reading a Java 17 HashMap
		System.setProperty("serialization.jboss", "false");

		cache = new TreeCache();
		//the cache uses the port after the cluster port

		cache.setClusterProperties(Util.makeNetworkedProps(clusterAddress,
			clusterPort + 1, clusterNetworkingTcpHosts, clusterNetworkingProperties));

		Version version = Factory.makeInstance().getVersion();
		//create a cluster name based on our version
		cache.setClusterName(new StringBuffer().append("FLUX").append(
			version.getMajorVersionNumber()).append(version.getMinorVersionNumber()).append(
			version.getMaintenanceVersionNumber()).append("CACHE").toString());

		//set up the rest of our needed params
		cache.setCacheMode(3);
		cache.setInitialStateRetrievalTimeout(30000);

		cache.createService();
		// The service is created and then started, and it blocks for up to 30 seconds while it
		// retrieves initial state.
		cache.startService();
	}

}
