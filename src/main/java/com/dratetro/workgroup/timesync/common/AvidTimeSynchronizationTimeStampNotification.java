package com.dratetro.workgroup.timesync.common;

import com.dratetro.workgroup.notification.AbstractNotification;

import java.io.Serializable;
import java.util.Date;

/**
 * Notification channel for sending out the workgroup system time.  The Notification will be packaged as a 
 * payload of {@link AvidTimeSynchronizationServiceNotificationPayload}
 *
 */
public class AvidTimeSynchronizationTimeStampNotification extends AbstractNotification {

	public AvidTimeSynchronizationTimeStampNotification()
	{
		super();
		// Created eagerly so the cast in getNotificationPayload succeeds and callers can set
		// m_timeStamp straight away.
		m_payload = new AvidTimeSynchronizationServiceNotificationPayload();
	}
	
	public AvidTimeSynchronizationServiceNotificationPayload getNotificationPayload()
	{
		return (AvidTimeSynchronizationServiceNotificationPayload)m_payload;
	}
	
	public static class AvidTimeSynchronizationServiceNotificationPayload implements
			Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Left null until the sender fills it; receivers should expect that.
		 */
		public Date m_timeStamp;

	}
}
