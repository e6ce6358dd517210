/*
 * Fixed set of transport kinds, each a name plus a flag reported by canFilter. The private
 * constructor is called only for the six constants. equals and hashCode use the name alone, so a
 * deserialized copy equals its constant under equals though not under ==.
 */
package com.dratetro.workgroup.notification;

import java.io.Serializable;

/**
 * This class represents the supported types of notification transport.
 */
public final class NotificationTransportType implements Serializable
{
    private static final long serialVersionUID = 256L;

	private final String m_name;
	private final boolean m_allowAllFilters;

	private NotificationTransportType(String name, boolean allowAllFilters)
	{
		m_name = name;
		m_allowAllFilters = allowAllFilters;
	}

	@Override
	public String toString()
	{
		// The name is also what appears in the factories' error messages.
		return m_name;
	}
	
	/**
	 * True for TCP and Universal; false for UDP, JavaSpace, IP Multicast and JMS.
	 */
	public boolean canFilter()
	{
		return m_allowAllFilters;
	}

	@Override
	public boolean equals(Object obj)
	{
		boolean ret = false;
	
		if (obj instanceof NotificationTransportType)
		{
			NotificationTransportType compareMe = (NotificationTransportType)obj;

			if (m_name == null)
			{
				ret = (compareMe.m_name == null ? true : false );
			}
			else
			{
				ret = m_name.equals(compareMe.m_name);
			}
		}

		return ret;
	}

	@Override
	public int hashCode()
	{
		// Matches equals: equal names give equal hashes, and a null name hashes to 0.
		return m_name == null ? 0 : m_name.hashCode();
	}

	/**
	 * UDP - IP unicast
	 */
	public final static NotificationTransportType
		UDP = new NotificationTransportType("UDP", false);

	/**
	 * TCP/IP
	 */
	public final static NotificationTransportType
		TCP = new NotificationTransportType("TCP", true);

	/**
	 * JavaSpace
	 */
	public final static NotificationTransportType
		JAVASPACE = new NotificationTransportType("JavaSpace", false);

	/**
	 * IP multicast
	 */
	public final static NotificationTransportType
		IPMULTICAST = new NotificationTransportType("IP Multicast", false);

	/**
	 * Java Message Service (JMS)
	 */
	public final static NotificationTransportType
		JMS = new NotificationTransportType("JMS", false);

	/**
	 * Notification transport with no direct transport dependency
	 */
    public final static NotificationTransportType
        UNIVERSAL = new NotificationTransportType("Universal", true);

}
