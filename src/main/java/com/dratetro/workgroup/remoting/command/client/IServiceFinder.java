package com.dratetro.workgroup.remoting.command.client;

import net.jini.core.lookup.ServiceID;

/**
 * Interface for server lookup.
 */
public interface IServiceFinder
{
    /**
     * Adds an Event Listener that will be notified of service events.
     *
     * @param listener
     *            Listener that will be notified
     */
    public void addServiceListener(IRemoteServiceListener listener);

    /**
     * Removes an Event Listener from the list of listeners.
     *
     * @param listener
     */
    public void removeServiceListener(IRemoteServiceListener listener);

    /**
     * Initialize the service finder.
     *
     * @throws ConnectionException
     * @throws InitializationException
     */
    public void initialize() throws ConnectionException, InitializationException;

    /**
     * Calls before a shutdown. Cleans up all the resources allocated by the
     * service finder.
     */
    public void dispose();
    
    /**
     * Method returning the Remote Client matching a given
     * serviceID.
     *
     * @param serviceID
     *            Jini serviceID used to find the Remote Client
     * @return Remote Client or null not found
     */
    public IRemoteClient getRemoteClient(ServiceID serviceID);
}
