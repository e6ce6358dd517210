/*
 * A second configuration service singleton, built through the ConfigurationService constructor
 * under its own name, whose registration on creation can be turned off beforehand with
 * setRegisterOnInstantiation.
 */
package com.dratetro.workgroup.configuration;

import com.dratetro.workgroup.remoting.IServiceRegistrant;

import net.jini.config.ConfigurationException;

public class ConfigurationServiceUI extends ConfigurationService 
	implements IConfigurationServiceUI
{
    /**
     * Hides the inherited INSTANCE, so this singleton and the one from
     * ConfigurationService.getInstance are separate objects with separate factory lists.
     */
    protected static ConfigurationService INSTANCE = null;
    /**
     * Read only when the instance is first created; changing it afterwards neither registers nor
     * unregisters it.
     */
    protected static boolean s_registerOnInstantiation = true;

    private ConfigurationServiceUI(final String name) throws ConfigurationException, ConfigurationServiceException {
        super(name);
    }

    static final String s_configurationServiceUIName = "ConfigurationServiceUI";

    public static ConfigurationService getInstance()
            throws ConfigurationException,
            IServiceRegistrant.RegistrationException, ConfigurationServiceException
    {
        if( INSTANCE == null )
        {
            s_log.info("creating the singleton ConfigurationService");
            INSTANCE = new ConfigurationServiceUI( s_configurationServiceUIName );
            
            if (s_registerOnInstantiation == true)
            {
                INSTANCE.register();
            }
        }

        return INSTANCE;
    }

    public static boolean isRegisterOnInstantiation()
    {
        return s_registerOnInstantiation;
    }

    public static void setRegisterOnInstantiation(boolean registerOnInstantiation)
    {
        s_registerOnInstantiation = registerOnInstantiation;
    }
}
