package com.dratetro.workgroup.messaging.alert;

import com.dratetro.workgroup.notification.AbstractNotification;

import java.io.Serializable;
import java.util.Date;

/**
 * A SystemAlertMessage notification to hold the delivery of system alert messages to interested listeners.
 */
public class SystemAlertMessageNotification extends AbstractNotification {
    private static final long serialVersionUID = 1L;

    public SystemAlertMessageNotification() {
        super();
        // Every instance starts with an empty payload of this type, so the cast in
        // getNotificationPayload holds unless setPayload puts in another type.
        m_payload = new SystemAlertMessageNotificationPayload();
    }

    public SystemAlertMessageNotificationPayload getNotificationPayload() {
        // Throws ClassCastException if setPayload was given a payload of a different type.
        return (SystemAlertMessageNotificationPayload) m_payload;
    }
    
    /**
     * Public fields with serialVersionUID 1L; any field change affects compatibility with payloads
     * already serialized.
     */
    public static class SystemAlertMessageNotificationPayload implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * The time that the message was sent.
         */
        public Date time;

        /**
         * The ID of the workstation that sent the message
         */
        public String sender;

        /**
         * The ID of the workstation that the message is to be sent to
         */
        public String receiver;

        /**
         * The category that defines the targets for this message set by the caller
         */
        public String category;

        /**
         * The message text set by the caller; should ideally be human readable
         */
        public String message;
    }
}
