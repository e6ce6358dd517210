package prisato.audittrail;

import flux.EngineException;

/**
 * Defines basic operations an AuditTrailNetworkReceiver should provide.
 */
public interface AuditTrailNetworkReceiver {

    /**
     * Gets the current FlowChartInfo object from the cache. If such an object
     * does not exist in a cache then null will be returned.
     * 
     * @param flowChartName
     *                The flowChartName associated with this FlowChartInfo
     * 
     * @return The current FlowChartInfo object if it exists, otherwise null
     */
    public FlowChartInfo getFlowChartInfo(String flowChartName) throws EngineException;

    /**
     * Set this receiver up for getting information on a FlowChart over the
     * network.
     * 
     * @param flowChartName
     *                the flowChart to listen for
     */
    public void listenForFlowChart(String flowChartName) throws EngineException;

    /**
     * Remove this receiver from listening for information on a FlowChart
     * over the network.
     * 
     * @param flowChartName
     *                the flowChart to stop listening for
     */
    public void stopListeningForFlowChart(String flowChartName) throws EngineException;

    /**
     * Is this receiver listening for information on a flowChart over the
     * network
     * 
     * @param flowChartName
     *                the flowChart to check
     * @return true if listening for the flowChart
     */
    public boolean isListeningForFlowChart(String flowChartName) throws EngineException;

}
