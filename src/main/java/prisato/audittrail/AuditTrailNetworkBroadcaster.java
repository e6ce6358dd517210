package prisato.audittrail;

/**
 * Defines basic operations an AuditTrailNetworkBroadcaster should provide.
 */
public interface AuditTrailNetworkBroadcaster {

    /**
     * Broadcast the current FlowChartInfo object
     * 
     * @param flowChartInfo
     *                The FlowChartInfo object to broadcast
     */
    public void publishFlowChartEvent(FlowChartInfo flowChartInfo) throws Exception;

    /**
     * Indicates whether the broadcaster knows of a client interested in this
     * flowchart
     * 
     * @param flowChartName
     *                the name of the flowchart that tells us there is
     *                interest
     * 
     * @return true if there is someone interested in hearing about this
     *         flowchart's events
     */
    public boolean isFlowChartBeingListenedFor(String flowChartName) throws Exception;
}
