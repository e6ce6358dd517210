package flux.jmx;

/**
 * Management operations exposed over JMX; the class name plus "MBean" is the naming pattern that
 * lets FluxEngineManagerForJmx register as a standard MBean, so renaming either one breaks that.
 */
public interface FluxEngineManagerForJmxMBean {
    String createFluxEngineFromPropertiesConfigurationFile(String propertiesFile);
    String createFluxEngineFromXmlConfigurationFile(String xmlFile);
    String disposeFluxEngine();
    String checkIfFluxEngineIsRunning();
    String lookupRemoteFluxEngineFromPropertiesConfigurationFile(String propertiesFile);
    String lookupRemoteFluxEngineFromXmlConfigurationFile(String xmlFile);
    String startFluxEngine();
    String stopFluxEngine(); 
}
