package flux.runtimedatamap;

/**
 * AbstractRuntimeDataMapTarget<br><br>
 *
 * @see         AbstractRuntimeDataMap
 * @see         RuntimeDataMap
 * @see         FlowContextTarget
 * @see         ActionPropertyTarget
 * @see         FlowChartTarget
 */


public interface AbstractRuntimeDataMapTarget extends AbstractRuntimeDataMap {}

// end of interface
