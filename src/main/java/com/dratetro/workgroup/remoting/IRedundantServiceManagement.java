package com.dratetro.workgroup.remoting;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

/**
 * Remote management of a service's place in a redundancy set and its elections.
 */
public interface IRedundantServiceManagement extends Remote {
    /** This gets the weight used in the election process.
     */
    public int getRedundancyWeight() throws RemoteException;

    /** This sets the weight to use in the election process.
     */
    public void setRedundancyWeight(int weight) throws RemoteException;

    /**
     * Return the name of the logical redundancy set this service is in.
     */ 
    public String getRedundancySetName() throws RemoteException;
    
    /** Sets the redundancy set name.
     *  
     * @param setNameParam the set name.
     */
    public void setRedundancySetName(String setNameParam) throws RemoteException;   
    
    /** Start an election. */
    public void startElection() throws RemoteException;
    
    /** Return a map describing the members of the redundancy set.
     */
    public Map getRedundancySetMembers() throws RemoteException;
}
