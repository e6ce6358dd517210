package prisato.audittrail;

import flux.Version;

import prisato.Master;
import prisato.Util;

import org.jboss.cache.TreeCache;
import org.jgroups.JChannel;
import org.jgroups.Message;

/**
 * Sends the flow chart infos of the audit trail to the engines listening on the cluster network.
 * The flow charts listened for are the ones the receivers put into the shared cache; only those
 * are broadcast.
 */
public class AuditTrailNetworkBroadcasterImpl extends AbstractAuditTrailNetworkOperations implements AuditTrailNetworkBroadcaster {

    // The engine this broadcaster belongs to
    private Master master;

    /**
     * Loaded by name from InternalLogger when cluster networking is on.
     */
    public AuditTrailNetworkBroadcasterImpl(String cluster_address, int cluster_port, Version version, Master master) throws Exception {
        super();
        this.cluster_address = cluster_address;
        this.cluster_port = cluster_port;
        this.version = version;
        this.master = master;

        create();
    }

    /**
     * Joins the same cache and channel as AuditTrailNetworkReceiverImpl.
     */
    public void create() throws Exception {
        // The version digits are joined without separators; for example, 7, 2 and 1 give "721".
        String cacheVersion = new StringBuffer("").append(this.version.getMajorVersionNumber()).append(
                this.version.getMinorVersionNumber()).append(this.version.getMaintenanceVersionNumber()).toString();

        // The root name and the cluster name carry the version, so engines of other versions use
        // other caches, as in "/FLUX_721_INTERESTED_FLOWCHARTS_CACHE_ROOT".
        CACHE_ROOT_NAME = new StringBuffer("/FLUX_").append(cacheVersion).append("_INTERESTED_FLOWCHARTS_CACHE_ROOT").toString();

        // This is one above the configured port; receivers must use the same offset to share the
        // cache and the channel.
        String props = Util.makeNetworkedProps(cluster_address, cluster_port + 1,
                master.getConfiguration().getClusterNetworkingTcpHosts(), master.getConfiguration().getClusterNetworkingProperties());

        interestedFlowChartCache = new TreeCache();
        interestedFlowChartCache.setClusterProperties(props);
        interestedFlowChartCache.setClusterName(
                new StringBuffer("FLUX").append(cacheVersion).append("CACHE").toString());

        // Use REPL_SYNC
        interestedFlowChartCache.setCacheMode(3);
        // This is how many milliseconds startService waits for the current state from the other
        // members.
        interestedFlowChartCache.setInitialStateRetrievalTimeout(75000);
        interestedFlowChartCache.createService();
        interestedFlowChartCache.startService();

        broadcastChannel = new JChannel(props);
        broadcastChannel.connect(getChannelName());
    }

    public void publishFlowChartEvent(FlowChartInfo flowChartInfo) throws Exception {
        // A null destination sends the message to every member of the channel.
        broadcastChannel.send(new Message(null, null, flowChartInfo));
    }

    public boolean isFlowChartBeingListenedFor(String flowChartName) throws Exception {
        // A flow chart is listened for only while a receiver's entry for it holds FLOW_CHART_NAME.
        return interestedFlowChartCache.get(getFqn(flowChartName), FLOW_CHART_NAME) != null;
    }

    protected void disposeCache() {
        if (interestedFlowChartCache != null) {
            interestedFlowChartCache.stopService();
        }
    }
}
