package com.dratetro.workgroup.configuration;

import com.dratetro.workgroup.prefs.PreferencesException;
import com.dratetro.workgroup.prefs.PreferencesNodeFactory;
import com.dratetro.workgroup.remoting.entry.ProductInfo;
import com.dratetro.workgroup.setup.WorkgroupProcessSetup;

import java.util.Collection;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Properties are keyed by full name (path plus "/" plus name), so two properties with the same
 * path and name replace each other.
 */
public class ConfigurationObject implements IConfigurationObject {
	
    private static final long serialVersionUID = 256L;
    private static Logger s_logger = Logger.getLogger(ConfigurationObject.class.getPackage().getName());
    
	private HashMap<String, IConfigurationProperty> m_properties;
	private ProductInfo m_productInfo;
	private String m_defaultPath = null;
	private ConfigurationStore m_configurationStore;
	
	public ConfigurationObject(ConfigurationStore configurationStore) {
		m_properties = new HashMap<String, IConfigurationProperty>();
		// The product info comes from the process-wide setup at construction time, not at use.
		m_productInfo = WorkgroupProcessSetup.getInstance().getProductInfo();
		m_configurationStore = configurationStore;
	}
	
	public ConfigurationObject(String defaultPath, ConfigurationStore configurationStore) {
		m_properties = new HashMap<String, IConfigurationProperty>();
		m_productInfo = WorkgroupProcessSetup.getInstance().getProductInfo();
		m_defaultPath = defaultPath;	
		m_configurationStore = configurationStore;
	}
	
	public ConfigurationObject(ProductInfo productInfo, ConfigurationStore configurationStore) {
		m_properties = new HashMap<String, IConfigurationProperty>();
		m_productInfo = productInfo;
		m_configurationStore = configurationStore;
	}

	public ConfigurationObject(ProductInfo productInfo, String defaultPath, ConfigurationStore configurationStore) {
		m_properties = new HashMap<String, IConfigurationProperty>();
		m_productInfo = productInfo;
		m_defaultPath = defaultPath;
		m_configurationStore = configurationStore;
	}

	public String getDefaultPath() {
		return m_defaultPath;
	}

	public void setDefaultPath(String defaultPath) {
		m_defaultPath = defaultPath;
	}

	/**
	 * Used to persist the object to the preferences service.
	 * @throws ConfigurationServiceException
	 */
	public void apply() throws ConfigurationServiceException {
		try {			
			// Every property is written to its node first and the flush comes after, so a failure
			// part way leaves earlier nodes written but not flushed.
			for (IConfigurationProperty configurationProperty : m_properties.values()) {
				if (configurationProperty instanceof ConfigurationProperty) {
					((ConfigurationProperty) configurationProperty).apply(m_configurationStore.getPreferencesNodeFactory());
				} else {
					// Properties of other IConfigurationProperty types are kept in the map but are
					// never persisted.
					s_logger.fine("Unexpected non-ConfigurationProperty");	
				}
			}
			// A null or empty default path flushes the whole tree from the root; otherwise only
			// the default path node is flushed.
			if (null == m_defaultPath || m_defaultPath.equals("")) {
				m_configurationStore.getPreferencesNodeFactory().getRoot().flush();
			} else {
				m_configurationStore.getPreferencesNodeFactory().node(m_defaultPath).flush();							
			}
		} catch (PreferencesException e) {
			throw new ConfigurationServiceException("Unable to apply configuration object to preferences.", e);
		} catch (BackingStoreException e) {
			throw new ConfigurationServiceException("Unable to apply configuration object to preferences.", e);
		} catch (ConfigurationServiceException e) {
			throw new ConfigurationServiceException("Unable to apply configuration object to preferences.", e);
		}
	}

	/**
	 * Returns an collection of type ConfigurationProperty objects found in the receiver object.
	 */
	public Collection getProperties() {
		return m_properties.values();
	}

	/**
	 * Returns the desired ConfigurationProperty
	 * 
	 * @param propertyName the name of the value desired
	 * @return the desired IConfigurationProperty or null if the specified property name does not exists
	 */
	public IConfigurationProperty getProperty(String propertyName) {
		return getProperty(m_defaultPath, propertyName);
	}

	/**
	 * Returns the desired ConfigurationProperty
	 * 
	 * @param path should specify a node delimited by '/' characters
	 * @param propertyName the name of the value desired
	 * @return the desired IConfigurationProperty or null if the specified property name does not exists
     * 
     * If this function is not in the preferences cache, it will return null
	 */
	public IConfigurationProperty getProperty(String path, String propertyName) {
		// A throwaway STRING property is built only to compute the lookup key the same way stored
		// properties do, including the stripping of leading and trailing slashes from the path.
		ConfigurationProperty cp = new ConfigurationProperty(ConfigurationPropertyType.STRING, path, propertyName, "");
		Object o = m_properties.get(cp.getFullName());

		if(o == null) {
			s_logger.log(Level.FINEST, "ConfigurationObject.getProperty failed to find \"" + propertyName + "\"");
		}

        IConfigurationProperty property =
            (IConfigurationProperty)o;
		return property;
	}
	
	/**
	 * Writes the configuration properties to the logging device.
	 * This method will catch all exceptions and keep the object stable. 
	 */
	public void logProperties(){
		s_logger.log(Level.CONFIG, "List of existing properties:");			
		try{
            for (IConfigurationProperty p : m_properties.values()){
				s_logger.log(Level.CONFIG, "Property Name: " + p.getFullName() + 
				                           " Propery Value: " + p.getValue());
			}
		}catch(Exception e){
			s_logger.log(Level.WARNING, "Error in while logging properties.  Not all configuration properties were logged.", e);
		}
	}
	
	/**
	 * @param propertyName the name of the value desired
	 * @return the desired IConfigurationProperty or null if the specified property name does not exists
	 * @throws ConfigurationPropertyNotFoundException if a property with the specified name exists but is of a different type
	 */
	public IConfigurationProperty getProperty(ConfigurationPropertyType type, String propertyName) throws ConfigurationPropertyNotFoundException {
		// This looks up under the default path only, not under an explicit path.
		IConfigurationProperty cp = getProperty(propertyName);
		
		if (null == cp) {
			return cp;
		}
		
		ConfigurationPropertyType cptype = cp.getType();
		// A type mismatch throws instead of returning null, so callers can tell "absent" from
		// "wrong type".
		if (null == cptype && null == type) {
			return cp; // exact match
		} else if (null != cptype && cptype.equals(type)) {
			return cp; // exact match
		} else {
			throw new ConfigurationPropertyNotFoundException(propertyName);
		}
	}
	


	/**
	 * Add a property to the configuration object. The name of the added value must be unique
	 * in this PropertyList object. 
	 * 
	 * @param value The ConfigurationProperty to add.
	 */
	public void addProperty(IConfigurationProperty value){
		m_properties.put(value.getFullName(), value);
	}
	
	/**
	 * Sets a specific property to a given value.
	 * This method replaces an existing property with the same full name.
	 *
	 * @param value the ConfigurationProperty to set
	 */
	public void setProperty(ConfigurationProperty value){
		m_properties.put(value.getFullName(), value);
	}
	
	public ProductInfo getProductInfo(){
		return m_productInfo;
	}	

	
	/**
	 * Load a specific property. The property will be set to the value found in the 
	 * preferences store. If it can not be found, in the preferences store, the default for the supplied property 
	 * name will be used. This is a convenience method
	 *
	 * @param name The name of the desired property
	 * @param defaultValue  The value to use if this property not found in the cache.
	 * @return An IConfigurationproperty object.  This property may be modified and saved using the apply function
	 * 
	 * Apply must be called to persist any changes.
	 * 
	 * @throws ConfigurationServiceException
	 */
	public IConfigurationProperty loadProperty(
			ConfigurationPropertyType type,
			String name, 
			Object defaultValue) throws ConfigurationServiceException {

		return loadProperty(type, m_defaultPath, name, defaultValue);		
	}		


	/**
	 * Load a specific property. The property will be set to the value found in the 
	 * preferences store. If it can not be found, in the preferences store, the default for the supplied property 
	 * name will be used.
	 *
	 * @param path The path pointing to the desired value
	 * @param name The name of the desired property
	 * @param defaultValue  The value to use if this property not found in the cache.
	 * @return An IConfigurationproperty object.  This property may be modified and saved using the apply function
	 * 
	 * Apply must be called to persist any changes.
	 * 
	 * @throws ConfigurationServiceException
	 */
	public IConfigurationProperty loadProperty(
			ConfigurationPropertyType type,
			String path, 
			String name, 
			Object defaultValue) throws ConfigurationServiceException {

		// The default value seeds the property and is kept only when the store has no entry; the
		// store can also change the property's type.
		ConfigurationProperty cp = new ConfigurationProperty(type, path, name, defaultValue);
		try {
			cp.retrieve(m_configurationStore.getPreferencesNodeFactory());
			// A loaded property replaces any property already held under the same full name.
			m_properties.put(cp.getFullName(), cp);
			return cp;
		} catch (PreferencesException e) {
			throw new ConfigurationServiceException("Unable to loadProperty from preferences.", e);
		} catch (ConfigurationServiceException e) {
			throw new ConfigurationServiceException("Unable to loadProperty from preferences.", e);
		}
	}

	public void autoLoad() throws ConfigurationServiceException {
		autoLoad(m_defaultPath, false);
	}
	public void autoLoad(boolean recurse) throws ConfigurationServiceException {
		autoLoad(m_defaultPath, recurse);
	}

	public void autoLoad(String path) throws ConfigurationServiceException {
		autoLoad(path, false);
	}
	
	public void autoLoad(String path, boolean recurse) throws ConfigurationServiceException {
		// Each child node of the path is read as one property from its "name", "type" and "value"
		// entries.
		s_logger.finest("Autoloading configuration object from path [" + path + "]" + (recurse ? " recursively" : ""));
		PreferencesNodeFactory factory = m_configurationStore.getPreferencesNodeFactory();
		Preferences parentNode;
		try {
			parentNode = factory.node(path);
			
			// Load all the properties stored in a child node directly 
			
			String[] childrenNames = parentNode.childrenNames();
			for(int i = 0; i < childrenNames.length; i++) {
                Preferences childNode = parentNode.node(childrenNames[i]);
            		
				try {
					if(recurse) {
						// Recursion goes first, so sub-nodes are loaded even when this child holds
						// no property; a null path makes the child name the whole sub-path.
						autoLoad((path != null ? path + "/" + childrenNames[i] : childrenNames[i]), true);
					}
					
					String name = childNode.get("name", null);
					
					if (name != null){
						// A missing "type" entry passes null into create, which throws and is
						// logged below, skipping this child.
						ConfigurationPropertyType type = ConfigurationPropertyType.create(childNode.get("type",null));
						
						String strValue = childNode.get("value",null);
						
						if (name != null && type != null && strValue != null)
						{
							// Properties found under a child node are stored with the parent path,
							// so their full name is path plus "/" plus the property name.
							ConfigurationProperty cp = new ConfigurationProperty(type, path, name, ConfigurationPropertyType.convert(type, strValue));
							m_properties.put(cp.getFullName(), cp);
						}
					}
				}catch(Exception e) {
					// A bad child is logged and skipped so the rest of the children still load.
					s_logger.log(Level.WARNING, "Failed to autoload configuration settings for path [" + path + "/" + childNode.name(), e);
				}

			}
		} catch (com.dratetro.workgroup.prefs.PreferencesException e) {
			throw new ConfigurationServiceException("Unable get node from preferences.", e);
		} catch (java.util.prefs.BackingStoreException e) {
			throw new ConfigurationServiceException("Unable get node from preferences.", e);
		}
		
	}

	/**
	 * Only the stored child nodes are removed; properties already held in memory stay and are
	 * written again by the next apply.
	 */
	public void clear(String path) throws ConfigurationServiceException {
		PreferencesNodeFactory factory = m_configurationStore.getPreferencesNodeFactory();
		Preferences parentNode;
		try {
			parentNode = factory.node(path);
			
			// Remove every child node below the given path
			
			String[] childrenNames = parentNode.childrenNames();
			for(int i = 0; i < childrenNames.length; i++) {
                Preferences childNode = parentNode.node(childrenNames[i]);
            		
                // Removal is not flushed here.
                childNode.removeNode();
			}
		} catch (com.dratetro.workgroup.prefs.PreferencesException e) {
			throw new ConfigurationServiceException("Unable get node from preferences.", e);
		} catch (java.util.prefs.BackingStoreException e) {
			throw new ConfigurationServiceException("Unable get node from preferences.", e);
		}		
	}

	public void clear() throws ConfigurationServiceException {
		clear(m_defaultPath);	
	}

	
	/**
	 * Add an integer property to the configuration object. The name of the added value must be unique
	 * in this PropertiesList object. 
	 * 
	 * This is a convenience method.
	 *
	 * @param name - the property's name
	 * @param value - the property's default value
	 */
	public void addProperty(String name, int value){
		// Adding replaces any existing property with the same full name; the uniqueness noted
		// above is not enforced.
		ConfigurationProperty cp = new ConfigurationProperty(ConfigurationPropertyType.INT, m_defaultPath, name, new Integer(value));
		m_properties.put(cp.getFullName(), cp);		
	}
		
	/**
	 * Add a long property to the configuration object. The name of the added value must be unique
	 * in this PropertiesList object. 
	 * 
	 * This is a convenience method.
	 *
	 * @param name - the property's name
	 * @param value - the property's default value
	 */
	public void addProperty(String name, long value){
		ConfigurationProperty cp = new ConfigurationProperty(ConfigurationPropertyType.LONG, m_defaultPath, name, new Long(value));
		m_properties.put(cp.getFullName(), cp);		
	}

	/**
	 * Add a float property to the configuration object. The name of the added value must be unique
	 * in this PropertiesList object. 
	 * 
	 * This is a convenience method.
	 *
	 * @param name - the property's name
	 * @param value - the property's default value
	 */
	public void addProperty(String name, float value){
		ConfigurationProperty cp = new ConfigurationProperty(ConfigurationPropertyType.FLOAT, m_defaultPath, name, new Float(value));
		m_properties.put(cp.getFullName(), cp);		
	}	
	
	/**
	 * Add a string property to the configuration object. The name of the added value must be unique
	 * in this PropertiesList object. 
	 * 
	 * This is a convenience method.
	 *
	 * @param name - the property's name
	 * @param value - the property's default value
	 */
	public void addProperty(String name, String value){
		ConfigurationProperty cp = new ConfigurationProperty(ConfigurationPropertyType.STRING, m_defaultPath, name, value);
		m_properties.put(cp.getFullName(), cp);		
	}
	

	/**
	 * Add a boolean property to the configuration object. The name of the added value must be unique
	 * in this PropertiesList object. 
	 * 
	 * This is a convenience method.
	 *
	 * @param name - the property's name
	 * @param value - the property's default value
	 */
	public void addProperty(String name, boolean value){
		ConfigurationProperty cp = new ConfigurationProperty(ConfigurationPropertyType.BOOLEAN, m_defaultPath, name, new Boolean(value));
		m_properties.put(cp.getFullName(), cp);		
	}

	/**
	 * Add an integer property to the configuration object. The name of the added value must be unique
	 * in this PropertiesList object. 
	 * 
	 * This is a convenience method.
	 * 
     * @param path - the desired property's path
	 * @param name - the property's name
	 * @param value - the property's default value
	 */
	public void addProperty(String path, String name, int value){
		ConfigurationProperty cp = new ConfigurationProperty(ConfigurationPropertyType.INT, path, name, new Integer(value));
		m_properties.put(cp.getFullName(), cp);		
	}
		
	/**
	 * Add a long property to the configuration object. The name of the added value must be unique
	 * in this PropertiesList object. 
	 * 
	 * This is a convenience method.
	 * 
     * @param path - the desired property's path
	 * @param name - the property's name
	 * @param value - the property's default value
	 */
	public void addProperty(String path, String name, long value){
		ConfigurationProperty cp = new ConfigurationProperty(ConfigurationPropertyType.LONG, path, name, new Long(value));
		m_properties.put(cp.getFullName(), cp);		
	}

	/**
	 * Add a float property to the configuration object. The name of the added value must be unique
	 * in this PropertiesList object. 
	 * 
	 * This is a convenience method.
	 * 
     * @param path - the desired property's path
	 * @param name - the property's name
	 * @param value - the property's default value
	 */
	public void addProperty(String path, String name, float value){
		ConfigurationProperty cp = new ConfigurationProperty(ConfigurationPropertyType.FLOAT, path, name, new Float(value));
		m_properties.put(cp.getFullName(), cp);		
	}	
	
	/**
	 * Add a string property to the configuration object. The name of the added value must be unique
	 * in this PropertiesList object. 
	 * 
	 * This is a convenience method.
	 * 
     * @param path - the desired property's path
	 * @param name - the property's name
	 * @param value - the property's default value
	 */
	public void addProperty(String path, String name, String value){
		ConfigurationProperty cp = new ConfigurationProperty(ConfigurationPropertyType.STRING, path, name, value);
		m_properties.put(cp.getFullName(), cp);		
	}
	

	/**
	 * Add a boolean property to the configuration object. The name of the added value must be unique
	 * in this PropertiesList object. 
	 * 
	 * This is a convenience method.
	 * 
     * @param path - the desired property's path
	 * @param name - the property's name
	 * @param value - the property's default value
	 */
	public void addProperty(String path, String name, boolean value){
		ConfigurationProperty cp = new ConfigurationProperty(ConfigurationPropertyType.BOOLEAN, path, name, new Boolean(value));
		m_properties.put(cp.getFullName(), cp);		
	}
}
