package flux.audittrail.server;

/**
 * This interface is the superinterface for the audit trail events that are
 * generated when an action times out.
 */
public interface ActionTimeoutEvent extends AbstractServerEvent, AbstractActionOrTriggerName {
    /**
     * The length of the timeout that expired; the unit is not given here.
     */
    long getTimeoutDuration();
}
