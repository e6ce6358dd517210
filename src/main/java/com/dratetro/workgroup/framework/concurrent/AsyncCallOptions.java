package com.dratetro.workgroup.framework.concurrent;

/**
 * Contains all the options that may be set for an asynchronous call.
 *
 * To construct an instance used the make*() factory methods.
 *
 * Once constructed, an instance is immutable.
 *
 * This class is thread-safe.
 */
public final class AsyncCallOptions
{
	/** Will cause the thread used to make the call to be interrupted if the call times out */
	public static final long FLAG_INTERRUPT_ON_TIMEOUT = 0x1l;
	/** Will not cause the thread used to make the call to be interrupted */
	public static final long FLAG_DO_NOT_INTERRUPT_ON_TIMEOUT = 0x0l;

	/**
	 * Timeout in milliseconds; 0 means no timeout.
	 */
	private long m_timeout = 0;
	private long m_flags = 0;

	/**
	 * Constructor
	 */
	private AsyncCallOptions(long timeout, long flags)
	{
		m_timeout = timeout;
		m_flags = flags;
	}

	public static AsyncCallOptions makeDefault()
	{
		return new AsyncCallOptions(0, 0);
	}

	/**
	 * Default flags
	 */
	public static AsyncCallOptions makeTimeout(long timeout)
	{
		return new AsyncCallOptions(timeout, 0);
	}

	/**
	 * Does not interrupt thread if call times out
	 */
	public static AsyncCallOptions makeNonInterruptingTimeout(long timeout)
	{
		// Same values as makeTimeout, since the default flags already leave the thread
		// uninterrupted.
		return new AsyncCallOptions(timeout, FLAG_DO_NOT_INTERRUPT_ON_TIMEOUT);
	}

	/**
	 * Interrupts thread if call times out
	 */
	public static AsyncCallOptions makeInterruptingTimeout(long timeout)
	{
		return new AsyncCallOptions(timeout, FLAG_INTERRUPT_ON_TIMEOUT);
	}

	/**
	 * No timeout
	 */
	public static AsyncCallOptions makeFlags(long flags)
	{
		// Flags given without a timeout have no effect in AsyncCall, because no timer is started.
		return new AsyncCallOptions(0, flags);
	}

	public static AsyncCallOptions makeTimeoutAndFlags(long timeout, long flags)
	{
		return new AsyncCallOptions(timeout, flags);
	}

	/**
	 * @return the timeout in milliseconds.
	 * Note that a value of 0 means wait indefinitely.
	 */
	long getTimeout()
	{
		return m_timeout;
	}

	long getFlags()
	{
		return m_flags;
	}
}
