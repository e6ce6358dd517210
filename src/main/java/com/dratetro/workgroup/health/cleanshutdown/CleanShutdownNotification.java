/*
 * Carries a Payload holding a ServiceID and a reason string, both fixed once constructed; the
 * one-argument Payload constructor uses "No Reason". The constructor stores the payload in the
 * m_payload field inherited from AbstractNotification, and getNotificationPayload casts it back to
 * Payload.
 */
package com.dratetro.workgroup.health.cleanshutdown;

import com.dratetro.workgroup.notification.AbstractNotification;

import java.io.Serializable;

import net.jini.core.lookup.ServiceID;

public class CleanShutdownNotification extends AbstractNotification {

    private static final long serialVersionUID = -2831795608670144734L;


    /**
      * The Payload to send along with this event
      */
    public static class Payload implements Serializable {
        private static final long serialVersionUID = -1570134561998335979L;
        private final ServiceID m_id;
        private final String m_reason;

        public Payload(ServiceID id) {
            m_id = id;
            m_reason = "No Reason";
        }
        
        public Payload(ServiceID id, String reason) {
            m_id = id;
            m_reason = reason;
        }

        public ServiceID getId() {
            return m_id;
        }
        
        public String getReason() {
            return m_reason;
        }
    }


	/* public API */


    public CleanShutdownNotification(Payload payload) {
        // Checked only when the JVM runs with assertions enabled; otherwise a null payload is
        // stored as is.
        assert( payload != null);
        m_payload = payload;
    }


    public Payload getNotificationPayload() {
        return (Payload)m_payload;
    }
}
