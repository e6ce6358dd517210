package flux.audittrail.server;

/**
 * This interface is the superinterface for all audit trail events that are
 * generated when a run is started.
 */
public interface StartingRunEvent extends AbstractServerEvent {
}
