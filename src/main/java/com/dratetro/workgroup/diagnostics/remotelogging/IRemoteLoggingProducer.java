package com.dratetro.workgroup.diagnostics.remotelogging;

import java.net.InetSocketAddress;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * An interface used to add and remove listeners of a service's logging.
 */
public interface IRemoteLoggingProducer extends Remote {
    /**
     * Adds a client listener.
     *
     * @param listenerAddr the address of the client listener
     * @throws RemoteException if there is a remote communication failure
     */
    void addListener(InetSocketAddress listenerAddr) throws RemoteException;

    /**
     * Removes a client listener.
     *
     * @param listenerAddr the address of the client listener
     * @throws RemoteException if there is a remote communication failure
     */
    void removeListener(InetSocketAddress listenerAddr) throws RemoteException;
}
