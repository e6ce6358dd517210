package flux.audittrail;

/**
 * This interface is the superinterface for all exiting method events that
 * provide the result of the method.
 */
public interface AbstractExitingMethodEvent {
    /**
     * The result of the exited method, as seen by listeners; for void methods it carries no value.
     */
    Object getResult();
}
