package flux.audittrail;

/**
 * This interface is the superinterface for all exiting method events
 * that may throw an exception.
 */
public interface AbstractExitingMethodWithErrorEvent {
    /**
     * The exception that ended the method, for events that report an abnormal exit.
     */
    Throwable getThrowable();
}
