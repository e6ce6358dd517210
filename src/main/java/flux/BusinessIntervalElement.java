package flux;

/**
 * One component of a {@link BusinessInterval} together with the operation that combines it with
 * the components before it.
 */
public interface BusinessIntervalElement
{
    /**
     * The result can be compared with == against INCLUDE, EXCLUDE or INTERSECTION.
     */
    public BusinessIntervalOperation getOperation();

    public AllowableBusinessInterval getComponent();
}
