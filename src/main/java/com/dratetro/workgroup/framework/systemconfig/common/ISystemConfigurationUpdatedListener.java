package com.dratetro.workgroup.framework.systemconfig.common;

import com.dratetro.workgroup.configuration.IConfigurationObject;

/**
 * Callback interface for updates of the system configuration.
 */
public interface ISystemConfigurationUpdatedListener
{
	/**
	 * @param config the updated configuration
	 */
	void systemConfigurationUpdated(IConfigurationObject config);
}
