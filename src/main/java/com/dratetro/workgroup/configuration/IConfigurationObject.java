/*
 * Serializable set of configuration properties, each with a type, a name and a path, that callers
 * can add, look up, load with default values, log, clear and apply. The path-free overloads sit
 * beside forms that take an explicit path, and a default path can be read and set.
 */
package com.dratetro.workgroup.configuration;

import java.io.Serializable;
import java.util.Collection;

public interface IConfigurationObject extends Serializable
{
    public void apply() throws ConfigurationServiceException;
    public Collection getProperties();
    public IConfigurationProperty getProperty(String name);
    /**
     * Lookup by type and name; unlike the name-only form it declares an exception for a missing
     * property.
     */
    public IConfigurationProperty getProperty(ConfigurationPropertyType type, String name)
        throws ConfigurationPropertyNotFoundException;

    public void addProperty(IConfigurationProperty property);

    /**
     * Convenience adders that take a raw value; the second group below also takes a path.
     */
    public void addProperty(String name, int i);
    public void addProperty(String name, long i);
    public void addProperty(String name, float i);
    public void addProperty(String name, String i);
    public void addProperty(String name, boolean i);

    public void addProperty(String name, String path, int i);
    public void addProperty(String name, String path, long i);
    public void addProperty(String name, String path, float i);
    public void addProperty(String name, String path, String i);
    public void addProperty(String name, String path, boolean i);

    public void logProperties();

    String getDefaultPath();
    void setDefaultPath(String path);

    IConfigurationProperty getProperty(String path, String name);
    /**
     * The four autoLoad overloads differ only in an explicit path and a force flag; each can fail
     * with ConfigurationServiceException.
     */
    void autoLoad() throws ConfigurationServiceException;
    void autoLoad(boolean force) throws ConfigurationServiceException;
    void autoLoad(String path) throws ConfigurationServiceException;
    void autoLoad(String path, boolean force) throws ConfigurationServiceException;
    
    /**
     * Loads a single property of the given type with a default value; the second form also takes a
     * path.
     */
    IConfigurationProperty loadProperty(ConfigurationPropertyType type, String name, Object defaultValue)
    	throws ConfigurationServiceException;

    IConfigurationProperty loadProperty(ConfigurationPropertyType type, String name,
                                        String path, Object defaultValue)
    	throws ConfigurationServiceException;

    /**
     * Clears the properties under a path, or with no argument, without one.
     */
    void clear(String path) throws ConfigurationServiceException;
    void clear() throws ConfigurationServiceException;
}
