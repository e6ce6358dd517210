package flux.runtimedatamap;

/**
 * RuntimeConfigurationSource<br><br>
 *
 * @see         AbstractRuntimeDataMap
 * @see         AbstractRuntimeDataMapSource
 * @see         RuntimeDataMap
 * @see         FlowContextSource
 */


public interface RuntimeConfigurationSource extends AbstractRuntimeDataMapSource {}

// end of interface
