package com.dratetro.workgroup.framework.concurrent;

/**
 * An exception thrown when an asynchronous call is queried in a manner that demands termination prior to returning information.
 */
public class AsyncNotTerminatedException
extends AsyncException
{
	/**
	 * Thrown by getResult and getException when the call has not yet terminated.
	 */
	public AsyncNotTerminatedException()
	{
	}

	public AsyncNotTerminatedException(String message)
	{
		super(message);
	}

	public AsyncNotTerminatedException(Throwable cause)
	{
		super(cause);
	}

	public AsyncNotTerminatedException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
