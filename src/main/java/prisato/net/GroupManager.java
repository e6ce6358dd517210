package prisato.net;

import prisato.net.message.Alive;
import prisato.net.message.Join;
import prisato.net.message.Leave;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Class manages adding and removing members from the Flux computer
 * group.
 */
class GroupManager
{
    // Fields
    /** The computers that are in this group. */
    private TreeSet members = new TreeSet();
    /** The time in milliseconds that a computer has not sent a heartbeat */
    private final long outdated;
    /** The time in milliseconds of the last check time */
    private long lastCheck;
    
    /**
     * Method adds a member to the group.
     * @param message the JoinGroup message to process.
     */
    public synchronized void addMember(Join message)
    {
        // Join and Alive are handled the same way: both record the member with the current time.
        addUpdateMember(message);
    }
    
    /**
     * Method removes a member from the group.
     * @param message the LeaveGroup message to process.
     */
    public synchronized void removeMember(Leave message)
    {
        // Members compare by id only, so a probe with ping time 0 finds and removes the stored
        // entry whatever its real time.
        members.remove(new GroupMember(message.buildId(),0));
    }

    /**
     * Method updates the given member with a reported alive state.
     * @param message the AliveGroup message to process.
     */
    public synchronized void updateMember(Alive message)
    {
        addUpdateMember(message);
    }

    /**
     * Method returns list of valid group members.
     * @return the SortedSet containing ids of all available group members.
     */
    public synchronized SortedSet getMembers()
    {
        // Copies the ids into a new set, so callers can iterate or keep it without holding this
        // lock.
        SortedSet retval = new TreeSet();
        GroupMember gm;
        for (Iterator it = members.iterator(); it.hasNext(); )
        {
            gm = (GroupMember)it.next();
            retval.add(gm.getId()); 
        }
        return retval;
    }
    
    /**
     * Method checks to make sure all members are still alive - if not, remove.
     */
    public synchronized void stilAlive()
    {
        long now = System.currentTimeMillis();
        // A sweep runs at most once per outdated period, however often heartbeats arrive. So a
        // silent member can linger almost twice outdated. With 15000: sweep at t=0, last ping at
        // t=1, kept at t=15001 (15000 is not > 15000), removed by the sweep after t=30000.
        if ((now - lastCheck) > outdated)
        {
            GroupMember gm;
            for (Iterator it = members.iterator(); it.hasNext(); )
            {
                gm = (GroupMember)it.next();
                // Removing through the iterator is what allows entries to be dropped during the
                // loop without ConcurrentModificationException.
                if ((now - gm.getLastPingTime()) > outdated)
                    it.remove();
            }
            lastCheck = now;
        }    
    }

    /**
     * Display the members in a string.
     * @return the string representation of the group members.
     */
    public synchronized String toString()
    {
        return members.toString();
    }
    
    // Helper methods
    
    /**
     * Method for adding or updating a member
     */
    private final void addUpdateMember(FluxMessage message)
    {
        // Remove then add, because TreeSet.add keeps an existing equal element. Without the
        // remove, the old ping time would stay and a live member could be swept.
        GroupMember gm = new GroupMember(message.buildId(),
                System.currentTimeMillis());
        members.remove(gm);
        members.add(gm);
    }
    
    // Constructor
    
    /**
     * Construct group manager
     * @param outdated time in milliseconds before to discard a member from
     * the group.
     */
    GroupManager(long outdated)
    {
        this.outdated = outdated;
        // Starting the clock here makes the first sweep wait a full outdated period after
        // construction.
        lastCheck = System.currentTimeMillis();
    }
    
    // -------------------------------------------------------------------
    // Inner class
    // -------------------------------------------------------------------
    
    /**
     * An inner class for holding members.
     */
    private static class GroupMember implements Comparable
    {
        // Fields
        /** The id of this member */
        private String id;
        /** The time of the last ping message received in milliseconds */
        private long lastPingTime;
        
        /**
         * @return Returns the id.
         */
        public String getId()
        {
            return id;
        }
        
        /**
         * @return Returns the lastPingTime.
         */
        public long getLastPingTime()
        {
            return lastPingTime;
        }
        
        /**
         * Compare to another object by id.
         * @param o the other object.
         */
        public int compareTo(Object o)
        {
            if (o instanceof GroupMember)
            {
                GroupMember other = (GroupMember)o;
                // Ordering and equality use id alone, never lastPingTime, which is what lets
                // remove/add replace a member's timestamp.
                return id.compareTo(other.id);
            }
            else
                return -1;
        }
        
        /**
         * Must override this when equals defined otherwise will be placed
         * into Set more than once.
         * @return the hash code for this object.
         */
        public int hashCode()
        {
            return id.hashCode();
        }
        
        /**
         * Compare for equality.
         * @param obj the other object to checkfor equality.
         * @return result of operation.
         */
        public boolean equals(Object obj)
        {
            if (obj instanceof GroupMember)
            {
                GroupMember other = (GroupMember)obj;
                // we do not check for equality of timestamps above - just names
                if (other.id.equals(id))
                    return true;
            }
            return false;
        }

        /**
         * Return a String representation of this object
         * @return the String representation.
         */
        public String toString()
        {
            return new StringBuffer().append(id).append(" ").
                append(lastPingTime).toString();
        }
        
        // Constructor
        
        /**
         * Construct this object with the machine's id information.
         * @param id the id of the group member.
         * @param lastPingTime the last ping time in milliseconds.
         */
        public GroupMember(String id, long lastPingTime)
        {
            this.id = id;
            this.lastPingTime = lastPingTime;
        }
    }
}
