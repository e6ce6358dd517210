package com.dratetro.workgroup.remoting;

import java.rmi.Remote;

/**
 * Marker interface to implemented by all redundant services.
 * 
 */
public interface IRedundantService extends Remote {
}
