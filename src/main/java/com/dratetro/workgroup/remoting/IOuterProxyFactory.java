package com.dratetro.workgroup.remoting;

import java.rmi.Remote;

/** This interface lets a service implementation supply the factory for
 *  creating an outer proxy.
 */
public interface IOuterProxyFactory {
    /**
     * Wraps the exported inner proxy in the object handed to clients, using the service
     * configuration.
     */
    public Object createOuterProxy(Remote innerProxy, ServiceConfiguration serviceConfig);
}
