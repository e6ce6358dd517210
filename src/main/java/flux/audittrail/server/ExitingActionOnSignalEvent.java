package flux.audittrail.server;

import java.util.Set;

/**
 * This interface is the superinterface for all audit trail events that are
 * generated when an action to be handled by the engine exits by raising
 * signals.
 */
public interface ExitingActionOnSignalEvent extends AbstractServerEvent, AbstractActionOrTriggerName {
    /**
     * A raw Set of the signals the action raised, which may contain several signals from one exit.
     */
    Set getRaisedSignals();
}
