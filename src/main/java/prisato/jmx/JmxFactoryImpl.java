/*
 * Factory the JMX layer calls to get an MBean for managing a Flux engine; each call returns a new
 * FluxEngineManagerForJmx.
 */
package prisato.jmx;

import flux.jmx.FluxEngineManagerForJmx;
import flux.jmx.FluxEngineManagerForJmxMBean;
import flux.jmx.JmxFactory;

public class JmxFactoryImpl implements JmxFactory {

    public FluxEngineManagerForJmxMBean makeFluxEngineManagerForJmxMBean(){
        return new FluxEngineManagerForJmx();
    }

}
