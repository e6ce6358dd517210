package flux.audittrail.server;

/**
 * This interface is the superinterface for the audit trail events
 * that are generated when a run is ending.
 */
public interface EndingRunEvent extends AbstractServerEvent {
}
