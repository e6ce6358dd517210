package flux.runtimedatamap;

import java.io.Serializable;

/**
 * AbstractRuntimeDataMap<br><br>
 *
 * @see         RuntimeDataMap
 * @see         AbstractRuntimeDataMapSource
 * @see         AbstractRuntimeDataMapTarget
 * @see         FlowContextSource
 * @see         FlowContextTarget
 * @see         ActionPropertyTarget
 * @see         RuntimeConfigurationSource
 * @see         FlowChartSource
 * @see         FlowChartTarget
 */

public interface AbstractRuntimeDataMap extends Serializable {
      /**
       * Every data map carries a name, whether it is used as a source or as a target.
       */
      String getName();
       void setName(String theName);
}

// end of interface
