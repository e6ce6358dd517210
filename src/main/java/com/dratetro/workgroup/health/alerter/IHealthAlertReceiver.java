package com.dratetro.workgroup.health.alerter;

import com.dratetro.workgroup.health.common.IStatusItem;

/**
 * This is the interface provided to listeners for receiving the alerts,
 * which will be the "alerted" status item from which we must determine
 * its server.
 */
public interface IHealthAlertReceiver
{
	/**
	 * Called on the alerter's processing thread while its lock is held; a slow implementation
	 * delays every later alert.
	 */
	public void warningAlert(HealthSourceInfo sourceInfo,
								   					   IStatusItem statusItem );

	public void criticalAlert(HealthSourceInfo sourceInfo,
									   				IStatusItem statusItem );

	/**
	 * Called once per absence; it is not called again until the host returns and goes missing
	 * again.
	 */
	public void requiredHostMissing( String hostName );

	public void assureHealth();

}
