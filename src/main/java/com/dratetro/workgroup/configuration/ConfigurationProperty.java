package com.dratetro.workgroup.configuration;

import com.dratetro.workgroup.prefs.PreferencesException;
import com.dratetro.workgroup.prefs.PreferencesNodeFactory;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class ConfigurationProperty implements IConfigurationProperty, Serializable 
{
	private static final Logger s_log = Logger.getLogger(ConfigurationProperty.class.getName());

    private static final long serialVersionUID = 256L;

    private ConfigurationPropertyType m_type;
	private String m_path;
	private String m_name;
	private Object m_value;

	/**
	 * Used to retrieve the property's name
	 * @return  the property's name
	 */
	public String getName() {
		return m_name;
	}
	
	/**
	 * Used to set the property's name. The name must not contain a "/".
	 * @param name
	 */
	private final void setName(String name) throws IllegalArgumentException{
        //TODO shouldn't we check for the version of the slash used by windows?
		if(name.indexOf("/") > 0){
			s_log.log(Level.WARNING, "ConfigurationProperty's name should not contain the \"/\" character");
			throw new IllegalArgumentException("The Name property contains \"/\" (slashes).  This are not allowed." 
											+ "  If you are trying to set the property path, you should use a method "
											+ "that explicitly accepts Path as a parameter.");
		}
		m_name = name;
	}
	
	public ConfigurationProperty(ConfigurationPropertyType type, String name, Object value) {
		this(type, null, name, value);
	}
	
	public ConfigurationProperty(ConfigurationPropertyType type, String path, String name, Object value) {
		// The value must be non-null because apply and retrieve call toString on it or unbox it.
		if (null == value) {
			throw new NullPointerException("value can not be null.");
		} 
		
		// Only STRING is checked against the value's class; for the other types a mismatched value
		// fails with a ClassCastException in apply or retrieve.
		if (type.equals(ConfigurationPropertyType.STRING) && !(value instanceof String)) {
			throw new IllegalArgumentException("value must match type.");		
		}
		
		m_type = type;
		m_value = value;
		// The path is set first; a null path leaves m_path unset, so the full name is the bare
		// name.
		setPath(path);
		setName(name);
	}
	
	void apply(PreferencesNodeFactory factory) throws PreferencesException, BackingStoreException {
		
		Preferences pref = factory.node(getFullName());
		pref.put("name", m_name);
		// The type is stored in lower case; create upper-cases it again when it is read back.
		pref.put("type", m_type.toString().toLowerCase());	
		if (m_type.equals(ConfigurationPropertyType.STRING)) {
			pref.put("value", m_value.toString());
		} else if (m_type.equals(ConfigurationPropertyType.INT)) {
			pref.putInt("value", (Integer)m_value);			
		} else if (m_type.equals(ConfigurationPropertyType.FLOAT)) {
			pref.putFloat("value", (Float)m_value);			
		} else if (m_type.equals(ConfigurationPropertyType.BOOLEAN)) {
			pref.putBoolean("value", (Boolean)m_value);			
		} else if (m_type.equals(ConfigurationPropertyType.LONG)) {
			pref.putLong("value", (Long)m_value);			
		} 
	}	
	void retrieve(PreferencesNodeFactory factory) throws PreferencesException {
		
		Preferences pref = factory.node(getFullName());
		ConfigurationPropertyType type = m_type;
		
		try {
			// An unknown stored type is logged and the type given at construction is kept.
			m_type = ConfigurationPropertyType.create(pref.get("type", m_type.toString()));
			// The old value can't serve as the default of a different stored type, so the stored
			// value is read as stored.
			if (!m_type.equals(type)) {
				m_value = ConfigurationPropertyType.convert(m_type, pref.get("value", m_value.toString()));
			}
		} catch (ConfigurationServiceException e) {
			s_log.log(Level.WARNING, e.getMessage());
		}
		
		if (m_type.equals(ConfigurationPropertyType.STRING)) {
			// The current value serves as the default, so a missing "value" entry keeps it.
			m_value = pref.get("value", m_value.toString());
		} else if (m_type.equals(ConfigurationPropertyType.INT)) {
			m_value = new Integer(pref.getInt("value", (Integer)m_value));			
		} else if (m_type.equals(ConfigurationPropertyType.FLOAT)) {
			m_value = new Float(pref.getFloat("value", (Float)m_value));			
		} else if (m_type.equals(ConfigurationPropertyType.BOOLEAN)) {
			m_value = new Boolean(pref.getBoolean("value", (Boolean)m_value));			
		} else if (m_type.equals(ConfigurationPropertyType.LONG)) {
			m_value = new Long(pref.getLong("value", (Long)m_value));			
		} 
	
	}
	public String getFullName() {
		
		// Build the preference name
		String pathTail;
		if (validString(m_path)) {
			// Example: path "a/b" and name "c" give "a/b/c"; an empty path gives "c".
			pathTail = m_path + "/" + m_name;
		} else {
			pathTail = m_name;
		}
		
		return pathTail;
		
	}
	private boolean validString(String string) {
		if (null == string) {
			return false;
		}

		return !string.equals("");
	}

	public ConfigurationPropertyType getType() {
		return m_type;
	}
	/**
	 * Used to set the property's type
	 * @param type  the property's type
	 */
	public void setType(ConfigurationPropertyType type) {
		m_type = type;
	}
	
	public String getPath() {
		return m_path;
	}
	public void setPath(String path) {
		
		if (null == path) {
			return;
		}
		
		// strip any heading and tailing '/' characters
		
		int beginIndex = 0;
		int endIndex = path.length();
		
		// Only one slash is stripped at each end; for example "/a/b/" becomes "a/b" and "//a"
		// becomes "/a". A path of just "/" is a special case: the begin index of 1 exceeds the end
		// index of 0, so substring throws.
		if (path.startsWith("/")) {
			beginIndex = 1;
		} 
		if (path.endsWith("/")) {
			endIndex = path.length() -1;
		} 
		
		m_path = path.substring(beginIndex, endIndex);		
	}


	public Object getValue() {
		return m_value;
	}
	public void setValue(Object value) {
		m_value = value;
	}

	/**
	 * @return the value cast as an integer
	 * @throws ConfigurationPropertyNotFoundException if the value was not a valid Integer 
	 */
	public int intValue() throws ConfigurationPropertyNotFoundException {
		if (m_value instanceof Integer) {
			return ((Integer)m_value).intValue();
		}
		
		throw new ConfigurationPropertyNotFoundException(getFullName(), ConfigurationPropertyType.INT, "The property is not an Integer type");
	}

	/**
	 * @return the value cast as a long
	 * @throws ConfigurationPropertyNotFoundException if the value was not a valid Long
	 */
	public long longValue() throws ConfigurationPropertyNotFoundException {
		if (m_value instanceof Long) {
			return ((Long)m_value).longValue();
		}
		
		throw new ConfigurationPropertyNotFoundException(getFullName(), ConfigurationPropertyType.LONG, "The property is not a Long type");
	}
	
	/**
	 * @return the value cast as an float
	 * @throws ConfigurationPropertyNotFoundException if the value was not a valid Float
	 */
	public float floatValue() throws ConfigurationPropertyNotFoundException {
		if (m_value instanceof Float) {
			return ((Float)m_value).floatValue();
		}
		
		throw new ConfigurationPropertyNotFoundException(getFullName(), ConfigurationPropertyType.FLOAT, "The property is not a Float type");
	}
	
	/**
	 * @return the value cast as an boolean
	 * @throws ConfigurationPropertyNotFoundException if the value was not a valid Boolean
	 */
	public boolean boolValue() throws ConfigurationPropertyNotFoundException {
		if (m_value instanceof Boolean) {
			return ((Boolean)m_value).booleanValue();
		}
		
		throw new ConfigurationPropertyNotFoundException(getFullName(), ConfigurationPropertyType.BOOLEAN, "The property is not a Boolean type");
	}
	
	/**
	 * @return the value cast as an string
	 * @throws ConfigurationPropertyNotFoundException if the value was not a valid String
	 */
	public String stringValue() throws ConfigurationPropertyNotFoundException{
		
		if (m_value instanceof String) {
			return (String)m_value;
		}
		
		throw new ConfigurationPropertyNotFoundException(getFullName(), ConfigurationPropertyType.STRING, "The property is not a String type");
	}

	public boolean equals(Object o) 
	{
		if (this == o) return true;
		// Equality and hash code use only the path, so properties with different names under the
		// same path are equal.
		if (!(o instanceof ConfigurationProperty)) return false;

		final ConfigurationProperty configurationProperty = (ConfigurationProperty) o;

		if (m_path != null ? !m_path.equals(configurationProperty.m_path) : configurationProperty.m_path != null) return false;

		return true;
	}

	public int hashCode() 
	{
		return (m_path != null ? m_path.hashCode() : 0);
	}

}
