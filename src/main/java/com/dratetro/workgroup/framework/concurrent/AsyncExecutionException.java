package com.dratetro.workgroup.framework.concurrent;

/**
 * An exception thrown when the underlying call of an asynchronous call threw or was cancelled;
 * the cause is what the call threw.
 */
public class AsyncExecutionException
extends AsyncException
{
	/**
	 * The only constructor, so each instance is given a message and a cause explicitly.
	 */
	public AsyncExecutionException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
