package flux.audittrail.server;

/**
 * This interface is the superinterface for all audit trail events that are
 * generated when a trigger to be handled by the engine exits without firing.
 */
public interface ExitingTriggerWithoutFiringEvent extends AbstractServerEvent, AbstractActionOrTriggerName {
}
