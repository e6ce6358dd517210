package prisato.audittrail;

import flux.Engine;
import flux.EngineException;
import flux.FlowContextStatus;
import flux.SubState;
import flux.SuperState;
import flux.Version;

import prisato.FlowContextStatusImpl;
import prisato.Master;
import prisato.Util;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jboss.cache.CacheException;
import org.jboss.cache.TreeCache;
import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.TimeoutException;

/**
 * Receives FlowChartInfo updates broadcast by other VMs and keeps the latest one per flow chart in
 * flowChartInfos. It also records in a replicated TreeCache which flow charts this VM wants
 * updates for. getFlowChartInfo, updateFlowChartInfo and cleanup are synchronized on this
 * instance, so the receiver and cleanup threads do not interleave their changes through these
 * methods.
 */
public class AuditTrailNetworkReceiverImpl extends AbstractAuditTrailNetworkOperations implements AuditTrailNetworkReceiver {

    /**
     * 15 * 1000 = 15000 ms. This is the grace period before finished or deleted flow charts, flow
     * contexts and stale cache nodes are purged, and before a refresh flag is cleared.
     */
    private static final int DELETED_FLOW_REMOVAL_TIMEOUT = 15 /* Seconds */ * 1000 /* Milliseconds */;

    /**
     * Cache node attribute holding the time the node was last put. cleanup reads it to expire
     * nodes.
     */
    private static final String LAST_UPDATED = "LAST_UPDATED";

    /**
     * This Map will store the FlowChartInfos in memory; by Flow Chart name.
     */
    public final Map flowChartInfos = new HashMap();

    /**
     * This thread will listen for Audit Trail data broadcast over JGroups by other VMs.
     */
    private AuditTrailNetworkReceiverThread auditReceiverThread;

    /**
     * This thread will periodically clean up data in the flowChartInfos Map.
     */
    private AuditTrailNetworkReceiverCleanupThread auditReceiverCleanupThread;

    // Cluster networking configurations / properties
    private String clusterNetworkingTcpHosts;
    private String clusterNetworkingProperties;

    // The engine this receiver belongs to
    private Engine engine;

    // Used to check whether the engine is disposing
    private Master master;

    /**
     * Constructor sets up variables used by AbstractAuditTrailNetworkOperations as well as starting up the
     * receiver listening thread and cleanup threads.
     */
    public AuditTrailNetworkReceiverImpl (Engine engine, Master master, String cluster_address, int cluster_port, String clusterNetworkingTcpHosts, String clusterNetworkingProperties, Version version) throws Exception {
        super();
        this.cluster_address = cluster_address;
        this.cluster_port = cluster_port;
        this.clusterNetworkingTcpHosts = clusterNetworkingTcpHosts;
        this.clusterNetworkingProperties = clusterNetworkingProperties;
        this.version = version;
        this.engine = engine;
        this.master = master;

        // Must run before the threads are built, because the receiver thread takes
        // broadcastChannel at construction. create only assigns the channel when the engine is not
        // disposing.
        create();

        // Kick off the receiver and cleanup threads
        auditReceiverThread = new AuditTrailNetworkReceiverThread(this, broadcastChannel);
        auditReceiverCleanupThread = new AuditTrailNetworkReceiverCleanupThread(this);

        auditReceiverThread.start();
        auditReceiverCleanupThread.start();
    }

    /**
     * Cache root and cluster names are made from the version numbers. For example, version 7.2.1
     * gives "/FLUX_721_INTERESTED_FLOWCHARTS_CACHE_ROOT" and "FLUX721CACHE", so only engines with
     * matching numbers share the cache.
     */
    public void create () throws Exception {
        // Set up Master Cache Fully Qualified Name (FQN)
        StringBuffer cacheVersionBuf = new StringBuffer("");
        cacheVersionBuf.append(this.version.getMajorVersionNumber());
        cacheVersionBuf.append(this.version.getMinorVersionNumber());
        cacheVersionBuf.append(this.version.getMaintenanceVersionNumber());
        String cacheVersion = cacheVersionBuf.toString();

        CACHE_ROOT_NAME = new StringBuffer("/FLUX_").append(cacheVersion).append("_INTERESTED_FLOWCHARTS_CACHE_ROOT").toString();

        interestedFlowChartCache = new TreeCache();
        // The cache and the broadcast channel are both built from cluster_port + 1.
        interestedFlowChartCache.setClusterProperties(Util.makeNetworkedProps(cluster_address, cluster_port + 1, this.clusterNetworkingTcpHosts, this.clusterNetworkingProperties));
        interestedFlowChartCache.setClusterName(
                new StringBuffer("FLUX").append(this.version.getMajorVersionNumber()).append(this.version.getMinorVersionNumber()).append(this.version.getMaintenanceVersionNumber()).append("CACHE").toString());

        // Use REPL_SYNC
        interestedFlowChartCache.setCacheMode(3);
        // 75000 ms = 75 s to wait for the initial cache state from existing members.
        interestedFlowChartCache.setInitialStateRetrievalTimeout(75000);
        interestedFlowChartCache.createService();
        interestedFlowChartCache.startService();


        // Only set up connection if engine isn't disposing.
        if (!master.isDisposing()) {
            broadcastChannel = new JChannel(Util.makeNetworkedProps(cluster_address, cluster_port + 1, this.clusterNetworkingTcpHosts, this.clusterNetworkingProperties));
            broadcastChannel.connect(getChannelName());
        }
    }


    /**
     * Keys are names cut to their first two '$'-separated parts, so callers must pass that form.
     * This throws rather than returning null when nothing has been received for the name.
     */
    public synchronized FlowChartInfo getFlowChartInfo (String flowChartName) throws EngineException {
        FlowChartInfo fcInfo = (FlowChartInfo) flowChartInfos.get(flowChartName);
        if (fcInfo == null) {
            throw new EngineException("No audit trail updates are available for flow chart \"" + flowChartName + "\"");
        }
        return fcInfo;
    }

    /**
     * Merges one broadcast update. A paused update only pauses matching stored charts and is not
     * stored itself. Otherwise an update older than the stored entry is ignored. An equal or newer
     * one is merged field by field into the existing object, which stays in the map.
     */
    public synchronized void updateFlowChartInfo (FlowChartInfo retrievedFlowChartInfo) {

        if (retrievedFlowChartInfo.isPaused()) {
            pauseAllFlowCharts(retrievedFlowChartInfo);
        } else {
            // Look up by only the first two '$'-separated parts of the name, matching how the map is keyed
            String lookupFlowChartName = retrievedFlowChartInfo.getRegularUnsecureFlowChartName();
            // The literal '$' needs escaping because split takes a regex. For example, "a$b$c" is
            // looked up as "a$b", while "a$b" and "a" are used unchanged.
            String[] lookupFlowChartNameTokens = lookupFlowChartName.split("\\$");
            if (lookupFlowChartNameTokens.length > 2) {
                lookupFlowChartName = new StringBuffer(lookupFlowChartNameTokens[0]).append("$").append(lookupFlowChartNameTokens[1]).toString();
            }
            FlowChartInfo existingFlowChartInfo = (FlowChartInfo)flowChartInfos.get(lookupFlowChartName);
            if (existingFlowChartInfo != null) {
                // ---The existing flow chart info is not null, need to update any part of the structure that has changed---

                String fcName = existingFlowChartInfo.getSecureFlowChartName();

                // The key is taken from the existing entry's names before they are overwritten
                // below. The secure name is preferred when set.
                if (fcName == null) {
                    fcName = existingFlowChartInfo.getRegularUnsecureFlowChartName();
                }

                // -----FIRST CHECK TO SEE IF THE INCOMING INFOS ARE OLDER THAN THE EXISTING ONES, AND IF SO JUST RETURN----
                if (existingFlowChartInfo.getLastUpdated() > retrievedFlowChartInfo.getLastUpdated()) {
                    // Already updated the existing flow chart info with newer data, return.
                    return;
                }

                /*
                 * Remove existing flow context infos whose stop action name matches the action
                 * of an incoming flow context info that has no stop action.
                 */
                this.deleteExistingFlowContextInfosInDeferringStateForFiringAction(retrievedFlowChartInfo, existingFlowChartInfo);

                // If a deleted or finished Flow Chart is active again, drop its old flow contexts and request a refresh.
                if ((existingFlowChartInfo.isDeleted() || existingFlowChartInfo.isFinished()) && !retrievedFlowChartInfo.isDeleted() && !retrievedFlowChartInfo.isFinished()) {
                    // Cleared before the merge below, so the incoming contexts are kept and only
                    // the old ones dropped.
                    existingFlowChartInfo.getFlowContextInfos().clear();

                    // Set a refresh flag to true to denote that the viewer should refresh with an up-to-the-second state of the Flow Chart.
                    existingFlowChartInfo.setRefresh(true);
                    // Starts the 15 s window after which cleanup clears the refresh flag again.
                    existingFlowChartInfo.setRefreshTime(new Date().getTime());
                }

                // Update any fields that may have been modified in the update
                if (retrievedFlowChartInfo.getSecureFlowChartName() != null) {
                    // At most one name is copied, and a null incoming name never overwrites a
                    // stored one.
                    existingFlowChartInfo.setSecureFlowChartName(retrievedFlowChartInfo.getSecureFlowChartName());
                } else if (retrievedFlowChartInfo.getRegularUnsecureFlowChartName() != null) {
                    existingFlowChartInfo.setRegularUnsecureFlowChartName(retrievedFlowChartInfo.getRegularUnsecureFlowChartName());
                }

                if (retrievedFlowChartInfo.getFlowChart() != null) {
                    existingFlowChartInfo.setFlowChart(retrievedFlowChartInfo.getFlowChart());
                }

                // Copied unconditionally, so an update with finished and deleted both false
                // revives the entry for cleanup purposes.
                existingFlowChartInfo.setLastUpdated(retrievedFlowChartInfo.getLastUpdated());
                existingFlowChartInfo.setFinished(retrievedFlowChartInfo.isFinished());
                existingFlowChartInfo.setDeleted(retrievedFlowChartInfo.isDeleted());

                Map flowContextInfos = retrievedFlowChartInfo.getFlowContextInfos();

                // Iterate through all of the incoming flow contexts and add or replace them in the existing info
                Iterator iterator = flowContextInfos.entrySet().iterator();

                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    FlowContextInfo flowContextInfo = (FlowContextInfo) entry.getValue();

                    // A deleted flow context that ended in error triggers a refresh of the viewer.
                    if (flowContextInfo.isDeleted()) {
                        FlowContextStatus fcs = flowContextInfo.getFlowContextStatus();

                        // Only deleted contexts whose super state is ERROR request a refresh.
                        // Other deleted contexts are just stored.
                        if (fcs != null && fcs.getSuperState().equals(SuperState.ERROR)) {
                            existingFlowChartInfo.setRefresh(true);
                            existingFlowChartInfo.setRefreshTime(new Date().getTime());
                        }
                    }

                    // Adds or replaces by flow context id, so a later update for the same id
                    // overwrites the earlier one, deleted or not.
                    existingFlowChartInfo.addFlowContextInfoById(flowContextInfo.getFlowContextId(), flowContextInfo);
                }

                // If the Flow Chart itself was deleted or finished then go through all of the Flow Contexts and mark all of them as deleted,
                // this way they will be removed from the cache in the background.
                if (retrievedFlowChartInfo.isDeleted() || retrievedFlowChartInfo.isFinished()) {
                    Map currentFlowContextInfos = existingFlowChartInfo.getFlowContextInfos();

                    Iterator servicesIterator = currentFlowContextInfos.entrySet().iterator();
                    while (servicesIterator.hasNext()) {
                        Map.Entry entry = (Map.Entry) servicesIterator.next();
                        FlowContextInfo currentFlowContextInfo = (FlowContextInfo) entry.getValue();

                        // Marking instead of removing leaves the purge to cleanup, which drops
                        // each context 15 s after its own lastUpdated.
                        currentFlowContextInfo.setDeleted(true);
                    }
                }

                // Key the map by only the first two '$'-separated parts of the name
                String[] fcNameTokens = fcName.split("\\$");

                // Same two-part cut as the lookup above. For example, "a$b$c" becomes "a$b".
                if (fcNameTokens.length > 2) {
                    fcName = new StringBuffer(fcNameTokens[0]).append("$").append(fcNameTokens[1]).toString();
                }

                flowChartInfos.put(fcName, existingFlowChartInfo);
            } else {
                // ---The existing flow chart info is null, need to add it to the flowChartInfos map---

                // Key the map by only the first two '$'-separated parts of the name
                String retrievedFlowChartName = retrievedFlowChartInfo.getRegularUnsecureFlowChartName();
                // The regular name must be non-null here, since split is called on it. The secure
                // name plays no part in the key of a new entry.
                String[] retrievedFlowChartNameTokens = retrievedFlowChartName.split("\\$");
                if (retrievedFlowChartNameTokens.length > 2) {
                    retrievedFlowChartName = new StringBuffer(retrievedFlowChartNameTokens[0]).append("$").append(retrievedFlowChartNameTokens[1]).toString();
                }

                flowChartInfos.put(retrievedFlowChartName, retrievedFlowChartInfo);
            }
        }
    }

    /**
     * The incoming regular name is matched as a key prefix. For example, "a" matches keys "a$x"
     * and "a$y". Only the context states change; lastUpdated and the flags are untouched.
     */
    private final void pauseAllFlowCharts (FlowChartInfo retrievedFlowChartInfo) {
        String retrieveNamespace = retrievedFlowChartInfo.getRegularUnsecureFlowChartName();
        Set allFlowCharts = flowChartInfos.entrySet();
        Iterator iterator = allFlowCharts.iterator();

        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            FlowChartInfo flowChartInfo = (FlowChartInfo)entry.getValue();
            String flowChartName = (String) entry.getKey();

            if (flowChartName.startsWith(retrieveNamespace)) {
                pauseAllFlowContextsForFlowChart(flowChartInfo);
            }
        }
    }

    /**
     * Requires statuses to be FlowContextStatusImpl, because of the cast. The stop state is
     * overwritten only when one is already set, so contexts never stopped keep a null stop state.
     */
    private final void pauseAllFlowContextsForFlowChart (FlowChartInfo flowChartInfo) {
        Map flowContextInfos = flowChartInfo.getFlowContextInfos();
        Iterator iterator = flowContextInfos.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            FlowContextInfo existingFlowContextInfo = (FlowContextInfo)entry.getValue();

            // Mark the flow context and any stop state as 'Paused'.
            FlowContextStatusImpl fcStatus = (FlowContextStatusImpl)existingFlowContextInfo.getFlowContextStatus();
            if (fcStatus != null) {
                fcStatus.setState(SubState.PAUSED.toString());
            }

            if (existingFlowContextInfo.getStopState() != null) {
                existingFlowContextInfo.setStopState(SubState.PAUSED);
            }
        }
    }

    /**
     * For every incoming flow context info with a status and no stop action name, removes the existing flow context
     * infos whose stop action name equals that status's action name.
     * @param retrievedFlowChartInfo
     * @param existingFlowChartInfo
     */
    private final void deleteExistingFlowContextInfosInDeferringStateForFiringAction (FlowChartInfo retrievedFlowChartInfo, FlowChartInfo existingFlowChartInfo) {
        Map retrievedFlowContextInfos = retrievedFlowChartInfo.getFlowContextInfos();

        Iterator iterator = retrievedFlowContextInfos.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            FlowContextInfo retrievedFlowContextInfo = (FlowContextInfo) entry.getValue();

            FlowContextStatus retrievedFlowContextStatus = retrievedFlowContextInfo.getFlowContextStatus();
            if (retrievedFlowContextStatus != null) {
                if (retrievedFlowContextInfo.getStopActionName() == null) {
                    String retrievedActionName = retrievedFlowContextStatus.getName();
                    // For example, an incoming status named "x" with no stop action removes every
                    // existing context whose stop action name is "x".
                    this.findAndRemoveFlowContextInfoByActionNameInStopState(retrievedActionName, existingFlowChartInfo);
                }
            }
        }
    }

    /**
     * Find the matching stop action name and remove the FlowContextInfo object from the existing flow chart info's map
     * @param retrievedActionName
     * @param existFlowChartInfo
     */
    private final void findAndRemoveFlowContextInfoByActionNameInStopState (String retrievedActionName, FlowChartInfo existFlowChartInfo) {
        Map existingFlowContextInfos = existFlowChartInfo.getFlowContextInfos();
        Iterator iterator = existingFlowContextInfos.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            FlowContextInfo existingFlowContextInfo = (FlowContextInfo) entry.getValue();

            // Because equals is called on the incoming name, existing contexts with a null stop
            // action name never match. iterator.remove lets the map change during iteration.
            if (retrievedActionName.equals(existingFlowContextInfo.getStopActionName())) {
                iterator.remove();
            }
        }
    }

    private final void findAndRemoveNullFlowContextInfoByActionName (String retrievedActionName, FlowChartInfo existFlowChartInfo) {
        Map existingFlowContextInfos = existFlowChartInfo.getFlowContextInfos();
        Iterator iterator = existingFlowContextInfos.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            FlowContextInfo existingFlowContextInfo = (FlowContextInfo) entry.getValue();

            FlowContextStatus fcs = existingFlowContextInfo.getFlowContextStatus();
            if (fcs != null) {
                if (retrievedActionName.equals(fcs.getName())) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Run by the cleanup thread about every 10 s. The order is: refresh flags, then whole charts
     * or their contexts, then cache nodes.
     */
    private final synchronized void cleanup () {
        /**
         * Cleans up flowChartInfos. Flow charts that are finished or deleted and haven't been updated within the timeout
         * are removed from flowChartInfos and the cache. For the remaining flow charts, flow context infos that are finished
         * or deleted and haven't been updated within the timeout are removed. Finally, cache nodes not updated within the
         * timeout are removed.
         */

        // Iterate over all of the flow charts and determine which ones are deleted or finished
        Set flowChartEntries = flowChartInfos.entrySet();
        Iterator iterator = flowChartEntries.iterator();

        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            FlowChartInfo flowChartInfo = (FlowChartInfo) entry.getValue();

            long lastUpdated = flowChartInfo.getLastUpdated();
            long lastRefreshed = flowChartInfo.getRefreshTime();

            // Once the timeout has passed since the refresh flag was set, clear it.
            if (flowChartInfo.isRefresh() && System.currentTimeMillis() > lastRefreshed + DELETED_FLOW_REMOVAL_TIMEOUT) {
                flowChartInfo.setRefreshTime(0);
                flowChartInfo.setRefresh(false);
            }

            // A flow chart is removed only when it is finished or deleted and has not been updated within the timeout.
            if ( !(flowChartInfo.isFinished() || flowChartInfo.isDeleted()) || System.currentTimeMillis() <= lastUpdated + DELETED_FLOW_REMOVAL_TIMEOUT) {
                // The flow chart isn't both dead (or finished) and timed out, so now try and clean up the Flow Context Infos for it.
                Map flowContextInfos = flowChartInfo.getFlowContextInfos();
                Set flowContextEntries = flowContextInfos.entrySet();
                Iterator flowContextIterator = flowContextEntries.iterator();

                while (flowContextIterator.hasNext()) {
                    Map.Entry flowContextEntry = (Map.Entry) flowContextIterator.next();
                    FlowContextInfo flowContextInfo = (FlowContextInfo) flowContextEntry.getValue();

                    long lastUpdatedFlowContext = flowContextInfo.getLastUpdated();

                    // A context expires by its own lastUpdated, independent of the chart's.
                    if ( (flowContextInfo.isFinished() || flowContextInfo.isDeleted()) && System.currentTimeMillis() > lastUpdatedFlowContext + DELETED_FLOW_REMOVAL_TIMEOUT) {
                        flowContextIterator.remove();
                    }
                }
            } else {
                // The flow chart is finished or deleted and timed out. Remove it from flowChartInfos and the cache.
                iterator.remove();

                try {
                    // A failure here is ignored, since the map entry is already gone and the last
                    // pass below also expires stale nodes.
                    interestedFlowChartCache.remove(getFqn(flowChartInfo.getRegularUnsecureFlowChartName()));
                } catch (CacheException ce) {

                }
            }
        }

        // Lastly, check the cache itself and remove any nodes that haven't been updated within the timeout.
        try {
            // Interest nodes are children of CACHE_ROOT_NAME. A null result means there are none,
            // and the method ends.
            Set keySet = interestedFlowChartCache.getChildrenNames(CACHE_ROOT_NAME);

            if (keySet == null) {
                return;
            }

            Iterator keys = keySet.iterator();

            while (keys.hasNext()) {
                String nodeName = (String) keys.next();

                // The "/"-prefixed name is passed to getFqn and is also the key tried in
                // flowChartInfos.
                nodeName = new StringBuffer("/").append(nodeName).toString();

                Long lastUpdated = (Long) interestedFlowChartCache.get(getFqn(nodeName), LAST_UPDATED);

                // listenForFlowChart stamps LAST_UPDATED. A node not re-stamped within 15 s is
                // removed, so interest must be renewed within that period.
                if (System.currentTimeMillis() > lastUpdated + DELETED_FLOW_REMOVAL_TIMEOUT) {
                    interestedFlowChartCache.remove(getFqn(nodeName));

                    // Also remove it from flowChartInfos if it happens to exist there.
                    flowChartInfos.remove(nodeName);
                }
            }
        } catch (Exception ce) {

        }
    }

    /**
     * Each call replaces the node's data and refreshes its timestamp, which keeps the node alive
     * through cleanup.
     */
    public void listenForFlowChart (String flowChartName) throws EngineException {
        Map nodeData = new HashMap();
        nodeData.put("FLOW_CHART_NAME", flowChartName);
        nodeData.put(LAST_UPDATED, new Long(System.currentTimeMillis()));
        try {
            interestedFlowChartCache.put(getFqn(flowChartName), nodeData);
        } catch (CacheException ce) {
            throw new EngineException(ce);
        }
    }

    public void stopListeningForFlowChart (String flowChartName) throws EngineException {
        try {
            interestedFlowChartCache.remove(getFqn(flowChartName));
        } catch (CacheException ce) {
            throw new EngineException(ce);
        }
    }

    public boolean isListeningForFlowChart (String flowChartName) throws EngineException {
        try {
            // Interest is decided by the FLOW_CHART_NAME attribute. A node without it reads as not
            // listening.
            String flowChartNameInCache = (String) interestedFlowChartCache.get(getFqn(flowChartName), "FLOW_CHART_NAME");

            if (flowChartNameInCache != null) {
                return true;
            }

            return false;
        } catch (CacheException ce) {
            throw new EngineException(ce);
        }
    }

    /**
     * Both threads are stopped and joined before super.dispose() runs. quit() interrupts any sleep
     * so the joins do not wait out a full pause.
     */
    public void dispose() throws Exception {
        auditReceiverThread.quit();
        auditReceiverThread.join();
        auditReceiverCleanupThread.quit();
        auditReceiverCleanupThread.join();

        super.dispose();
    }

    /**
     * stopService is only called if a cache was ever assigned.
     */
    protected void disposeCache () {
        if (interestedFlowChartCache != null) {
            interestedFlowChartCache.stopService();
        }
    }

    /**
     * AuditTrailNetworkReceiverThread thread
     *
     * This runnable class runs in another thread and listens to updates from other VMs. When an update is received
     * from another VM it updates that entry in the current VMs memory so that they are both synced up.
     */
    public static class AuditTrailNetworkReceiverThread extends Thread {

        private JChannel broadcastChannel;

        private boolean quit;

        /**
         * The parent receiver that created this thread and will perform writing to flowChartInfos.
         */
        private final AuditTrailNetworkReceiverImpl receiver;

        /**
         * quit is read and written under the thread's own lock, so run sees a quit() made from
         * another thread.
         */
        synchronized boolean isQuit() {
            return quit;
        }

        synchronized void quit() {
            quit = true;
            // The interrupt wakes the 5 s error back-off sleep early.
            this.interrupt();
        }

        public void run() {
            int errorCount = 0;

            while (!isQuit()) {
                try {
                    // The 5000 ms timeout lets the loop recheck quit at least every 5 s while
                    // idle. A timeout is not counted as an error.
                    Object obj = broadcastChannel.receive(5000); // 5 seconds

                    // Any successful receive resets the consecutive error count.
                    errorCount = 0;

                    if (obj instanceof Message) {
                        Message message = (Message)obj;

                        // Message payloads are cast to FlowChartInfo. Any other payload throws and
                        // is counted as an error.
                        FlowChartInfo retrievedFlowChartInfo = (FlowChartInfo) message.getObject();

                        // Update flow chart information with the data received from another VM.
                        receiver.updateFlowChartInfo(retrievedFlowChartInfo);
                    }
                } catch (TimeoutException timeoutE) {
                    // Do nothing
                } catch (Exception e) {
                    // After 5 consecutive errors, pause before receiving again to avoid the CPU from spinning.
                    errorCount++;

                    // An error after quit(), such as one caused by the interrupt, ends the thread
                    // at once.
                    if (isQuit()) {
                        return;
                    }

                    // For example, five consecutive failures cause one 5 s pause, after which
                    // counting restarts from 0.
                    if (errorCount == 5) {
                        try {
                            // Wait 5 seconds until doing the next receive again after an error was encountered
                            Thread.sleep(5000);
                            errorCount = 0;
                        } catch (InterruptedException ex) {
                            // Do nothing, shutting down
                        }
                    }
                }
            }
        }

        public AuditTrailNetworkReceiverThread (AuditTrailNetworkReceiverImpl receiver, JChannel channel) {
            super("AuditTrailNetworkReceiverThread");

            this.receiver = receiver;
            this.broadcastChannel = channel;
        }
    }

    /**
      * AuditTrailNetworkReceiverCleanupThread thread
      *
      * This runnable class runs in another thread and periodically cleans up the flowChartInfos Map in this
      * receiver.
      */
     public static class AuditTrailNetworkReceiverCleanupThread extends Thread {

         private boolean quit;

         /**
          * The parent receiver that created this thread and will perform writing to flowChartInfos.
          */
         private final AuditTrailNetworkReceiverImpl receiver;


         synchronized boolean isQuit() {
             return quit;
         }

         synchronized void quit() {
             quit = true;
             this.interrupt();
         }

         public void run() {
             // After quit() interrupts the sleep, cleanup still runs once more before the loop
             // checks quit and exits.
             while (!isQuit()) {
                 try {
                     // Sleep for a little bit
                     Thread.sleep(10000);
                 } catch (InterruptedException ex) {
                     // Do nothing, shutting down
                 }

                 receiver.cleanup();
             }
         }

         public AuditTrailNetworkReceiverCleanupThread (AuditTrailNetworkReceiverImpl receiver) {
             super("AuditTrailNetworkReceiverCleanupThread");
             this.receiver = receiver;
         }
     }
}
