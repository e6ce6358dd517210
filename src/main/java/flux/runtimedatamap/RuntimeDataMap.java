package flux.runtimedatamap;

import java.util.Map;

/**
 * RuntimeDataMap<br><br>
 *
 * @see         AbstractRuntimeDataMap
 * @see         AbstractRuntimeDataMapSource
 * @see         AbstractRuntimeDataMapTarget
 * @see         FlowContextSource
 * @see         FlowContextTarget
 * @see         ActionPropertyTarget
 * @see         RuntimeConfigurationSource
 * @see         FlowChartSource
 * @see         FlowChartTarget
 */


public interface RuntimeDataMap {

       /**
        * The map is raw, so callers must cast both keys and values themselves.
        */
       Map getRuntimeDataMap();
       void setRuntimeDataMap(Map theDataMap);

}

// end of interface
