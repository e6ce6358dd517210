package flux.audittrail.status;

/**
 * The <code>EngineMainBlocked</code> interface is implemented by classes that
 * are sent when the engine main is blocked.
 */
public interface EngineMainBlocked extends ErrorCondition {
}
