/*
 * Exception that carries the name, and optionally the expected type, of a configuration property
 * that was absent or held a value of another type. Both fields are fixed at construction; a
 * constructor that omits one leaves it null, and the getters return exactly what was passed.
 */
package com.dratetro.workgroup.configuration;

/**
 * Thrown when a matching configuration property is not found.
 */
public class ConfigurationPropertyNotFoundException
		extends Exception
{

	private final String m_propertyName;
	private final ConfigurationPropertyType m_propertyType;

	/**
	 * Both fields stay null here, so callers reading getPropertyName or getPropertyType must allow
	 * for null.
	 */
	public ConfigurationPropertyNotFoundException() {
		m_propertyName = null;
		m_propertyType = null;
	}

	public ConfigurationPropertyNotFoundException(String propertyName) {
		m_propertyName = propertyName;
		m_propertyType = null;
	}
	public ConfigurationPropertyNotFoundException(String propertyName, ConfigurationPropertyType propertyType) {
		m_propertyName = propertyName;
		m_propertyType = propertyType;
	}
	public ConfigurationPropertyNotFoundException(String propertyName, String message) {
		super(message);
		m_propertyName = propertyName;
		m_propertyType = null;
	}
	public ConfigurationPropertyNotFoundException(String propertyName, ConfigurationPropertyType propertyType, String message) {
		super(message);
		m_propertyName = propertyName;
		m_propertyType = propertyType;
	}
	/**
	 * Keeps the underlying cause alongside the property name and type.
	 */
	public ConfigurationPropertyNotFoundException(String propertyName, ConfigurationPropertyType propertyType, String message, Throwable cause) {
		super(message, cause);
		m_propertyName = propertyName;
		m_propertyType = propertyType;
	}
	
	public String getPropertyName() {
		return m_propertyName;
	}

	public ConfigurationPropertyType getPropertyType() {
		return m_propertyType;
	}
}
