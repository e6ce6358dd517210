package com.dratetro.workgroup.remoting.command.client;

import java.util.EventObject;

/**
 * Subscription event that is thrown to client listener when something happens
 * on the service.
 */
public abstract class ServiceEvent extends EventObject
{
    /**
     * The source must not be null; EventObject throws IllegalArgumentException for null.
     */
    public ServiceEvent(Object source)
    {
        super(source);
    }
}
