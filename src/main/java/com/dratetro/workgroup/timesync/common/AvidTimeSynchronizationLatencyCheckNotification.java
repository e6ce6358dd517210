package com.dratetro.workgroup.timesync.common;

import com.dratetro.workgroup.notification.AbstractNotification;

import java.io.Serializable;

/**
 * Notification channel for sending information about the latency check back to
 * the requestor.  The Notification will be packaged as a payload of {@link AvidTimeSynchronizationServiceNotificationPayload}
 *
 */
public class AvidTimeSynchronizationLatencyCheckNotification extends
		AbstractNotification {

	private static final long serialVersionUID = 1L;

	public AvidTimeSynchronizationLatencyCheckNotification()
	{
		super();
		// The payload is created here so getNotificationPayload never returns null for a freshly
		// built notification; the cast there relies on m_payload holding this type.
		m_payload = new AvidTimeSynchronizationServiceNotificationPayload();
	}
	
	public AvidTimeSynchronizationServiceNotificationPayload getNotificationPayload()
	{
		return (AvidTimeSynchronizationServiceNotificationPayload) m_payload;
	}
	
	public static class AvidTimeSynchronizationServiceNotificationPayload implements
			Serializable {

		private static final long serialVersionUID = 1L;
		/**
		 * Echoed back to the requestor unexamined, so it must stay Serializable to cross the
		 * notification channel.
		 */
		public Serializable m_requestID;

	}
}
