package com.dratetro.workgroup.configuration;

/**
 * Marker interface for identifying factories with no restricted properties.
 */
public interface IUnrestrictedSecurityConfigurationFactory
{
    
}
