package com.dratetro.workgroup.remoting.command.client;

import java.util.EventListener;

/**
 * Listener interface used for observers of client side service.
 */
public interface IRemoteServiceListener extends EventListener
{
    /**
     * Event listener method.
     *
     * @param event
     *            ServiceEvent
     */
    public void notify(ServiceEvent event);
}
