package com.dratetro.workgroup.framework.systemconfig.common;

/**
 * A checked exception thrown when a call to the system configuration service fails.
 */
public class AvidSystemConfigurationServiceException extends Exception
{
	/**
	 * A checked Exception, not a FrameworkException, so callers must catch or declare it.
	 */
	public AvidSystemConfigurationServiceException(String message, Throwable theCause)
	{
		super(message, theCause);
	}
}
