package flux.audittrail.status;

/**
 * The <code>EngineMainStopped</code> interface is implemented by classes that
 * are sent when the engine main has stopped.
 */
public interface EngineMainStopped extends ErrorCondition {
}
