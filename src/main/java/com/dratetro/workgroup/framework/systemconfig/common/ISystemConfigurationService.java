package com.dratetro.workgroup.framework.systemconfig.common;

import com.dratetro.workgroup.configuration.IConfigurationObject;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The remote interface of the system configuration service, which keeps the configuration shared
 * by the whole workgroup.
 */
public interface ISystemConfigurationService extends Remote
{
	/**
	 * @param configPath the configuration path to query
	 * @return the configuration object kept under the path
	 */
	IConfigurationObject getSystemConfiguration(String configPath) throws RemoteException;

	/**
	 * @param configObj the configuration to keep
	 */
	void setSystemConfiguration(IConfigurationObject configObj) throws RemoteException;

	/**
	 * @param configPath the configuration path whose settings are cleared
	 */
	void clearSystemConfiguration(String configPath) throws RemoteException;
}
