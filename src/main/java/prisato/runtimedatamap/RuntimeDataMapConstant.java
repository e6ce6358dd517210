/*
 * Numeric identifiers for data map sources and targets. The runtime configuration source id equals
 * Rt_Config_Src.TYPE_ID.
 */
package prisato.runtimedatamap;

public interface RuntimeDataMapConstant
{

    // SOURCES
    int FLOW_CONTEXT_SOURCE_ID = 1;
    int RUNTIME_CONFIGURATION_SOURCE_ID = 2;
    int FLOW_CHART_SOURCE_ID = 4;

    // TARGETS
    int FLOW_CONTEXT_TARGET_ID = 10;
    int ACTION_PROPERTY_TARGET_ID = 11;
    int FLOW_CHART_TARGET_ID = 12;

}
