package com.dratetro.workgroup.remoting;

/**
 * Listener interface to listen for service registration events
 * 
 */

public interface IRegistrationListener {

    /**
     * Called when a service has been registered.
     * 
     * @param sregObj Newly registered ServiceRegistrant object
     */
    public void registered(IServiceRegistrant sregObj);

    /**
     * Called when a service has been unregistered.
     * 
     * @param sregObj Unregistered ServiceRegistrant object
     */
    public void unregistered(IServiceRegistrant sregObj);
}
