package flux.audittrail.server;

import java.util.Set;

/**
 * This interface is the superinterface for all audit trail events that are
 * generated when an action to be handled by the engine exits on a timeout.
 * It is really just a signal.
 */
public interface ExitingActionOnTimeoutEvent extends ExitingActionOnSignalEvent {
    /**
     * This redeclares the inherited method; on a timeout exit the set holds the timeout signal.
     */
    Set getRaisedSignals();
}
