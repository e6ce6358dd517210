/*
 * Serializable filter wrapping one non-null value, with equality and hashing taken from that
 * value. The NO_FILTER sentinel is built through the private constructor with null info, and
 * accepts treats it as matching any filter.
 */
package com.dratetro.workgroup.notification;

import java.io.Serializable;

public class NotificationFilter implements Serializable
{
    private static final long serialVersionUID = 256L;

	private final Serializable m_filterInfo;
	
	public NotificationFilter(Serializable filterInfo)
	{
		if (filterInfo == null)
		{
			throw new IllegalArgumentException(
						"NotificationFilter: filterInfo must not be null");
		}
		m_filterInfo = filterInfo;
	}

	private NotificationFilter()
	{
		m_filterInfo = null;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		boolean ret = false;
		
		if (obj instanceof NotificationFilter)
		{
			NotificationFilter compareMe = (NotificationFilter)obj;
			
			if (m_filterInfo == null)
			{
				// A null-info filter equals only another null-info filter, which is how
				// equals(NO_FILTER) recognises the sentinel.
				ret = (compareMe.m_filterInfo == null ? true : false );
			}
			else
			{
				ret = m_filterInfo.equals(compareMe.m_filterInfo);
			}
		}

		return ret;
	}

	boolean accepts(NotificationFilter triggeringFilter)
	{
		// NO_FILTER accepts everything; any other filter accepts only an equal filter
		return equals(NO_FILTER) || equals(triggeringFilter);
	}

	@Override
	public int hashCode()
	{
		// Returns zero for NO_FILTER, which keeps hashCode consistent with equals.
		return m_filterInfo == null ? 0 : m_filterInfo.hashCode();
	}

	@Override
    public String toString()
	{
		if (equals(NO_FILTER))
		{
			return "NO_FILTER";
		}
		else
		{
			// Reached only with non-null info, because null info is caught by the NO_FILTER check.
			return "NotificationFilter: " + m_filterInfo.toString();
		}
	}

	public static final NotificationFilter NO_FILTER = new NotificationFilter();;
}
