package com.dratetro.workgroup.activation;

import com.dratetro.workgroup.util.FrameworkException;

/**
 * Thrown when an activatable cannot be read, started, stopped or reconfigured.
 */
public class ActivationException extends FrameworkException
{
	/**
	 * Changing this value stops instances serialized with the current value from being read back.
	 */
	private static final long serialVersionUID = 256L;

	public ActivationException(String message)
	{
		super(message);
	}

	public ActivationException(Throwable cause)
	{
		super(cause);
	}

	public ActivationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
