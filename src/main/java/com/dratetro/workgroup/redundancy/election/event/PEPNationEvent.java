package com.dratetro.workgroup.redundancy.election.event;

import com.dratetro.workgroup.redundancy.election.PEPServiceEntry;

import java.util.EventObject;

import net.jini.core.lookup.ServiceID;

/**
 * Class representing an event in a PEP (Protocol For Election President) nation.
 * @deprecated The PEP (Protocol For Election President) is deprecated.
 */
@Deprecated
public class PEPNationEvent extends EventObject
{
    
    /**
     * Citizen born type.
     */
    public static final int CITIZEN_BORN        = 1;
    
    /**
     * Citizen died type.
     */
    public static final int CITIZEN_DIED        = 2;
    
    /**
     * Election started type.
     */
    public static final int ELECTION_STARTED    = 3;
    
    /**
     * President elected type.
     */
    public static final int PRESIDENT_ELECTED   = 4;
    
    //
    // Instance Data
    //
    final int               m_type;
    /**
     * Null whenever the event has no service behind it; the constructor stores whatever is passed
     * without checking.
     */
    final ServiceID         m_sid;
    /**
     * Null for a PRESIDENT_ELECTED event when no president was chosen, as the listener contract
     * states.
     */
    final PEPServiceEntry   m_entry;
    
    /**
     * Constructs a new PEPNationEvent instance.
     * @param source The source.
     * @param type The type.
     * @param sid The optional ServiceID.
     * @param entry The optional PEPServiceEntry.
     */
    public PEPNationEvent(Object source, int type, ServiceID sid, PEPServiceEntry entry)
    {
        super(source);
        m_type = type;
        m_sid = sid;
        m_entry = entry;
    }
    
    /**
     * Gets the type of event.
     * @return The type of event.
     */
    public int getType()
    {
        // One of the CITIZEN_BORN..PRESIDENT_ELECTED constants; the constructor accepts any int,
        // so other values are possible.
        return m_type;
    }
    
    /**
     * Gets the ServiceID of the service that caused the event.
     * @return The ServiceID or null.
     */
    public ServiceID getServiceID()
    {
        return m_sid;
    }
    
    /**
     * Gets the PEPServiceEntry structure of the service that caused the event.
     * @return The PEPServiceEntry structure or null.
     */
    public PEPServiceEntry getPEPServiceEntry()
    {
        return m_entry;
    }
}
