package com.dratetro.workgroup.framework.systemconfig.common;

import com.dratetro.workgroup.configuration.IConfigurationObject;
import com.dratetro.workgroup.notification.AbstractNotification;

import java.io.Serializable;

/**
 * Notification sent when the system configuration has been updated.  The Notification will be
 * packaged as a payload of {@link SystemConfigurationUpdatedNotificationPayload}
 */
public class SystemConfigurationUpdatedNotification extends AbstractNotification
{
	private static final long serialVersionUID = 1L;

	public SystemConfigurationUpdatedNotification()
	{
		super();
		// Set here so the cast in getNotificationPayload holds unless m_payload is replaced by
		// another type.
		m_payload = new SystemConfigurationUpdatedNotificationPayload();
	}

	public SystemConfigurationUpdatedNotificationPayload getNotificationPayload()
	{
		return (SystemConfigurationUpdatedNotificationPayload)m_payload;
	}

	public static class SystemConfigurationUpdatedNotificationPayload implements Serializable
	{
		private static final long serialVersionUID = 1L;

		/**
		 * The updated configuration, set by the sender.
		 */
		public IConfigurationObject m_updatedConfiguration;

		/**
		 * Null until the sender sets the field; it is serialized with the payload, so it must be
		 * serializable.
		 */
		public IConfigurationObject getUpdatedConfigurationPayload()
		{
			return m_updatedConfiguration;
		}
	}
}
