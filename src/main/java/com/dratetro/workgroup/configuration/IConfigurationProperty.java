package com.dratetro.workgroup.configuration;

/**
 * A named, typed property with a scoped path. Each typed accessor declares
 * ConfigurationPropertyNotFoundException.
 */
public interface IConfigurationProperty
{
    public String getName();
    public String getFullName();
    public ConfigurationPropertyType getType();
    public void setType(ConfigurationPropertyType type);

    /**
     * Gets the scoped path of this property.
     *
     * @return the scoped path of this property
     */
    String getPath();
    
    /**
     * Sets the scoped path of this property
     */
    void setPath(String path);
    
    /**
     * Get the value of the property as an object
     */
    Object getValue();
    
    /**
     * Set the value of the property from an object
     */
    void setValue(Object o);
    
    public int intValue()
        throws ConfigurationPropertyNotFoundException;
    public long longValue()
        throws ConfigurationPropertyNotFoundException;
    public float floatValue()
        throws ConfigurationPropertyNotFoundException;
    public boolean boolValue()
        throws ConfigurationPropertyNotFoundException;
    public String stringValue()
        throws ConfigurationPropertyNotFoundException;
}
