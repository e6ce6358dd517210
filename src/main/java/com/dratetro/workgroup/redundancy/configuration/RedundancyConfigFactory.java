package com.dratetro.workgroup.redundancy.configuration;

import com.dratetro.workgroup.configuration.ConfigurationObject;
import com.dratetro.workgroup.configuration.ConfigurationStore;
import com.dratetro.workgroup.configuration.IConfigurationFactory;
import com.dratetro.workgroup.configuration.IConfigurationObject;
import com.dratetro.workgroup.remoting.IRedundantServiceManagement;

import javax.swing.JPanel;

/**
 * Allows the Configuration app to present the Redundancy Settings screen.
 *
 */
public class RedundancyConfigFactory implements IConfigurationFactory
{
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * 
	 * @param managementSvc The Redundancy Management Service
	 */
	public RedundancyConfigFactory(IRedundantServiceManagement managementSvc)
	{
		m_managementService = managementSvc;
	}

	/**
	 * Return the Redundancy Configuration panel.
	 */
	public JPanel getUI()
	{
		// Each call builds a fresh panel, which reads the current name and weight from the
		// management service when it is created.
		return new RedundancyConfigPanel(m_managementService);
	}

	/**
	 * Return the Name of the Settings form.
	 */
	public String getName()
	{
		return "Redundancy Settings";
	}

	/**
	 * Stays null until the constructor assigns it; a null service makes the panel fall back to its
	 * default values.
	 */
	IRedundantServiceManagement m_managementService = null;

	//
	// These methods are implementations of the IConfigurationFactory interface.
	// The implementation of this interface requires an underlying ConfigurationObject.
	// 
	IConfigurationObject m_configurationObject = new ConfigurationObject(ConfigurationStore.DEFAULT);

	public IConfigurationObject getConfigurationObject()
	{
		return m_configurationObject;
	}

	/**
	 * Replaces the object made from ConfigurationStore.DEFAULT; nothing here checks for null.
	 */
	public void setConfigurationObject(IConfigurationObject configurationObject)
	{
		m_configurationObject = configurationObject;
	}
}
