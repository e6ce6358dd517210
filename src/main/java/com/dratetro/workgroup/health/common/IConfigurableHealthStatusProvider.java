package com.dratetro.workgroup.health.common;

import com.dratetro.workgroup.configuration.IConfigurationFactory;
import com.dratetro.workgroup.configuration.IConfigured;

/**
 * Interface for {@link IHealthStatusProvider}s that are also configurable at runtime.
 *
 */
public interface IConfigurableHealthStatusProvider extends IHealthStatusProvider, IConfigured
{
	/**
	 * Get {@link IConfigurationFactory} for this configurable health status provider.
	 *
	 * @return factory for getting various levels of configuration as supplied by this provider.
	 */
	public IConfigurationFactory getConfigurationFactory();
}
