/*
 * Immutable record of a run of missed notifications: the first and last missed sequence numbers,
 * plus the topic class, filter and producer ID they belong to. Only code in this package can
 * construct one, and readers use the getters.
 */
package com.dratetro.workgroup.notification;

import net.jini.core.lookup.ServiceID;

public final class MissedNotificationInformation
{
    MissedNotificationInformation(long firstMissedSeqNo,
								  long lastMissedSeqNo,
								  Class topic,
								  NotificationFilter filter,
								  ServiceID producerID)
	{
		super();

		// Checked only when assertions are enabled; producerID is not checked and may be null.
		assert (topic != null && filter != null) : "MissedNotificationInformation constructor: invalid (null) topic or filter.";
		assert (NotificationUtil.isTopic(topic)) : "MissedNotificationInformation constructor: non-topic specified.";

		m_firstMissedSeqNo = firstMissedSeqNo;
		m_lastMissedSeqNo = lastMissedSeqNo;
		m_topic = topic;
		m_filter = filter;
        m_producerID = producerID;
	}

	public long getFirstMissedSeqNo()
	{
		return m_firstMissedSeqNo;
	}

	public long getLastMissedSeqNo()
	{
		return m_lastMissedSeqNo;
	}

	public Class getTopic()
	{
		return m_topic;
	}

	public NotificationFilter getFilter()
	{
		return m_filter;
	}

    public ServiceID getProducerID()
    {
        return m_producerID;
    }

	private long m_firstMissedSeqNo;
	private long m_lastMissedSeqNo;
	private Class m_topic;
	private NotificationFilter m_filter;
    private ServiceID m_producerID;
}
