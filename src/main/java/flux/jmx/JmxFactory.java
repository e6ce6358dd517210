package flux.jmx;

/**
 * Creates the management bean used to control an engine over JMX.
 */
public interface JmxFactory {
    FluxEngineManagerForJmxMBean makeFluxEngineManagerForJmxMBean();
}
