package com.dratetro.workgroup.uls;

import java.util.EventListener;

import net.jini.core.lookup.ServiceID;

/**
 * The interface that defines the ULS service discovery events.
 *
 */
public interface IULSServiceDiscoveryListener extends EventListener {
	/**
	 * Indicates that the ULS service has been discovered.
	 * 
	 * @param service The ULS service.
	 * @param serviceID The service ID.
	 */
	void ulsServiceDiscovered(IULSService service, ServiceID serviceID);
	
	/**
	 * Indicate that the ULS service has been removed
	 * @param service The ULS service.
	 * @param serviceID The service ID.
	 */
	void ulsServiceRemoved(IULSService service, ServiceID serviceID);
}
