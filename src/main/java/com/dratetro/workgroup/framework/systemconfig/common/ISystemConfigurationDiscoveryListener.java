package com.dratetro.workgroup.framework.systemconfig.common;

import java.util.EventListener;

import net.jini.core.lookup.ServiceID;

/**
 * Callback interface for the discovery and loss of the primary system configuration service.
 */
public interface ISystemConfigurationDiscoveryListener extends EventListener
{
	/**
	 * Called with the service proxy and the lookup service ID it was found under.
	 */
	void systemConfigServiceDiscovered(ISystemConfigurationService service, ServiceID serviceID);

	void systemConfigServiceRemoved(ISystemConfigurationService service, ServiceID serviceID);
}
