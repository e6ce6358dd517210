/*
 * Configured object; ConfigurationService passes it a factory, then applies and stores the factory
 * returned.
 */
package com.dratetro.workgroup.configuration;

public interface IConfigured
{
    public IConfigurationFactory update(final IConfigurationFactory ui);
}
