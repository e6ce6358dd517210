/*
 * Notification filter that wraps a Long, built from either a boxed or a primitive value.
 */
package com.dratetro.workgroup.notification;

import java.io.Serializable;

public class LongNotificationFilter extends NotificationFilter implements Serializable
{
    private static final long serialVersionUID = 256L;

	public LongNotificationFilter(Long filterLong)
	{
		super(filterLong);
	}

	public LongNotificationFilter(long filterLong)
	{
		super(new Long(filterLong));
	}

	@Override
    public boolean equals(Object obj)
	{
		boolean ret = false;

		// Other filter classes never match, even with an equal wrapped value; the base class then
		// compares the values.
		if (obj instanceof LongNotificationFilter)
		{
			ret = super.equals(obj);
		}

		return ret;
	}
}
