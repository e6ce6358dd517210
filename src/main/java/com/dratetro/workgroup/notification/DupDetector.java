package com.dratetro.workgroup.notification;

import java.util.HashSet;
import java.util.LinkedList;

/**
 * The DupDetector does de-duplication of AbstractNotification objects.
 * A Set is used to provide the de-duping function, but the capacity of the
 * set may be initialized, so that the memory consumption can be capped.
 *
 */
public class DupDetector
{
    /**
	 * Queue to keep track of notifications.
	 */
    private LinkedList m_queue;
    /**
	 * Maximum capacity to use.
	 */
    private int m_limit;
    /**
	 * The current capacity used.
	 */
    private int m_currentCount;
    /**
	 * Hash set for quick lookup of keys.
	 */
    private HashSet m_lookup;
    /**
	 * Private synchronizing object.
	 */
    private final Object m_synch = new Object();

    /**
	 * Content of an AbstractNotification that is used for key matching.
	 */
    private static class KeyObject extends AbstractNotification
    {
        /**
		 * The class.
		 */
        public Class m_objectClass;

        /**
         * Only the identifying fields are copied and the payload is dropped, so a remembered key
         * keeps no reference to the notification body.
         */
        KeyObject( final AbstractNotification an )
        {
            m_serviceID = an.m_serviceID;
            m_seqNo = an.m_seqNo;
            m_filter = an.m_filter;
            m_matchTopic = an.m_matchTopic;
            // The concrete class is part of the key, so two notifications of different types with
            // equal ids and sequence numbers are not treated as duplicates.
            m_objectClass = an.getClass();
            m_payload = null;
        }

        /**
         * Two keys are equal only when service ID, sequence number, filter, topic and concrete
         * class all match, with null matching only null.
         */
        public boolean equals( final Object other )
        {
            if ( !(other instanceof KeyObject ) )
            {
                return false;
            }

            if ( other == this )
            {
                return true;
            }

            boolean ret = true;
            final KeyObject ko = (KeyObject)other;
            ret &= ( m_serviceID == null ? ko.m_serviceID == null : m_serviceID.equals( ko.m_serviceID ) );
            ret &= ( m_seqNo == null ? ko.m_seqNo == null : m_seqNo.equals( ko.m_seqNo ) );
            ret &= ( m_filter == null ? ko.m_filter == null : m_filter.equals( ko.m_filter ) );
            ret &= ( m_matchTopic == null ? ko.m_matchTopic == null : m_matchTopic.equals( ko.m_matchTopic ) );
            ret &= m_objectClass.equals( ko.m_objectClass );
            return ret;
        }

        /**
         * The hash uses the same fields as equals, so equal keys always land in the same bucket of
         * the lookup set.
         */
        public int hashCode()
        {
            int result = 17;

            result = 37 * result + ( m_serviceID == null ? 0 : m_serviceID.hashCode() );
            result = 37 * result + ( m_seqNo == null ? 0 : m_seqNo.hashCode() );
            result = 37 * result + ( m_filter == null ? 0 : m_filter.hashCode() );
            result = 37 * result + ( m_matchTopic == null ? 0 : m_matchTopic.hashCode() );
            result = 37 * result + m_objectClass.hashCode();
            return result;

        }
    }

    /**
	 * Construct a new DupDetector.
	 * 
	 * @param limit
	 *            The maximum capacity of the implementation's memory of
	 *            previous notifications.
	 */
    DupDetector( final int limit )
    {
        // The limit bounds both the queue and the set; with a limit of 3, the fourth distinct
        // notification evicts the first one seen.
        m_limit = limit;
        m_currentCount = 0;
        m_queue = new LinkedList();
        m_lookup = new HashSet( limit );
    }

    /**
	 * Check whether this notification is a duplicate of a previous notification.
	 * 
	 * @param notification
	 *            The notification to check.
	 * 
	 * @return <code>true</code> if the notification has already been delivered
	 *         within the implementation's memory; <code>false</code>
	 *         otherwise.
	 */
    boolean isDup( final AbstractNotification notification )
    {
        // A notification is treated as a duplicate unless the lookup below finds no matching key.
        boolean ret = true;
        // The check and the insert happen under one lock, so two threads offering the same
        // notification cannot both be told it is new.
        synchronized ( m_synch )
        {
            final KeyObject keyObject = new KeyObject( notification );
            if ( !m_lookup.contains( keyObject ) )
            {
                ret = false;

                // The queue keeps insertion order, so the oldest key is evicted first; the set
                // alone could not tell which entry is oldest.
                if ( m_currentCount == m_limit )
                {
                    final KeyObject firstObject = (KeyObject)m_queue.removeFirst();
                    m_lookup.remove( firstObject );
                    m_currentCount--;
                }

                // The queue and the set are updated together, so the count always equals the size
                // of both.
                m_queue.addLast( keyObject );
                m_lookup.add( keyObject );
                m_currentCount++;
            }
        }

        return ret;
    }
}
