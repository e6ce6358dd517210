package com.dratetro.workgroup.redundancy.election.event;

/**
 * This interface should be implemented by listeners of PEP nations
 * @deprecated The PEP (Protocol For Election President) is deprecated.
 */
@Deprecated
public interface IPEPNationListener
{
    /**
     * Called when a citizen is born (registered).
     * @param evt The event.
     */
    void citizenBorn(PEPNationEvent evt);
    
    /**
     * Called when a citizen dies (unregistered).
     * @param evt The event.
     */
    void citizenDied(PEPNationEvent evt);
    
    /**
     * Called when an election is started.
     * @param evt The event.
     */
    void electionStarted(PEPNationEvent evt);
    
    /**
     * Called when a president is elected (who could be 'none').
     * In case of missing president, getPEPServiceEntry() returns null.
     * @param evt The event.
     */
    void presidentElected(PEPNationEvent evt);
}
