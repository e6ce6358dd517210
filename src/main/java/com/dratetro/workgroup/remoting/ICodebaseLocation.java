package com.dratetro.workgroup.remoting;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote interface for asking a service where its codebase is located.
 */
public interface ICodebaseLocation extends Remote {
    /**
     * Get a string that indicates where the codebase is located.
     */
    String getCodebaseUri() throws RemoteException;
}
