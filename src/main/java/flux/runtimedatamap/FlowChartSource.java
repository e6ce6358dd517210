package flux.runtimedatamap;

/**
 * FlowChartSource<br><br>
 *
 * @see         AbstractRuntimeDataMap
 * @see         AbstractRuntimeDataMapSource
 * @see         RuntimeDataMap
 * @see         FlowChartTarget
 */


public interface FlowChartSource extends AbstractRuntimeDataMapSource {}

// end of interface
