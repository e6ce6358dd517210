package prisato.audittrail;

import flux.Version;

import org.jboss.cache.TreeCache;
import org.jgroups.JChannel;

public abstract class AbstractAuditTrailNetworkOperations implements AuditTrailNetworkOperations {

    protected static final String INTERESTED_FLOWCHARTS_BROADCAST_GROUP = "INTERESTED_FLOWCHARTS_BROADCAST_GROUP";
    /**
     * Not final and not assigned in this class. getFqn prepends whatever it holds at call time,
     * and while it is unassigned every path starts with the text "null".
     */
    protected static String CACHE_ROOT_NAME;
    protected static final String FLOW_CHART_NAME = "FLOW_CHART_NAME";

    protected abstract void disposeCache();

    protected TreeCache interestedFlowChartCache;
    protected JChannel broadcastChannel;
    protected int cluster_port;
    protected String cluster_address;
    protected Version version;

    public abstract void create() throws Exception;

    public AbstractAuditTrailNetworkOperations() {
        // the cache replicates with java serialization: the served JBoss serialization library
        // (jboss-serialization 4.2.2.GA) fails reading a Java 17 HashMap
        System.setProperty("serialization.jboss", "false");
    }

    public void dispose() throws Exception {
        // close channels if they exist
        if (broadcastChannel != null) {
            // The channel leaves its group before it is closed. disposeCache runs whether or not a
            // channel was ever created.
            broadcastChannel.disconnect();
            broadcastChannel.close();
        }

        disposeCache();
    }

    /**
     * Given a path in the cache, return its JBOSS equivalent.
     * 
     * @param name
     *                the node to convert
     * 
     * @return the converted node
     */
    public String getFqn(String name) {
        // No separator is added between the root and the name, so the name must carry its own.
        return new StringBuffer().append(CACHE_ROOT_NAME).append(name).toString();
    }

    /**
     * Concatenates various Flux Engine properties to create the JChannel name.
     * At the end a string such as: FLUX121INTERESTED_FLOWCHARTS_BROADCAST_GROUP =
     * FLUX 1.2.1 was created.
     * 
     * @return the channel name
     */
    protected String getChannelName() {
        // Needs version set first. The version parts are joined without separators, so 1.21.0 and
        // 12.1.0 both give the prefix "FLUX1210" and would share a channel.
        return new StringBuffer().append("FLUX").append(version.getMajorVersionNumber()).append(
                version.getMinorVersionNumber()).append(version.getMaintenanceVersionNumber()).append(
                INTERESTED_FLOWCHARTS_BROADCAST_GROUP).toString();
    }
}
