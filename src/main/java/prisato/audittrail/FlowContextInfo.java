/*
 * Serializable per-flow-context record held in a FlowChartInfo's map under its flow context id,
 * carrying status, stop details, finished and deleted flags and a timestamp.
 */
package prisato.audittrail;

import flux.FlowContextStatus;
import flux.SubState;

import java.io.Serializable;

public class FlowContextInfo implements Serializable {

    private Long flowContextId = null;
    private FlowContextStatus flowContextStatus = null;
    /**
     * When a pause update arrives, the receiver replaces a non-null stop state with PAUSED; a null
     * one stays null.
     */
    private SubState stopState = null;
    /**
     * An incoming info with a status but no stop action name makes the receiver drop existing
     * infos whose stop action name equals that status's name.
     */
    private String stopActionName = null;

    private boolean isFinished = false;
    private boolean isDeleted = false;

    /**
     * Cleanup removes a finished or deleted context once the clock passes this plus 15000 ms, e.g.
     * 100000 is dropped after 115000.
     */
    private long lastUpdated = 0;

    public FlowContextStatus getFlowContextStatus () {
        return flowContextStatus;
    }

    public Long getFlowContextId () {
        return flowContextId;
    }

    public void setFlowContextId (Long flowContextId) {
        this.flowContextId = flowContextId;
    }

    public void setFlowContextStatus (FlowContextStatus flowContextStatus) {
        this.flowContextStatus = flowContextStatus;
        // The id is always overwritten from the status, so the map key follows it; a null status
        // throws NullPointerException.
        this.flowContextId = new Long(flowContextStatus.getId());
    }

    public SubState getStopState () {
        return stopState;
    }

    public void setStopState (SubState stopState) {
        this.stopState = stopState;
    }

    public String getStopActionName () {
        return stopActionName;
    }

    public void setStopActionName (String stopActionName) {
        this.stopActionName = stopActionName;
    }

    public boolean isFinished () {
        return isFinished;
    }

    public void setFinished (boolean finished) {
        this.isFinished = finished;
    }

    public long getLastUpdated () {
        return lastUpdated;
    }

    public void setLastUpdated (long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public boolean isDeleted () {
        return isDeleted;
    }

    public void setDeleted (boolean deleted) {
        this.isDeleted = deleted;
    }
}
