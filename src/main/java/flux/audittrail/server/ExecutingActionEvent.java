package flux.audittrail.server;

/**
 * This interface is the superinterface for all audit trail events that are
 * generated when an action is about to be executed by the engine.
 */
public interface ExecutingActionEvent extends AbstractServerEvent, AbstractActionOrTriggerName {
    /**
     * The status message reported as the action starts to execute.
     */
    String getStatusMessage();
}
