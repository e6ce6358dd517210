/*
 * Closed set of five property types: each constant registers itself by its uppercase name in a
 * shared static map as it is built. create turns a stored type string back into its constant,
 * convert parses a stored string value into the matching wrapper object, and readResolve maps
 * deserialized copies onto the registered constants.
 */
package com.dratetro.workgroup.configuration;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ConfigurationPropertyType implements Serializable 
{
	private static final long serialVersionUID = 256L;

	private final String m_type;
    
    /**
     * Must stay declared above the constants, because static initializers run in textual order and
     * each constructor writes into this map.
     */
    private static Map m_map = new HashMap();
    
    
    private ConfigurationPropertyType(String type)
    {
        m_type = type;
        
        //TODO what about map synch on this statement.
       m_map.put(m_type,  this);
    }
    
    
	public String toString()
	{
		return m_type;
	}
    
    /**
     * Returns the registered constant with the same name, so a deserialized type is the same
     * instance and the identity tests in convert still match it.
     */
    private Object readResolve() throws ObjectStreamException
    {
        return m_map.get(m_type);
    }
    
    public static ConfigurationPropertyType create(String strType) throws ConfigurationServiceException
    {
    	
        // The lookup ignores case because ConfigurationProperty.apply stores types in lowercase:
        // "int" becomes "INT" and yields INT. A null string fails here with a
        // NullPointerException.
        ConfigurationPropertyType type = (ConfigurationPropertyType)m_map.get(strType.toUpperCase());
    	if (null == type) {
    		throw new ConfigurationServiceException(new StringBuffer()
			.append("Unable to convert the string \"")
			.append(strType)
			.append("\" to a ConfigurationPropertyType").toString());
    	} 

    	return type;
    }

    public static Object convert(ConfigurationPropertyType type, String strValue) throws ConfigurationServiceException {
    	
    	// Identity tests work because only the five constants exist. A malformed number such as
    	// "12x" throws NumberFormatException, not ConfigurationServiceException.
    	if (type == ConfigurationPropertyType.INT) {
    		return new Integer(strValue);
    	} 
    	if (type == ConfigurationPropertyType.LONG) {
    		return new Long(strValue);
    	} 
    	if (type == ConfigurationPropertyType.FLOAT) {
    		return new Float(strValue);
    	} 
    	if (type == ConfigurationPropertyType.STRING) {
    		return strValue;
    	} 
    	// Yields true only for "true" in any letter case; any other text, such as "yes", gives
    	// false.
    	if (type == ConfigurationPropertyType.BOOLEAN) {
    		return new Boolean(strValue);
    	} 
    	throw new ConfigurationServiceException("Invalid ConfigurationPropertyType given.");
    	    	
    }

    
    
	public static final ConfigurationPropertyType INT = new ConfigurationPropertyType("INT");
	public static final ConfigurationPropertyType LONG = new ConfigurationPropertyType("LONG");
	public static final ConfigurationPropertyType FLOAT = new ConfigurationPropertyType("FLOAT");
	public static final ConfigurationPropertyType STRING = new ConfigurationPropertyType("STRING");
	public static final ConfigurationPropertyType BOOLEAN = new ConfigurationPropertyType("BOOLEAN");
 	
 	public boolean equals(Object o) 
	{
		if (this == o) return true;
		if (!(o instanceof ConfigurationPropertyType)) return false;

		final ConfigurationPropertyType configurationPropertyType = (ConfigurationPropertyType) o;

		if (m_type != null ? !m_type.equals(configurationPropertyType.m_type) : configurationPropertyType.m_type != null) return false;

		return true;
	}

	public int hashCode() 
	{
		return (m_type != null ? m_type.hashCode() : 0);
	}

}
