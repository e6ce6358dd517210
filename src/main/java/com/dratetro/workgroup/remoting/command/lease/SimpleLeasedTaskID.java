package com.dratetro.workgroup.remoting.command.lease;

import java.io.Serializable;

import net.jini.id.Uuid;
import net.jini.id.UuidFactory;

/**
 * SimpleLeasedTaskID - uniquely identifies a {@link ISimpleLeasedTask} within a SimpleLandlord.
 */
public class SimpleLeasedTaskID implements Serializable
{
    /**
     * @return string of the ID.
     */
    public String toString()
    {
        // The class name is joined directly to the UUID with no separator.
        return this.getClass().getName() + m_id.toString();
    }
    
    /**
     * Equals method, compares the underlying UUIDs.
     * @param obj an ID to compare against this object.
     * @return True or false based on comparison of obj.
     */
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true; // identity
        }
        
        if (!(obj instanceof SimpleLeasedTaskID)) {
            return false;
        }
        
        // IDs are compared by UUID value, so a deserialized copy equals the original; this is what
        // lets task IDs work as map keys across remote calls.
        return m_id.equals(((SimpleLeasedTaskID)obj).m_id);
    }

    /**
     * Return m_id.hashCode()
     * @return m_id.hashCode()
     */
    public int hashCode()
    {
        return m_id.hashCode();
    }
    

    private static final long serialVersionUID = 100L;
    private Uuid m_id = UuidFactory.generate();
}
