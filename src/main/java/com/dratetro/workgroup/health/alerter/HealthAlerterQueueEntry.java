package com.dratetro.workgroup.health.alerter;

import com.dratetro.workgroup.health.common.IStatusItem;

/**
 * Immutable record of one queued alert. The type is one of the HealthAlerter alert constants.
 */
class HealthAlerterQueueEntry
{
	private int m_typeOfAlert;
	private HealthSourceInfo m_healthSourceInfo;
	private IStatusItem m_statusItem;

 	/**
	  * Constructor for the alert queue
	  * @param typeOfAlert The type of the alert
	  * i.e. HEALTH_CONFIRMATION, WARNING_ALERT, CRITICAL_ALERT
	  * @param healthSrcInfo The source of this alert.
	  * @param statusItem The status item, or null for a health confirmation.
	  */
	public HealthAlerterQueueEntry(int typeOfAlert,
								   HealthSourceInfo healthSrcInfo,
								   IStatusItem statusItem )
	{
		m_typeOfAlert = typeOfAlert;
		// Null only for the overall health confirmation; the alerter uses that null to tell a
		// confirmation from a normal alert.
		m_healthSourceInfo = healthSrcInfo;
		m_statusItem = statusItem;
	}

	/**
	  * Returns the type of the alert
	  */
	public int getTypeOfAlert()
	{
		return m_typeOfAlert;
	}

	/**
	  * Returns the health source information
	  */
	public HealthSourceInfo getHealthSourceInfo()
	{
		return m_healthSourceInfo;
	}

	/**
	  * Returns the IStatusItem
	  */
	public IStatusItem getStatusItem()
	{
		return m_statusItem;
	}
}
