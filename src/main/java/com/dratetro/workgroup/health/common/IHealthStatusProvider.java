package com.dratetro.workgroup.health.common;

import java.util.Vector;

/**
 * Interface implemented by health status providers.
 *
 */
public interface IHealthStatusProvider
{
	/**
	 * Get {@link Vector} of {@link IItem}s representing the current state of health status items known to this HealthStatusProvider.
	 *
	 * @return {@link Vector} of {@link IItem}s describing current health status
	 * @throws HealthException
	 * TODO: should the {@link IItem}s be cloned before being returned here?
	 */
	Vector getHealthStatusItems() throws HealthException;

	/**
	 * Get {@link Vector} of {@link IItem}s representing the current state of modifications to health status items known to this HealthStatusProvider.
	 *
	 * @return {@link Vector} of {@link IItem}s describing a recent update to a health status item or items
	 * @throws HealthException
	 * TODO: should the {@link IItem}s be cloned before being returned here?
	 */
	Vector getHealthUpdates() throws HealthException;
}
