package flux.audittrail.server;

/**
 * This interface is the superinterface for all audit trail entries that
 * belong to an action or trigger and therefore provide the name of this
 * action or trigger.
 */
public interface AbstractActionOrTriggerName {
    /**
     * Shared by events tied to a single action or trigger within a flow chart.
     */
    String getActionOrTriggerName();
}
