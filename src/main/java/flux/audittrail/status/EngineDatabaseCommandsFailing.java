package flux.audittrail.status;

/**
 * The <code>EngineDatabaseCommandsFailing</code> interface is implemented by
 * classes that are sent when the engine encounters an error with the database.
 */
public interface EngineDatabaseCommandsFailing extends ErrorCondition {
}
