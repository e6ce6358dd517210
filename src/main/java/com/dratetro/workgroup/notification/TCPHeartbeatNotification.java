/*
 * Heartbeat notification whose payload carries the sender's heartbeat frequency and optional extra
 * data. The receipt time and the artificial flag are transient, so they are never sent and must be
 * set on the receiving side. makeArtificialHeartbeat builds a local heartbeat that is already
 * stamped and flagged. getHeartbeatPayload returns the stored payload as its concrete type.
 */
package com.dratetro.workgroup.notification;

import java.io.Serializable;
import java.util.Date;

final class TCPHeartbeatNotification extends AbstractNotification 
{        
	private static final long serialVersionUID = 0x100L;
            
    public TCPHeartbeatNotification(TCPHeartbeatNotificationPayload payload)
    {
        m_payload = payload;
    }

    /**
     * Stamps the current time as the receipt time because no message was received, and marks the
     * heartbeat artificial so callers can tell it apart from a real one.
     */
    static TCPHeartbeatNotification makeArtificialHeartbeat(long frequency)
    {
        TCPHeartbeatNotificationPayload payload = new TCPHeartbeatNotificationPayload(frequency);
        payload.setWhenReceived(System.currentTimeMillis());
        payload.setArtificial(true);
        return new TCPHeartbeatNotification(payload);
    }

    public String toString()
    {
        return "[producer:"+getServiceID()+", payload:"+m_payload.toString()+"]";
    }

    public TCPHeartbeatNotificationPayload getHeartbeatPayload()
    {
        // The constructor stores a TCPHeartbeatNotificationPayload, which is the type this cast
        // expects.
        return (TCPHeartbeatNotificationPayload)m_payload;
    }

    public static class TCPHeartbeatNotificationPayload implements Serializable 
    {        
		private static final long serialVersionUID = 0x100L;

		public TCPHeartbeatNotificationPayload(long frequency) 
        {
            m_frequency = frequency;
        }

        public String toString()
        {
            // m_whenReceived stays 0 until it is set, so a fresh or deserialized payload prints
            // the epoch here.
            return "freq:"+m_frequency+", received:"+new Date(m_whenReceived).toString()+", artificial:"+m_isArtificial;
        }

        public void setFrequency(long frequency)
        {
            m_frequency = frequency;
        }

        public long getFrequency()
        {
            return m_frequency;
        }

        /**
         * This field is transient, so after deserialization it reads 0 until the receiver sets it.
         */
        public void setWhenReceived(long whenReceived)
        {
            m_whenReceived = whenReceived;
        }

        public long getWhenReceived()
        {
            return m_whenReceived;
        }

        public void setArtificial(boolean isArtificial)
        {
            m_isArtificial = isArtificial;
        }

        public boolean isArtificial()
        {
            return m_isArtificial;
        }

        /**
         * Extra data is limited to Serializable so that the whole payload can still be serialized.
         */
        public void setAdditional(Serializable additional)
        {
            m_additional = additional;
        }

        public Serializable getAdditional()
        {
            return m_additional;
        }

         /**
         * Used to add any additional information to the heartbeat
         */
        private Serializable m_additional;

        /**
         * heartbeat frequency
         */
        private long m_frequency;

        /**
         * used to keep track of when was the last time this
         * heartbeat was seen
         */
        private transient long m_whenReceived;

        /**
         * When true, this heartbeat info is an artificial one,
         * created locally instead of received
         */
        private transient boolean m_isArtificial;
    }
}
