package com.dratetro.workgroup.framework.concurrent;

/**
 * An exception thrown when an asynchronous call times out.
 */
public class AsyncTimeoutException
extends AsyncException
{
	/**
	 * Stored by AsyncCall when its timer fires before the call terminates.
	 */
	public AsyncTimeoutException()
	{
	}

	public AsyncTimeoutException(String message)
	{
		super(message);
	}

	public AsyncTimeoutException(Throwable cause)
	{
		super(cause);
	}

	public AsyncTimeoutException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
