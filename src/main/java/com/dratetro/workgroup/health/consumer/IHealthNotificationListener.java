package com.dratetro.workgroup.health.consumer;

import java.util.Vector;

import net.jini.core.lookup.ServiceItem;

/**
 * Implemented by clients of the HealthConsumer to learn of health producers coming and going,
 * of their health updates and of required hosts that are missing.
 * 
 * @see HealthConsumer#registerListener(IHealthNotificationListener, int)
 */
public interface IHealthNotificationListener
{
	/**
	 * A health producer has been discovered.
	 */
	public void healthSourceAdded( ServiceItem svcItem );

	/**
	 * A health producer has gone away.
	 */
	public void healthSourceRemoved( ServiceItem svcItem );

	/**
	 * A health producer sent a summary or a heartbeat.
	 * 
	 * @param svcItem the producer
	 * @param statusItems the payload; element 0 is the producer's ServiceIDItem
	 */
	public void healthUpdate( ServiceItem svcItem, Vector statusItems );

	/**
	 * A required host went missing or came back.
	 * 
	 * @param hostName upper-case host name
	 * @param missing true if the host is required and not discovered
	 */
	public void requiredHostMissing( String hostName, boolean missing );
}
