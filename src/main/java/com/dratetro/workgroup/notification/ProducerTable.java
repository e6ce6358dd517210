package com.dratetro.workgroup.notification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jini.core.entry.Entry;
import net.jini.core.lookup.ServiceID;
import net.jini.core.lookup.ServiceItem;

/**
 * Class ProducerTable manages notification producers and their queued jobs.
 * 
 */
class ProducerTable {
	/**
	 * Per-producer record: service item, transport data, match entries, pending flag and its own
	 * job queue.
	 */
	private static class PTItem {
		ServiceItem m_serviceItem;

		Object m_transportInfo;

		Entry[] m_matchEntries;

		boolean m_pending;

		ArrayList<TCPNotificationConsumer.RemoteJob> m_jobList;

		/**
		 * Tells callers whether a worker already drains m_jobList, so a second one is not started.
		 */
		boolean m_threadAssignedToList;

		PTItem() {
			m_pending = false;

			m_jobList = new ArrayList<TCPNotificationConsumer.RemoteJob>();
			m_threadAssignedToList = false;
		}
	}

	/**
	 * Lazily walks the table and yields only ServiceItems supporting the topic; it reads the live
	 * map, so changing the table while iterating can throw ConcurrentModificationException.
	 */
	private class PTProducerOfTopicIterator implements Iterator {
		private Class<?> m_topic;

		private Iterator<PTItem> m_hashElements;

		private ServiceItem m_nextItem;

		/**
		 * @param topic
		 */
		private PTProducerOfTopicIterator(Class<?> topic) {
			m_topic = topic;
			m_hashElements = m_table.values().iterator();
			advanceToNextItemForTopic();
		}

		/**
		 * Utility method for establishing iterator's state
		 */
		private void advanceToNextItemForTopic() {
			// Clearing first means hasNext is false once the map is exhausted with no further
			// match.
			m_nextItem = null;
			while (m_hashElements.hasNext()) {
				PTItem currentPTItem = m_hashElements.next();
				ServiceItem currentServiceItem = currentPTItem.m_serviceItem;
				if (NotificationUtil.isSupportedByServiceItem(
						currentServiceItem, m_topic)) {
					m_nextItem = currentServiceItem;
					break;
				}
			}
		}

		/* (non-Javadoc)
		 * @see java.util.Iterator#remove()
		 */
		public void remove() {
			// Only an assertion; with assertions disabled remove silently does nothing.
			assert false : "remove not supported by PTProducerOfTopicIterator";
		}

		/* (non-Javadoc)
		 * @see java.util.Iterator#hasNext()
		 */
		public boolean hasNext() {
			return m_nextItem != null;
		}

		/* (non-Javadoc)
		 * @see java.util.Iterator#next()
		 */
		public Object next() {
			if (m_nextItem != null) {
				ServiceItem currentItem = m_nextItem;
				advanceToNextItemForTopic();
				return currentItem;
			} else {
				throw new NoSuchElementException();
			}
		}

	}

	/**
	 * Add a notification producer described by serviceItem and associated with transportInfo to the table.
	 * 
	 * Precondition: assert serviceItem != null; assert transportInfo != null;
	 * 
	 * @param serviceItem
	 * @param transportInfo
	 */
	void add(ServiceItem serviceItem, Object transportInfo) {
		assert serviceItem != null : "null serviceItem";
		assert transportInfo != null : "null transportInfo";

		PTItem myItem = new PTItem();
		myItem.m_serviceItem = serviceItem;
		myItem.m_transportInfo = transportInfo;
		// A producer added again under the same serviceID replaces the old record, discarding its
		// queued jobs and flags.
		m_table.put(serviceItem.serviceID, myItem);

		Vector<Entry> matchAttrs = new Vector<Entry>();
		for (int i = 0; i < serviceItem.attributeSets.length; i++) {
			Entry thisEntry = serviceItem.attributeSets[i];
			// topic and transport entries are left out of the match entries
			if ((thisEntry instanceof TopicEntry)
					|| (thisEntry instanceof TransportEntry)) {
				continue;
			}
			matchAttrs.add(thisEntry);
		}

		// Match entries are computed after the record is already in the map, so until this line
		// they are null.
		myItem.m_matchEntries = matchAttrs.toArray(new Entry[0]);
	}

	/**
	 * Return true if there is a thread assigned to handle the list already
	 * @param si is the ServiceItem.
	 * @return true if thread working.
	 */
	boolean isThreadAssignedToList(ServiceItem si) {
		if (si == null) {
			throw new NullPointerException("Null ServiceItem");
		}
		if (m_table == null) {
			return false;
		}
		PTItem item = m_table.get(si.serviceID);
		if (item == null) {
			return false;
		}
		return item.m_threadAssignedToList;
	}

	/**
	 * Set whether there's a thread assigned to handle the list.
	 * @param si is the ServiceItem.
	 * @param isThreadWorking whether a thread is assigned.
	 * @throws NotificationException
	 */
	void setThreadAssignedToList(ServiceItem si, boolean isThreadWorking)
			throws NotificationException {
		if (si == null) {
			throw new NullPointerException("Null ServiceItem or RemoteJob.");
		}
		if (m_table == null) {
			throw new NotificationException("ProducerTable map is null.");
		}
		PTItem item = m_table.get(si.serviceID);
		if (item == null) {
			throw new NotificationException("Producer not in table");
		}
		item.m_threadAssignedToList = isThreadWorking;
	}
	/**
	 * Queue a job into the job queue.
	 * @param si is the ServiceItem.
	 * @param job is the RemoteJob to be queued.
	 */
	void queueJob(ServiceItem si, TCPNotificationConsumer.RemoteJob job) throws NotificationException {
		if (si == null || job == null) {
			throw new NullPointerException("Null ServiceItem or RemoteJob.");
		}
		if (m_table == null) {
			throw new NotificationException("ProducerTable map is null.");
		}
		PTItem item = m_table.get(si.serviceID);
		// No null check on item: an unknown producer gives a NullPointerException here rather than
		// a NotificationException.
		ArrayList<TCPNotificationConsumer.RemoteJob> jobs = item.m_jobList;
		if (jobs == null) {
			throw new NotificationException("Error retrieving job list.");
		}
		jobs.add(job);
	}

	/**
	 * Fetch a job from the job queue.
	 * @param si is the ServiceItem.
	 * @return the first RemoteJob, or null if none.
	 * @throws NotificationException
	 */
	TCPNotificationConsumer.RemoteJob getJob(ServiceItem si) throws NotificationException {
		if (si == null) {
			throw new NullPointerException("Null ServiceItem");
		}
		if (m_table == null) {
			throw new NotificationException("ProducerTable map is null.");
		}

		PTItem item = m_table.get(si.serviceID);

		// Same as queueJob: a producer not in the table throws NullPointerException.
		ArrayList<TCPNotificationConsumer.RemoteJob> jobs = item.m_jobList;
		if (jobs == null) {
			throw new NotificationException("Error retrieving job list.");
		}
		// remove and return first job or null
		return jobs.size() > 0 ? jobs.remove(0)
				: null;
	}

	/**
	 * Returns whether there are jobs still pending.
	 * @param si is the ServiceItem
	 * @return true if there are jobs.
	 */
	boolean hasMoreJobs(ServiceItem si) {
		if (si == null) {
			throw new NullPointerException("Null ServiceItem");
		}
		boolean toReturn = false;
		try {
			// Any lookup failure, including a producer not in the table, is reported as having no
			// jobs.
			toReturn = jobQueueSize(si) > 0;
		} catch (NotificationException e) {
			Logger.getLogger(ProducerTable.class.getName()).log(
					Level.FINEST, "Empty ProducerTable job queue due to error.", e);
		}

		return toReturn;
	}

	/**
	 * Returns the number of jobs in the queue.
	 * @param si is the ServiceItem.
	 * @return the number.
	 * @throws NotificationException
	 */
	int jobQueueSize(ServiceItem si) throws NotificationException {
		if (si == null) {
			throw new NullPointerException("Null ServiceItem");
		}
		if (m_table == null) {
			throw new NotificationException("ProducerTable map is null.");
		}

		PTItem item = m_table.get(si.serviceID);
		if (item == null) {
			throw new NotificationException("Item for " + si.serviceID
					+ " is null.");
		}
		ArrayList<TCPNotificationConsumer.RemoteJob> jobs = item.m_jobList;
		if (jobs == null) {
			throw new NotificationException("Error retrieving job list.");
		}

		return jobs.size();
	}

	/**
	 * Set whether this notification producer link is pending (waiting for a reply from the producer).
	 * 
	 * @param serviceItem producer to update; precondition: assert serviceItem != null;
	 * @param isPending whether producer is to be marked as pending
	 */
	void setPending(ServiceItem serviceItem, boolean isPending) {
		assert serviceItem != null : "null serviceItem";
		PTItem item = null;
		// Unknown producers are ignored silently, unlike isPending which throws.
		if (m_table != null) {
			item = m_table.get(serviceItem.serviceID);
			if (item != null) {
				item.m_pending = isPending;
			}
		}
	}

	/**
	 * Get whether the specified producer has an outstanding (reply pending) query.
	 * 
	 * @param serviceItem the service item to look for
	 * @return true if the notification producer represented by serviceItem is associated with an outstanding query.
	 */
	boolean isPending(ServiceItem serviceItem) throws NotificationException {
		PTItem item = null;
		if (m_table == null) {
			throw new NotificationException("ProducerTable map is null.");
		}
		if (serviceItem == null) {
			throw new NotificationException(
					"Service Item is null -- should not happen");
		}
		item = m_table.get(serviceItem.serviceID);
		if (item == null) {
			throw new NotificationException(
					"Service item corresponds to null ProducerTable information.");
		}
		return item.m_pending;

	}

	/**
	 * Get the service item for a specified service ID (null if none).
	 * 
	 * @param id
	 * @return the service item (null if none found)
	 */
	ServiceItem getServiceItem(ServiceID id) {
		ServiceItem retServiceItem = null;

		PTItem theItem = m_table.get(id);
		if (theItem != null) {
			retServiceItem = theItem.m_serviceItem;
		}

		return retServiceItem;
	}

	/**
	 * Get match entries for a specified service ID (null if none).
	 * 
	 * @param id
	 * @return the entries (null if none)
	 */
	Entry[] getMatchEntries(ServiceID id) {
		Entry[] retEntries = null;

		PTItem theItem = m_table.get(id);
		if (theItem != null) {
			retEntries = theItem.m_matchEntries;
		}

		return retEntries;
	}

	/**
	 * Remove a notification producer from the table.
	 * 
	 * @param serviceItem for producer to be removed
	 */
	void remove(ServiceItem serviceItem) {
		// Removing drops the record with any jobs still queued for that producer.
		m_table.remove(serviceItem.serviceID);
	}

	/**
	 * Get transport-specific information associated with notification producer.
	 * 
	 * @param serviceItem specifies the notification producer
	 * @return transport information for the specified notification producer, or null if not found
	 */
	Object getTransportInfo(ServiceItem serviceItem) {
		Object ret = null;

		PTItem myItem = m_table.get(serviceItem.serviceID);
		if (myItem != null) {
			ret = myItem.m_transportInfo;
		}

		return ret;
	}

	/**
	 * Get iterator for all producers that support a specified topic.
	 * Precondition: assert NotificationUtil.isTopic(topic)
	 * 
	 * @param topic
	 * @return iterator delivering all producers that support topic
	 */
	Iterator getIteratorForTopic(Class<?> topic) {
		assert NotificationUtil.isTopic(topic) : "not a valid topic";
		return new PTProducerOfTopicIterator(topic);
	}

	/**
	 * Get list of all notification producers in the table.
	 * 
	 * @return list of ServiceItem for all producers
	 */
	List<ServiceItem> getAllServiceItems() {
		List<ServiceItem> ret = new ArrayList<ServiceItem>();

		Iterator<PTItem> it = m_table.values().iterator();
		while (it.hasNext()) {
			PTItem item = it.next();
			ret.add(item.m_serviceItem);
		}

		return ret;
	}

	// STATE
	final HashMap<ServiceID, PTItem> m_table;

	ProducerTable() {
		m_table = new HashMap<ServiceID, PTItem>();
	}
}
