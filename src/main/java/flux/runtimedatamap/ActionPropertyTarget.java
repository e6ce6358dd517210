package flux.runtimedatamap;

/**
 * ActionPropertyTarget<br><br>
 *
 * @see         AbstractRuntimeDataMap
 * @see         AbstractRuntimeDataMapTarget
 * @see         RuntimeDataMap
 */


public interface ActionPropertyTarget extends AbstractRuntimeDataMapTarget {}

// end of interface
