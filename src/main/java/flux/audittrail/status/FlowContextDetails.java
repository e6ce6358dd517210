package flux.audittrail.status;

import flux.AbstractFlowContextStatus;

/**
 * Flow context status objects that are sent to clients using the
 * EngineContentsSummary.
 */
public interface FlowContextDetails extends AbstractFlowContextStatus, Comparable {
    /**
     * The natural ordering of these details is set by their Comparable implementation and governs
     * where they sit in the summary's SortedSet.
     */
    long getExecutionTime();

    String getFlowChartName();

    String getSeal();
}
