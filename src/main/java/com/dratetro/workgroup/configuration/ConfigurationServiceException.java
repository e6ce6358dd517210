package com.dratetro.workgroup.configuration;

import com.dratetro.workgroup.util.FrameworkException;

/**
 * Thrown when configuration objects or properties cannot be loaded, converted, applied or updated.
 */
public class ConfigurationServiceException extends FrameworkException
{
	/**
	 * Serialized instances carry this value; a different value makes them fail to deserialize.
	 */
	private static final long serialVersionUID = 256L;

	public ConfigurationServiceException(String message)
	{
		super(message);
	}

	public ConfigurationServiceException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
