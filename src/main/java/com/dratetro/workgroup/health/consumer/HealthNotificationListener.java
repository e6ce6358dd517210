package com.dratetro.workgroup.health.consumer;

import java.util.Vector;

import net.jini.core.lookup.ServiceItem;

/**
 * An IHealthNotificationListener that ignores every notification; subclasses override the ones
 * they handle.
 */
public class HealthNotificationListener implements IHealthNotificationListener
{
	/**
	 * A subclass that overrides one method still gets the other calls, which have no effect here.
	 */
	public void healthSourceAdded( ServiceItem svcItem )
	{
	}

	public void healthSourceRemoved( ServiceItem svcItem )
	{
	}

	public void healthUpdate( ServiceItem svcItem, Vector statusItems )
	{
	}

	public void requiredHostMissing( String hostName, boolean missing )
	{
	}
}
