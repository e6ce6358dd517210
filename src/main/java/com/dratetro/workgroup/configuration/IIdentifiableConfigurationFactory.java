/*
 * Factory with an ID, which ConfigurationService indexes and also matches on during updates.
 */
package com.dratetro.workgroup.configuration;

public interface IIdentifiableConfigurationFactory extends IConfigurationFactory
{
    public String getID();
}
