package com.dratetro.workgroup.health.common;

/**
 * Interface for listeners that are called to control the state of an {@link IHealthStatusProvider}.
 * Clients should call these methods with caution, making sure that calling {@link #sleep()} or {@link #stop()} does not affect other threads making use of the provider's health updates.
 *
 */
public interface IHealthStatusProviderControlListener
{
	/**
	 * Start method!  Used to start or re-start this IHealthStatusProvider.
	 *
	 */
	void start();

	/**
	 * Sleep method!  Used to temporarily put this IHealthStatusProvider to sleep.
	 *
	 */
	void sleep();

	/**
	 * Wake method!  Used to wake this IHealthStatusProvider up if it was previously put to sleep.
	 *
	 */
	void wake();

	/**
	 * Stop method!  Used to stop this IHealthStatusProvider.
	 *
	 */
	void stop();
}
