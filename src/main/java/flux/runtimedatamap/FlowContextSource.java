package flux.runtimedatamap;

/**
 * FlowContextSource<br><br>
 *
 * @see         AbstractRuntimeDataMap
 * @see         AbstractRuntimeDataMapSource
 * @see         RuntimeDataMap
 * @see         FlowContextTarget
 */


public interface FlowContextSource extends AbstractRuntimeDataMapSource {}

// end of interface
