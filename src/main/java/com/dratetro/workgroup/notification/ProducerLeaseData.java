/*
 * Lease data that carries one notification filter; the constructor rejects null with a
 * NullPointerException named "filter", and the getter returns the filter.
 */
package com.dratetro.workgroup.notification;

class ProducerLeaseData implements IProducerLeaseData
{
	NotificationFilter m_filter;
	
	ProducerLeaseData(NotificationFilter filter)
	{
		if (null == filter)
		{
			throw new NullPointerException("filter");
		}
		m_filter = filter;
	}
	
	/**	
	 * @see com.dratetro.workgroup.notification.IProducerLeaseData#getNotificationFilter()
	 */
	public NotificationFilter getNotificationFilter()
	{		
		return m_filter;
	}

}
