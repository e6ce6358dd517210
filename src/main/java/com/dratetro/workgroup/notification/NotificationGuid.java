/*
 * Identity key for a notification, and itself an AbstractNotification. It joins the topic class
 * name, the sequence number and the service ID with commas, and adds the notification's filter.
 * Two GUIDs are equal only when both the text and the filter are equal, so the same notification
 * seen through different filters gives different keys.
 */
package com.dratetro.workgroup.notification;

import net.jini.core.lookup.ServiceID;
import net.jini.id.Uuid;
import net.jini.id.UuidFactory;

/**
 * A Globally Unique Identifier (GUID) for a notification.
 */
public class NotificationGuid extends AbstractNotification
{
	private String m_string;
	private NotificationFilter m_filter;

	NotificationGuid(AbstractNotification notification)
	{
		super();

		m_string = notification.m_matchTopic.getName() + ","
				   + notification.m_seqNo.toString() + ","
				   + notification.m_serviceID.toString();
		m_filter = notification.m_filter;
	}

	private NotificationGuid()
	{
	}

	/**
	 * Compute the GUID of the given notification object.
	 * 
	 * @param notification
	 * @return the GUID
	 */
	public static NotificationGuid getGuidOf(AbstractNotification notification)
	{
		return new NotificationGuid(notification);
	}

	/**
	 * Create a unique, unused NotificationGuid.
	 * 
	 * @return the new NotificationGuid
	 */
	public static NotificationGuid getUniqueGuid()
	{
		Uuid uuid = UuidFactory.generate();
		ServiceID serviceid = new ServiceID(uuid.getMostSignificantBits(),
												 uuid.getLeastSignificantBits());

		NotificationGuid ret = new NotificationGuid();		
		// The topic and sequence slots hold "-", so uniqueness rests on the ServiceID built from a
		// freshly generated Uuid; NO_FILTER completes the key.
		ret.m_string = "-,-," + serviceid.toString();
		ret.m_filter = NotificationFilter.NO_FILTER;

		return ret;
	}

	@Override
	public boolean equals(Object obj)
	{
		boolean ret = false;

		if (obj instanceof NotificationGuid)
		{
			NotificationGuid compareMe = (NotificationGuid)obj;

			ret = (m_string.equals(compareMe.m_string) && m_filter.equals(compareMe.m_filter));
		}

		return ret;
	}

	@Override
	public int hashCode()
	{
		int ret = 17;

		ret = 37 * ret + m_string.hashCode();
		ret = 37 * ret + m_filter.hashCode();

		return ret;
	}
}
