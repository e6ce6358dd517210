package prisato.audittrail;

import flux.FlowChart;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Serializable because it travels as the payload of a broadcast Message. Entries are keyed in the
 * receiver by the name cut to two '$'-separated parts.
 */
public class FlowChartInfo implements Serializable {

    private String regularUnsecureFlowChartName = null;
    private String secureFlowChartName = null;

    private FlowChart flowChart = null;

    // The time this entry was last updated; used to decide when a finished or deleted entry can be purged.
    private long lastUpdated = 0;

    // A map of flow context infos, keyed by flow context id
    private Map flowContextInfos = new HashMap();

    // Once a Flow Chart is finished, it will be marked to be removed from the cache.
    private boolean isFinished = false;

    /**
     * Deleted charts, like finished ones, are purged by cleanup 15 s after lastUpdated.
     */
    private boolean isDeleted = false;

    private boolean isPaused = false; // Indicates that the Flow Chart was paused and all of its Flow Contexts should reflect being paused

    // Set a refresh flag to true to denote that the viewer should refresh with an up-to-the-second state of the Flow Chart
    private boolean refresh = false;
    /**
     * Time the refresh flag was set. cleanup clears both 15 s later and resets this to 0.
     */
    private long refreshTime = 0;

    public FlowChart getFlowChart () {
        return flowChart;
    }

    public String getRegularUnsecureFlowChartName () {
        return regularUnsecureFlowChartName;
    }

    public void setRegularUnsecureFlowChartName (String regularUnsecureFlowChartName) {
        this.regularUnsecureFlowChartName = regularUnsecureFlowChartName;
    }

    public String getSecureFlowChartName () {
        return secureFlowChartName;
    }

    public void setSecureFlowChartName (String secureFlowChartName) {
        this.secureFlowChartName = secureFlowChartName;
    }

    public void setFlowChart (FlowChart flowChart) {
        this.flowChart = flowChart;
    }

    public long getLastUpdated () {
        return lastUpdated;
    }

    public void setLastUpdated (long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    /**
     * Returns the live map, so callers' changes, such as clear or iterator removal, affect this
     * info directly.
     */
    public Map getFlowContextInfos () {
        return flowContextInfos;
    }

    /**
     * Replaces the map reference, so later changes go to the map the caller passed in.
     */
    public void setFlowContextInfos (Map flowContextInfos) {
        this.flowContextInfos = flowContextInfos;
    }

    /**
     * Keys are Long ids. A key of another numeric type finds nothing in the HashMap.
     */
    public FlowContextInfo getFlowContextInfoForId (Long flowContextId) {
        return (FlowContextInfo)flowContextInfos.get(flowContextId);
    }

    public void removeFlowContextInfoForId (Long flowContextId) {
        this.flowContextInfos.remove(flowContextId);
    }

    public void addFlowContextInfoById (Long flowContextId, FlowContextInfo flowContextInfo) {
        flowContextInfos.put(flowContextId, flowContextInfo);
    }

    public boolean isFinished () {
        return isFinished;
    }

    public void setFinished (boolean finished) {
        isFinished = finished;
    }

    public boolean isDeleted () {
        return isDeleted;
    }

    public void setDeleted (boolean deleted) {
        isDeleted = deleted;
    }

    public boolean isRefresh() {
        return refresh;
    }

    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }

    public long getRefreshTime() {
        return refreshTime;
    }

    public void setRefreshTime(long refreshTime) {
        this.refreshTime = refreshTime;
    }

    public boolean isPaused () {
        return isPaused;
    }

    public void setPaused (boolean paused) {
        isPaused = paused;
    }
}
