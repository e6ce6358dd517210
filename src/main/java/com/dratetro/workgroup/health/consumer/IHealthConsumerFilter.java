package com.dratetro.workgroup.health.consumer;

import net.jini.core.lookup.ServiceItem;

/**
 * Decides whether the HealthConsumer admits a discovered health producer (white or black
 * listing).
 * 
 * @see HealthConsumer#registerFilter(IHealthConsumerFilter)
 */
public interface IHealthConsumerFilter
{
	/**
	 * @return false to reject the producer, true to admit it.
	 */
	public boolean checkFilter( ServiceItem svcItem );
}
