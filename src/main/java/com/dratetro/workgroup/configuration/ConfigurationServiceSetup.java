package com.dratetro.workgroup.configuration;

import com.dratetro.workgroup.remoting.IServiceRegistrant;

import java.util.logging.Logger;

import net.jini.config.ConfigurationException;

/**
 * This class handles all of the basic installation of a ConfigurationService for applications and 
 * services with a simple API.
 */
public class ConfigurationServiceSetup
{
    private static final Logger s_logger = Logger.getLogger(ConfigurationServiceSetup.class.getPackage().getName());
    private static final ConfigurationServiceSetup INSTANCE = new ConfigurationServiceSetup();

    /**
     * This property controls whether this service will attempt (by default)
     * to install its mechanisms.
     */
    public static final String PROPERTY_CONFIGURATION_ENABLE = "com.dratetro.workgroup.configuration.enable";

    /**
     * This exception is thrown when a problem occurs as a result of calling one of the methods
     * on {@code ConfigurationServiceSetup}.
     */
    public static class InstallException extends Exception
    {
        /**
         * Standard constructor that handles all exception parameters.
         * @param cause a {@link Throwable} providing details of the failure.
         */
        public InstallException(String strMessage, Throwable cause) {
                super(strMessage, cause);
        }
    }

    /**
     * Private constructor ensures singleton.
     */
    private ConfigurationServiceSetup() {}

    /**
     * Singleton access method.
     * @return the singleton instance of {@code ConfigurationServiceSetup}.
     */
    public static ConfigurationServiceSetup getInstance() {
        return INSTANCE;
    }

    
    /**
     * Simple method to add the Configuration UI to the configuration service UI.
     */
    public ConfigurationServiceSetup addConfigurationFactory(IConfigurationFactory factory, IConfigured configured) throws InstallException
    {
        // Only the value "false", in any case, disables this. An unset property or any other value
        // leaves it enabled.
        String setupConfig = System.getProperty(PROPERTY_CONFIGURATION_ENABLE);
        if ( (setupConfig != null) && (setupConfig.equalsIgnoreCase("false") == true) )
        {
            s_logger.warning("AdminUI not added.  Configuration capability is off because it is disabled via system property ["+PROPERTY_CONFIGURATION_ENABLE+"].");
        }
        else
        {
            try
            {
                // Registers with the UI service singleton, which is created and registered on
                // first use.
                ConfigurationServiceUI.getInstance().addAdminUIFactory(factory, configured);
            } catch (ConfigurationServiceException e) {
                // All three failure types become InstallException with the same message; only the
                // cause tells them apart.
                throw new InstallException("Configuration install failed", e);
            } catch (ConfigurationException e) {
                throw new InstallException("Configuration install failed", e);
            } catch (IServiceRegistrant.RegistrationException e) {
                throw new InstallException("Configuration install failed", e);
            }
        }

        // Returns this so that calls can be chained.
        return this;
    }

    /**
     * Simple method to add additional AdminUI's to the existing Configuration Service
     * @return this setup instance
     * @exception InstallException if the factory could not be added
     */
    public ConfigurationServiceSetup addAdminUIFactory(IConfigurationFactory factory, IConfigured configured) throws InstallException
    {
        // The property is read on every call, so changing it between calls changes the outcome.
        String setupConfig = System.getProperty(PROPERTY_CONFIGURATION_ENABLE);
        if ( (setupConfig != null) && (setupConfig.equalsIgnoreCase("false") == true) )
        {
            s_logger.warning("AdminUI not added.  Configuration capability is off because it is disabled via system property ["+PROPERTY_CONFIGURATION_ENABLE+"].");
        }
        else
        {
            try
            {
                // Same target and checks as addConfigurationFactory, so the two methods behave the
                // same.
                ConfigurationServiceUI.getInstance().addAdminUIFactory(factory, configured);
            } catch (ConfigurationServiceException e) {
                throw new InstallException("Configuration install failed", e);
            } catch (ConfigurationException e) {
                throw new InstallException("Configuration install failed", e);
            } catch (IServiceRegistrant.RegistrationException e) {
                throw new InstallException("Configuration install failed", e);
            }
        }

        return this;
    }

    /**
     * Sets up the Configuration service, in its simplest form.
     * @throws InstallException if the setup failed for any reason.
     */
    public void install() throws InstallException
    {
        // When disabled, install only logs a warning and throws nothing.
        String setupConfig = System.getProperty(PROPERTY_CONFIGURATION_ENABLE);
        if ( (setupConfig != null) && (setupConfig.equalsIgnoreCase("false") == true) )
        {
            s_logger.warning("Configuration capability is off because it is disabled via system property ["+PROPERTY_CONFIGURATION_ENABLE+"].");
        }
        else
        {
            try {
                s_logger.info("Setting up Configuration service...");
                // Called only to create and register the ConfigurationService singleton; the
                // result is not kept.
                ConfigurationService.getInstance();
            } catch (ConfigurationException e) {
                throw new InstallException("Configuration install failed", e);
            } catch (IServiceRegistrant.RegistrationException e) {
                throw new InstallException("Configuration install failed", e);
            } catch (ConfigurationServiceException e) {
                throw new InstallException("Configuration install failed", e);
            }
        }
    }
}
