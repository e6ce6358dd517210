package flux.audittrail.status;

import flux.audittrail.AbstractAuditTrailEvent;

/**
 * Heartbeats are sent from the server to the client.
 * Subinterfaces are Ok and the error conditions EngineMainStopped,
 * EngineMainBlocked and EngineDatabaseCommandsFailing.
 */
public interface Heartbeat extends AbstractAuditTrailEvent {
    /**
     * Memory figures and database connection counts are snapshots taken when the heartbeat was
     * sent. isErrorCondition() tells ErrorCondition subtypes apart from Ok.
     */
    long getFreeMemory();

    int getMaximumDatabaseConnections();

    int getLocallyRunningFlowChartCount();

    int getOccupiedDatabaseConnectionCount();

    long getTotalMemory();

    boolean isErrorCondition();
}
