package com.dratetro.workgroup.health.producer;

import com.dratetro.workgroup.configuration.IConfigurationService;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Vector;

/**
 * Remote face of a health producer, reached through RMI; every call can fail with RemoteException.
 */
public interface IHealthProducer extends Remote
{
	/**
	 * Requests the complete set of health status items.
	 * @throws RemoteException
	 */
	public void getCompleteSet() throws RemoteException;
	
	/**
	 * Returns the state of all health information provided by the registered health provider(s)
	 * @return the state of all health information provided by the registered health provider(s)
	 * @throws RemoteException
	 */
	public Vector getHealthStatusItems() throws RemoteException;

	/**
	 * Returns a reference to the IConfigurationService provided by the service
	 * @return IConfigurationService reference
	 * @throws RemoteException
	 */
	public IConfigurationService getConfigServiceRemoteProxy() throws RemoteException;
	/**
	 * @param statusName the name of the health status item
	 * @param supressState Whether or not to suppress this HealthStatusItem value, or allow it to reoccur.
	 * @throws RemoteException
	 */
	public void suppressHealthStatus(String statusName, boolean supressState) throws RemoteException;

	/**
	 * @param statusName the name of the health status item
	 * @return whether or not this HealthStatusItem value is suppressed.
	 * @throws RemoteException
	 */
	public boolean isSuppressed(String statusName) throws RemoteException;
}
