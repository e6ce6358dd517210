package com.dratetro.workgroup.framework.concurrent;

import com.dratetro.workgroup.util.FrameworkException;

/**
 * Base exception of the asynchronous call architecture.
 */
public class AsyncException
extends FrameworkException
{
	/**
	 * Creates an exception with neither a message nor a cause of its own.
	 */
	public AsyncException()
	{
	}

	public AsyncException(String message)
	{
		super(message);
	}

	public AsyncException(Throwable cause)
	{
		super(cause);
	}

	public AsyncException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
