package com.dratetro.workgroup.remoting.command.lease;

import com.sun.jini.landlord.LandlordLease;

import java.io.Serializable;

/**
 * Associates a Landlord lease with an internal representation.
 */
public class SimpleLease implements Serializable
{
    SimpleLease(LandlordLease lease, String leaseInfo)
    {
        m_innerLease = lease;
        // A null description is replaced with a placeholder, so getInfo never returns null for log
        // messages.
        m_leaseInfo = leaseInfo == null ? "<unspecified>" : leaseInfo;
    }
    
    LandlordLease getLease() { return m_innerLease; }
    
    String getInfo() { return m_leaseInfo; }
    
    /**
     * Simple lease equality check. 
     * @see java.lang.Object#equals(java.lang.Object)
     * @param obj identifier to compare against this object.
     * @return true if object equal, false otherwise.
     */
    public boolean equals(Object obj)
    {
        if(this == obj) {
            return true;
        }
        
        if(!(obj instanceof SimpleLease)) {
            return false;
        }
        
        // Equality and hashing delegate to the inner LandlordLease, so two wrappers of the same
        // lease with different descriptions are equal and collapse into one entry in hash sets.
        return this.m_innerLease.equals(((SimpleLease)obj).m_innerLease);
        
    }

    /**
     * Hash code for lease identifier.
     * @see java.lang.Object#hashCode()
     * @return integer lease hash code.
     */
    public int hashCode()
    {
        return m_innerLease.hashCode();
    }


    private static final long serialVersionUID = 100L;
    private LandlordLease m_innerLease;
    private String m_leaseInfo;
}
