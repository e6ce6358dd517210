package com.dratetro.workgroup.health.common;

/**
 * Wrapper for any exception that might be thrown during any Health level activity.
 *
 */
public class HealthException extends Exception
{
	private static final long serialVersionUID = 256L;

	/**
	 * Each constructor only forwards to Exception, so a wrapped cause stays reachable through
	 * getCause.
	 */
	public HealthException()
	{}

	public HealthException(String message)
	{
		super(message);
	}

	public HealthException(String message, Throwable exceptionCause)
	{
		super(message, exceptionCause);
	}
}
