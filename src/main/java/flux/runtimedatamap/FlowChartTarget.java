package flux.runtimedatamap;

/**
 * FlowChartTarget<br><br>
 *
 * @see         AbstractRuntimeDataMap
 * @see         AbstractRuntimeDataMapTarget
 * @see         RuntimeDataMap
 * @see         FlowChartSource
 */


public interface FlowChartTarget extends AbstractRuntimeDataMapTarget {}

// end of interface
