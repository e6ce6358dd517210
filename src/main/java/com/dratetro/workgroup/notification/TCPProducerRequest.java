/*
 * Carries a consumer's registration to the producer as a serializable value: the consumer's
 * connect address, a connect ID that may start null, and arrays of topic classes and filters that
 * toString pairs by index.
 */
package com.dratetro.workgroup.notification;

import java.io.Serializable;
import java.net.InetSocketAddress;

/**
 * This class is used to carry notification registration requests from a TCPNotificationConsumer
 * to the TCPNotificationProducer.
 */
@SuppressWarnings({"serial","rawtypes"})
class TCPProducerRequest implements Serializable
{
	private static final long serialVersionUID = 256L;
	// The platform line separator is used, so toString output differs between operating systems.
	private static final String NL = System.getProperty("line.separator");

	private final InetSocketAddress m_consumerConnectAddress;
	private String m_connectID;
	private final Class[] m_topics;
	private final NotificationFilter[] m_filters;

	TCPProducerRequest(InetSocketAddress consumerConnectAddress, String connectID, Class[] topics, NotificationFilter[] filters)
	{
		m_consumerConnectAddress = consumerConnectAddress;
		m_connectID = connectID;
		m_topics = topics;
		m_filters = filters;
	}

	InetSocketAddress getConnectAddress()	{	return m_consumerConnectAddress;	}

	String getConnectID()									{ return m_connectID;	}
	// The assert lets the ID be set only while it is null; with assertions disabled, a later call
	// overwrites it.
	void   setConnectID(String connectID)	{	assert	m_connectID == null; m_connectID = connectID;	}

	Class[] getTopics()												{ return m_topics;		}
	NotificationFilter[] getFilters()					{ return m_filters;		}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("TCPProducerRequest: connectid:" + (m_connectID == null ? "none" : m_connectID) + NL);
		// Null, empty or unequal-length arrays return the marker alone; for example, two topics
		// with one filter.
		if (m_topics == null || m_filters == null || m_topics.length == 0 || m_filters.length == 0 || (m_filters.length != m_topics.length))
		{
			return("BADLY_FORMED TCPPRODUCERREQUEST");
		}
		String className;
		// Lengths are equal here, so topic i and filter i form one output line.
		for (int i=0; i < m_filters.length; i++)
		{
			className = m_topics[i].getSimpleName();

			sb.append("  ").append("topic:").append(className).append(", filter:").append(m_filters[i].toString()).append(NL);
		}
		return sb.toString();
	}
}
