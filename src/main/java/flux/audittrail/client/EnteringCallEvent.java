package flux.audittrail.client;

/**
 * This interface is the superinterface for all audit trail entries that are
 * generated when a method is called and features an array of the method
 * arguments.
 */
public interface EnteringCallEvent extends AbstractCallEvent {
    /**
     * The arguments line up by position with getMethodParameterTypes().
     */
    Object[] getMethodArguments();
}
