package com.dratetro.workgroup.configuration;

import java.io.IOException;
import java.rmi.MarshalledObject;
import java.util.logging.Logger;

/**
 * This class is a holder for a configuration factory/configured pair. The
 * factory is also kept wrapped in a MarshalledObject for use in a remote environment.
 */
class ConfigurationPair
{
	private static final Logger s_logger = Logger.getLogger(ConfigurationPair.class.getPackage().getName());
    
    /**
     * Strong reference to the factory.
     */
    private IConfigurationFactory m_factory;

    /**
     * MarshalledObject wrapper of the factory.
     */
    private MarshalledObject m_moFactory;

    /**
     * The configured object.
     */
    private IConfigured m_configured;


    /**
     * Creates a Configuration pair.
     */
    ConfigurationPair(IConfigurationFactory factory, IConfigured configured) throws ConfigurationServiceException	{
        // The factory is wrapped at construction, so a factory that cannot be serialized fails the
        // pair with a ConfigurationServiceException.
        update(factory);
        m_configured = configured;
    }
    
    /**
     * This method is used to update the configuration factory.
     */
    final void update(IConfigurationFactory factory) throws ConfigurationServiceException {
    	m_factory = factory;
    	try	{
	    	// The MarshalledObject holds a serialized copy taken now, so later changes to the
	    	// factory are not seen until update is called again.
	        m_moFactory = new MarshalledObject(factory);
	        s_logger.info("Created a MarshalledObject wrapper for a configuration factory.  Codebase is " + System.getProperty("java.rmi.server.codebase"));          
    	} catch (IOException e)	{
    		throw new ConfigurationServiceException("Failed to update the MarshalledObject.", e);
    	}
    }

    /**
     * @return the stored factory object that creates subscribed objects. 
     */
    IConfigurationFactory getFactory() {
        return m_factory;
    }

    /**
     * @return the class for whom the factory creates objects.  
     */

    IConfigured getConfigured() {
        return m_configured;
    }
    
    /**
     * This method is used to get a MarshalledObject wrapper for the object factory to be used in a remote enviornment.
     * @return the wrapper as an object.  
     */
    Object getMarshalledObjectFactory() {
        return m_moFactory;
    }    
}
