/*
 * Management bean that creates, looks up, starts, stops, checks and disposes an engine from a
 * properties or XML configuration file. Every method forwards unchanged to one
 * FluxEngineManagerForJmxImpl and returns its String result, so all engine state lives in that
 * delegate.
 */
package flux.jmx;

import prisato.jmx.FluxEngineManagerForJmxImpl;

public class FluxEngineManagerForJmx implements FluxEngineManagerForJmxMBean {

    /**
     * One delegate per wrapper, created with it; two wrappers manage separate state.
     */
    private FluxEngineManagerForJmxMBean mbean = new FluxEngineManagerForJmxImpl();

    public String createFluxEngineFromPropertiesConfigurationFile(String propertiesFile) {
        return mbean.createFluxEngineFromPropertiesConfigurationFile(propertiesFile);
    }
    public String createFluxEngineFromXmlConfigurationFile(String xmlFile) {
        return mbean.createFluxEngineFromXmlConfigurationFile(xmlFile);
    }
    public String disposeFluxEngine() {
        return mbean.disposeFluxEngine();
    }
    public String checkIfFluxEngineIsRunning() {
        return mbean.checkIfFluxEngineIsRunning();
    }
    public String lookupRemoteFluxEngineFromPropertiesConfigurationFile(String propertiesFile) {
        return mbean.lookupRemoteFluxEngineFromPropertiesConfigurationFile(propertiesFile);
    }
    public String lookupRemoteFluxEngineFromXmlConfigurationFile(String xmlFile) {
        return mbean.lookupRemoteFluxEngineFromXmlConfigurationFile(xmlFile);
    }
    public String startFluxEngine() {
        return mbean.startFluxEngine();
    }
    public String stopFluxEngine() {
        return mbean.stopFluxEngine();
    }
    
}
