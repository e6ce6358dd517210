/*
 * Remote view of the configuration service: list the factories, look one up by ID, and send a
 * marshalled factory back as an update.
 */
package com.dratetro.workgroup.configuration;

import java.rmi.MarshalledObject;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

public interface IConfigurationService extends Remote
{
    List getAdminUIFactories() throws RemoteException;

    IConfigurationFactory getConfigurationFactory(String id) throws RemoteException;

    void updateConfigurationObject(final MarshalledObject marshalledObject)
            throws RemoteException, ConfigurationServiceException;
}
