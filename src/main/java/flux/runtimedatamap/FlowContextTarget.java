package flux.runtimedatamap;

/**
 * FlowContextTarget<br><br>
 *
 * @see         AbstractRuntimeDataMap
 * @see         AbstractRuntimeDataMapTarget
 * @see         RuntimeDataMap
 * @see         FlowContextSource
 */


public interface FlowContextTarget extends AbstractRuntimeDataMapTarget {}

// end of interface
