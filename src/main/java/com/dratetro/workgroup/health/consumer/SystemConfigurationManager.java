package com.dratetro.workgroup.health.consumer;

import com.dratetro.workgroup.configuration.IConfigurationObject;
import com.dratetro.workgroup.framework.systemconfig.common.ISystemConfigurationDiscoveryListener;
import com.dratetro.workgroup.framework.systemconfig.common.ISystemConfigurationService;
import com.dratetro.workgroup.framework.systemconfig.common.ISystemConfigurationUpdatedListener;
import com.dratetro.workgroup.framework.systemconfig.consumer.AvidSystemConfigurationServiceConsumer;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jini.core.lookup.ServiceID;

/**
 * Reads the workgroup's required hosts from the system configuration service and tells its
 * listeners whenever the primary service is discovered or its configuration is updated.
 */
class SystemConfigurationManager
{
	private static final Logger s_logger = Logger.getLogger(SystemConfigurationManager.class.getPackage().getName());

	private final AvidSystemConfigurationServiceConsumer m_sysConfigConsumer = new AvidSystemConfigurationServiceConsumer();
	private final Vector<IRequiredHostsChangeListener> m_listeners = new Vector<IRequiredHostsChangeListener>();
	private boolean m_fRegistered = false;

	/**
	 * Starts looking for the system configuration service.
	 */
	SystemConfigurationManager()
	{
		// Both listeners are attached before register(), so they are in place once the consumer
		// can report.
		m_sysConfigConsumer.addDiscoveryListener(new ISystemConfigurationDiscoveryListener()
		{	public void systemConfigServiceDiscovered(ISystemConfigurationService service, ServiceID serviceID)
			{	readRequiredHosts();
			}

			// Losing the service leaves listeners with the last list they were told.
			public void systemConfigServiceRemoved(ISystemConfigurationService service, ServiceID serviceID)
			{
			}
		});
		m_sysConfigConsumer.addSystemConfigurationUpdatedListener(new ISystemConfigurationUpdatedListener()
		{	public void systemConfigurationUpdated(IConfigurationObject config)
			{	readRequiredHosts();
			}
		});
		try
		{	m_sysConfigConsumer.register();
			// Set only on success, so terminate unregisters only a registered consumer.
			m_fRegistered = true;
		}
		catch (Exception e)
		{	s_logger.log(Level.WARNING, "Cannot look for the system configuration service; no required hosts known", e);
		}
	}

	void addRequiredHostsChangeListener(IRequiredHostsChangeListener listener)
	{
		m_listeners.add(listener);
	}

	/**
	 * Stops listening to the system configuration service.
	 */
	void terminate()
	{
		// Cleared first, so reads triggered while unregistering notify no one.
		m_listeners.clear();
		if (m_fRegistered)
		{	m_fRegistered = false;
			m_sysConfigConsumer.unregister();
		}
	}

	private void readRequiredHosts()
	{
		Enumeration machines = m_sysConfigConsumer.getRequiredMachineList();
		// Identity check against the consumer's marker: on it, listeners keep their previous list
		// rather than being told of an empty one.
		if (machines == AvidSystemConfigurationServiceConsumer.INVALID_REQUIRED_MACHINE_LIST)
		{	return;
		}
		List<String> hosts = new ArrayList<String>();
		while (machines.hasMoreElements())
		{	hosts.add((String) machines.nextElement());
		}
		String[] requiredHosts = hosts.toArray(new String[hosts.size()]);
		// Iterates a copy, so adding a listener or a terminate in the meantime cannot break this
		// loop.
		for (IRequiredHostsChangeListener listener : new ArrayList<IRequiredHostsChangeListener>(m_listeners))
		{	listener.requiredHostsChanged(requiredHosts);
		}
	}
}
