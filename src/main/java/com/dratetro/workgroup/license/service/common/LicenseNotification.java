package com.dratetro.workgroup.license.service.common;

import com.dratetro.workgroup.notification.AbstractNotification;

import java.io.Serializable;

/**
 * The payload is created in the constructor, so getNotificationPayload() never returns a fresh
 * null payload.
 */
public class LicenseNotification extends AbstractNotification {
	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new Notification
	 */
    public LicenseNotification() {
    	m_payload = new LicenseNotificationPayload();
    }
    
    /**
     * Returns the payload of this notification.
     */
    public LicenseNotificationPayload getNotificationPayload() 	{
    	// cast to LicenseNotificationPayload type and public return
    	return (LicenseNotificationPayload)this.m_payload;
    }
    
    /**
     * LicenseNotification payload object.
     *
     */
    public static class LicenseNotificationPayload implements Serializable {
    	private static final long serialVersionUID = 1L;
        
        // typed attribute that serves as payload
        public String m_myNotificationPayloadField;
        
    }
}
