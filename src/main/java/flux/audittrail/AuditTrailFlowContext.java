package flux.audittrail;

import flux.Engine;
import flux.FlowChart;
import flux.VariableManager;

/**
 * This interface provides the flow context information for the audit trail.
 */
public interface AuditTrailFlowContext extends VariableManager {
    /**
     * Besides its own getters, the context exposes flow variables through VariableManager.
     */
    String getActionName();

    FlowChart getFlowChart();

    Engine getEngine();

    Object getLastResult();

    String getUsername();
}
