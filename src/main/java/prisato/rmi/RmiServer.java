package prisato.rmi;

import flux.EngineException;

import java.rmi.Remote;
import java.rmi.RemoteException;

/** Minimal interface to support the implementations. */
public interface RmiServer extends Remote {
    /** Disposes the implementation and it's contents. */
    public void dispose() throws EngineException, RemoteException;
    /** Returns the port to use when connecting to the rmi registry. */
    public int getRegistryPort() throws RemoteException;
}
