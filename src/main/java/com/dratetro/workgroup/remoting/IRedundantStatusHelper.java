package com.dratetro.workgroup.remoting;

import java.util.Map;

import net.jini.core.lookup.ServiceID;

/**
 * Local view of redundancy and election status for one instance.
 */
public interface IRedundantStatusHelper {
    /**
     * @return If this instance is the primary
     */
    public boolean isPrimary();
    
    /**
     * @return If there is a election problem, such as multiple primaries.
     */
    public boolean haveElectionProblem();

    /**
     * @return If there is a election in progress
     */
    public boolean isElectionInProgress();

    /**
     * @return Number of nodes in the redundancy set.
     */
    public int getPopulation();

    /**
     * @return the redundancy weight
     */
    public int getWeight();
    
    /**
     * @return time of last election, or null.
     */
    public Long getTimeOfLastElection();

    /**
     * Returns a map of the redundancy set peers, keyed by service ID,
     * to version strings.
     */
    public Map<ServiceID, String> getRedundancySetVersions();

    /**
     * @return the ServiceID of the primary, or null if there is none.
     */
    public ServiceID getPrimaryServiceID();

    /**
     * @param weight the redundancy weight
     */
    public void setWeight(int weight);

    /**
     * @return the current election time.
     */
    public long getElectionTime();
}
