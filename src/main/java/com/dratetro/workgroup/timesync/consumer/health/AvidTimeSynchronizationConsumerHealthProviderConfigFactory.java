package com.dratetro.workgroup.timesync.consumer.health;

import com.dratetro.workgroup.configuration.ConfigurationObject;
import com.dratetro.workgroup.configuration.IConfigurationObject;
import com.dratetro.workgroup.configuration.IIdentifiableConfigurationFactory;

import javax.swing.JPanel;

/**
 * Configuration factory exposing the configuration settings of the time
 * synchronization consumer health provider.
 *
 */

public class AvidTimeSynchronizationConsumerHealthProviderConfigFactory implements IIdentifiableConfigurationFactory
{
    /**
     * Kept for serialization compatibility of this factory.
     */
    private static final long serialVersionUID = 1L;

    private ConfigurationObject m_configurationObject;
    private String              m_statusProviderID;

    /**
     * @param configObject
     *            The ConfigurationObject holding the provider's settings.
     * @param statusProviderID
     *            The ID returned by getID.
     */
    public AvidTimeSynchronizationConsumerHealthProviderConfigFactory(ConfigurationObject configObject, String statusProviderID)
    {
        m_configurationObject = configObject;
        m_statusProviderID = statusProviderID;
    }

    /**
     * A null panel signals that no configuration UI is offered.
     */
    public static JPanel NO_UI_PANEL = null;

    /**
     * No configuration UI is provided.
     */
    public JPanel getUI()
    {
        return NO_UI_PANEL;
    }

    public String getName()
    {
        return "Avid Time Synchronization Consumer";
    }

    public IConfigurationObject getConfigurationObject()
    {
        return m_configurationObject;
    }

    /**
     * Returns the ID passed in by the provider, which ties this factory to its status provider.
     */
    public String getID()
    {
        return m_statusProviderID;
    }
}
