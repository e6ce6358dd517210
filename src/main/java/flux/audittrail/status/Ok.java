package flux.audittrail.status;

/**
 * The <code>Ok</code> interface is implemented by classes that are
 * sent when the engine is in a stable condition.
 */
public interface Ok extends Heartbeat {
}
