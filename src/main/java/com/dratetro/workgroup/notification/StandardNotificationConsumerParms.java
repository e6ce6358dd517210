package com.dratetro.workgroup.notification;

import net.jini.core.entry.Entry;

public class StandardNotificationConsumerParms implements NotificationConsumerFactory.IParms {

	private Entry[] m_matchEntries;
	private boolean m_shareProducerMonitor;

	public StandardNotificationConsumerParms() {
		// Defaults: no match entries and a private, not shared, producer monitor.
		m_matchEntries = NotificationUtil.getEmptyEntryArray();
		m_shareProducerMonitor = false;
	}
	
	/**
	 * The match entries that will be used by the notification consumer to
	 * match the producers that it will consume.
	 * @param entries are the match entries:
	 * 		must not be Topic Entry or transport entry.
	 */
	public void setMatchEntries(Entry[] entries) {
		// Null is replaced by an empty array so consumers can always iterate the entries.
		m_matchEntries = entries == null ? NotificationUtil.getEmptyEntryArray() : entries;
	}
	
	/**
	 * Returns the array itself, so callers changing it change this object's state.
	 */
	public Entry[] getMatchEntries() { return m_matchEntries; }
	
	/**
	 * Set whether or not to use a shared producer monitor.
	 * @param isSharedProducerMonitor whether the producer monitor is shared.
	 */
	public void setUseSharedProducerMonitor(boolean isSharedProducerMonitor) { 
		m_shareProducerMonitor = isSharedProducerMonitor;
	}
	public boolean isUseSharedProducerMonitor() { return m_shareProducerMonitor; }
	
	/**
	 * Return the state as see by the consumer
	 */
	@Override
	public String toString() {
		String ret = new String("ENTRIES:");
		for (Entry entry: m_matchEntries) {
			// Null elements are skipped rather than printed.
			if (entry != null) ret += "(" + entry.toString() + ")";
		}
		ret += "Share PM:" + m_shareProducerMonitor;
		return ret;
	}
}
