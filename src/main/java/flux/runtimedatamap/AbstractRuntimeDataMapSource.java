package flux.runtimedatamap;

/**
 * AbstractRuntimeDataMapSource<br><br>
 *
 * @see         AbstractRuntimeDataMap
 * @see         RuntimeDataMap
 * @see         FlowContextSource
 * @see         RuntimeConfigurationSource
 * @see         FlowChartSource
 */


public interface AbstractRuntimeDataMapSource extends AbstractRuntimeDataMap {}

// end of interface
