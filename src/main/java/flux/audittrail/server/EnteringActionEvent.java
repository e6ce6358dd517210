package flux.audittrail.server;

/**
 * This interface is the superinterface for all audit trail events that are
 * generated when an action to be handled by the engine is entered.
 */
public interface EnteringActionEvent extends AbstractServerEvent, AbstractActionOrTriggerName {
}
