package com.dratetro.workgroup.notification;

import com.sun.jini.landlord.LandlordLease;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import net.jini.core.lease.UnknownLeaseException;
import net.jini.id.Uuid;

/**
 * A topic table represents the state of a notification producer
 * on a per-topic basis.  It contains:
 *   o topic -- The Class object for this topic
 *   o hashFilters -- a Map { filter, FilterInfo } of filter information
 *   o hashLeaseInfos -- a Map { Uuid, LeasingProducerTopic.LeaseInfo } of
 *     LeaseInfo objects for each valid lease on this topic, indexed by
 *     Uuid
 *
 * This class could be changed to keep instance counts, instead of sequence
 *   numbers, leases instead of times, etc.
 *
 */
class LeasingProducerTopicTable {
	// Constants:
	private static final long DEFAULT_LEASE_SCRUB_DELAY = 1000; // millisec
	/**
	 * The scrubber first runs one second after construction, then once per second for the life of
	 * the timer.
	 */
	private static final long DEFAULT_LEASE_SCRUB_PERIOD = 1000; // millisec

	/**
	 * Synchronization object.
	 */
	private final Object m_synch;

	/**
	 * The transport type for which this object is used; determines what
	 * notifications we support.
	 */
	private NotificationTransportType m_transportType;

	/**
	 * Filter information table.  This information is stored on a per
	 * topic basis, so it makes sense to keep it directly with the topic.
	 */
	private static class FilterInfo {
		private long m_seqNo = 0;
		private int m_numLeases = 0;
		FilterInfo() { }
		long getSeqNo() { return m_seqNo; }
		void setSeqNo(long val) { m_seqNo = val; }
		int getNumLeases() { return m_numLeases; }
		void setNumLeases(int numLeases) { m_numLeases = numLeases; }
		void incrementNumLeases() { m_numLeases++; }
		/**
		 * A filter's lease count never goes negative; an unbalanced removal throws instead.
		 */
		void decrementNumLeases() {
			if (0 < m_numLeases) {
				m_numLeases--;
			} else {
				throw new IllegalStateException("Number of leases decreased "
					+ "past zero.");
			}
		}
	}

	/**
	 * Hash of filter information for each filter on this topic.
	 */
	private static class TopicInfo {
		private Class m_topic;
		private HashMap/*<Uuid, LeaseInfo>*/ m_hashLeaseInfos;
		/**
		 * Filter entries are created only by addLease and never removed, so a sequence number
		 * survives its count dropping to zero.
		 */
		private HashMap/*<NotificationFilter, FilterInfo>*/ m_hashFilters;

		TopicInfo(Class topic) {
			m_topic = topic;
			m_hashLeaseInfos = new HashMap();
			m_hashFilters = new HashMap();
		}

		Class getTopic() {
			return m_topic;
		}

		FilterInfo getFilterInfo(NotificationFilter filter) {
			return (FilterInfo) m_hashFilters.get(filter);
		}

		Collection/*of LeaseInfo*/ getLeases() {
			// Returns a snapshot copy, so callers may iterate it after the lock is released.
			return Collections.unmodifiableCollection(
				new ArrayList/*of LeaseInfo*/(m_hashLeaseInfos.values()));
		}

		void addLease(LeaseInfo leaseInfo) {
			m_hashLeaseInfos.put(leaseInfo.getLeaseUuid(), leaseInfo);

			IProducerLeaseData producerLeaseData =
				leaseInfo.getProducerLeaseData();
			// A null lease data counts as NO_FILTER, the same rule LeaseInfo.getFilter uses on
			// removal, so counts stay paired.
			NotificationFilter filter =
				producerLeaseData == null ? NotificationFilter.NO_FILTER :
				producerLeaseData.getNotificationFilter();

			FilterInfo curFilterInfo =
				(FilterInfo) m_hashFilters.get(filter);
			if (curFilterInfo == null){
				curFilterInfo = new FilterInfo();
				m_hashFilters.put(filter, curFilterInfo);
			}
			curFilterInfo.incrementNumLeases();
		}

		void removeLease(LeaseInfo leaseInfo) {
			decrementFilterLeaseCount(leaseInfo);
			m_hashLeaseInfos.remove(leaseInfo.getLeaseUuid());
		}

		/**
		 * Helper method decrements the number of leases on the filter of
		 * the given lease, if that filter is known.
		 *
		 * @param leaseInfo the lease whose filter loses a lease
		 */
		private void decrementFilterLeaseCount(LeaseInfo leaseInfo) {
			NotificationFilter filter = leaseInfo.getFilter();
			FilterInfo curFilterInfo =
				(FilterInfo) m_hashFilters.get(filter);
			// Removing a lease whose filter is unknown leaves the counts unchanged.
			if (null != curFilterInfo) {
				curFilterInfo.decrementNumLeases();
			}
		}
	}

	/**
	 * The whole topic hash.  This is a Map { Class topic, TopicInfo ti }.
	 */
	private final HashMap/*<Class, TopicInfo>*/ m_hashTopics;

	/**
	 * Whole table, keyed by Uuid, of lease infos.  This is then paired with
	 * theliease UUID in the lease object it represents.
	 */
	private final HashMap/*<Uuid, LeaseInfo>*/ m_hashUuidToLeaseInfo;

	/**
	 * Lease information.  Keeps around expiration date to make lease scrubbing
	 * easy, reverse-pointer to topic (with the topic table we work in), and
	 * lease uuid for same reason.
	 */
	static class LeaseInfo {
		private long m_expiration;

		private final Uuid m_leaseUuid;
		private final Class m_topic;
		private final IProducerLeaseData m_producerLeaseData;

		LeaseInfo(LandlordLease lease, Class topic,
				IProducerLeaseData producerLeaseData) {
			m_expiration = lease.getExpiration();
			m_leaseUuid = lease.getReferentUuid();
			m_topic = topic;
			m_producerLeaseData = producerLeaseData;
		}

		long getExpiration() { return m_expiration; }
		void setExpiration(long expiration) { m_expiration = expiration; }
		Uuid getLeaseUuid() { return m_leaseUuid; }
		Class getTopic() { return m_topic; }
		IProducerLeaseData getProducerLeaseData() {
			return m_producerLeaseData;
		}
		NotificationFilter getFilter() {
			return null == m_producerLeaseData ? NotificationFilter.NO_FILTER :
				m_producerLeaseData.getNotificationFilter();
		}
	}

	/**
	 * Timer on which we will operate the lease cancellation task.
	 */
	private final Timer m_timer;
	/**
	 * Lease scrubber task that will cancel old leases.
	 */
	private class LeaseScrubberTask extends TimerTask {
		public void run() {
			LeasingProducerTopicTable.this.scrubLeases();
		}
	}

	/**
	 * Logging object.
	 */
	private final Logger m_logger = Logger.getLogger(getClass().getName());

	/**
	 * Constructor.
	 */
	LeasingProducerTopicTable(Class[] topics,
		NotificationTransportType transportType) {
		m_synch = new Object();
		m_transportType = transportType;
		m_hashTopics = new HashMap(topics.length);
		m_hashUuidToLeaseInfo = new HashMap();
		// Daemon so the scrubber thread does not keep the JVM alive; dispose() stops it.
		m_timer = new Timer(true); // daemon timer thread
		m_timer.schedule(new LeaseScrubberTask(),
			DEFAULT_LEASE_SCRUB_DELAY, DEFAULT_LEASE_SCRUB_PERIOD);

		// Construct topic table:
		for (int i=0; i<topics.length; i++) {
			TopicInfo topicInfo = new TopicInfo(topics[i]);

			m_hashTopics.put(topicInfo.getTopic(), topicInfo);
		}
	}

	public void dispose() {
		m_timer.cancel();
	}

	boolean isSupported(Class topic) {
		// Unsynchronized read of a map that addLease may change under the lock.
		return null != m_hashTopics.get(topic);
	}

	long getSequenceNumber(Class topic, NotificationFilter filter) throws NotificationException {
		return futzSequenceNumber(topic, filter, 0);
	}

	/**
	 * Returns the sequence number and increments it for the next one...
	 *
	 * @param topic the Class of the topic of interest
	 * @param filter the filter to use for the seq no lookup
	 * @return sequence number for this topic
	 */
	long getSequenceNumberPostIncrement(Class topic,
			NotificationFilter filter) throws NotificationException {
		// Rejects filters without taking the lock, before any sequence number is read.
		if (!m_transportType.canFilter() &&
			!NotificationFilter.NO_FILTER.equals(filter)) {
			throw new IllegalArgumentException("Notification Producer: this"
			+ " version can only support NO_FILTER");
		}

		// Read and increment run under one hold of the lock, so each caller gets a distinct number.
		long sequenceNumber;
		synchronized(m_synch) {
			sequenceNumber =
				getSequenceNumber(topic, filter);
			incrementSequenceNumber(topic, filter);
		}

		return sequenceNumber;
	}

	/**
	 * Create a new lease given parameters for a topic.
	 *
	 * @param topic the topic for the lease
	 * @param producerLeaseData the lease data holding the filter for the lease
	 * @param lease the lease
	 */
	void addLease(Class topic, IProducerLeaseData producerLeaseData,
		LandlordLease lease)
	throws NotificationException {
		NotificationFilter filter = producerLeaseData == null ?
			NotificationFilter.NO_FILTER :
			producerLeaseData.getNotificationFilter();

		assert lease != null: "addLease cannot add null lease";
		Uuid leaseUuid = lease.getReferentUuid();

		if (!m_transportType.canFilter() && !NotificationFilter.NO_FILTER.equals(filter)) {
			throw new NotificationException("addLease: filters other than"
				+ " NO_FILTER are not supported by this producer");
		}

		synchronized(m_synch) {
			LeaseInfo leaseInfo = new LeaseInfo(lease, topic,
				producerLeaseData);
			TopicInfo topicInfo = (TopicInfo) m_hashTopics.get(topic);

			// TopicInfo will be null for dynamically created Topics from
			// Consumer registration
			if (null == topicInfo) {
				topicInfo = new TopicInfo(topic);
				m_hashTopics.put(topicInfo.getTopic(), topicInfo);
			}

			topicInfo.addLease(leaseInfo);
			// The lease is recorded in both maps under the same lock, so the two views always
			// agree.
			m_hashUuidToLeaseInfo.put(leaseUuid, leaseInfo);
			logLease("added lease", leaseUuid);
		}
	}

	/**
	 * Cancels this lease.
	 *
	 * @param uuid The uuid of the lease
	 */
	void removeLease(Uuid uuid) throws UnknownLeaseException {
		assert uuid != null: "removeLease cannot remove lease with null uuid!";

		synchronized(m_synch) {
			LeaseInfo leaseInfo = (LeaseInfo) m_hashUuidToLeaseInfo.get(uuid);
			if (null != leaseInfo) {
				logLease("canceling lease", uuid);
				Class topic = leaseInfo.getTopic();
				TopicInfo topicInfo = (TopicInfo) m_hashTopics.get(topic);
				if (null != topicInfo) {
					topicInfo.removeLease(leaseInfo);
				}
				// Removal updates both the topic's tables and the global map together.
				m_hashUuidToLeaseInfo.remove(uuid);
			} else {
				// Nonfatal: the lease may already have been removed.
				m_logger.fine("!!!removeLease: attempt to remove nonexistent "
					+"uuid (assumed already removed):" + uuid);
			}
		}
	}

	long renewLease(Uuid uuid, long requestedDuration) {
		synchronized(m_synch) {
			LeaseInfo leaseInfo =
				(LeaseInfo) m_hashUuidToLeaseInfo.get(uuid);
			if (leaseInfo != null) {
				// Expiration is reset from now, not extended from the old value; the full
				// requested duration is always granted.
				leaseInfo.setExpiration(
					System.currentTimeMillis() + requestedDuration);
			} else {
				// See comment above in removeLease()!!
				m_logger.fine
					("!!!renewLease: attempt to renew nonexistent UUID "
					+ "(assumed already removed:" + uuid);
			}
			// Presume that the thing is properly renewed.
		}

		return requestedDuration;
	}

	/**
	 * Does their exist at least one NotificationClient with a lease on the
	 * topic and filter?
	 *
	 * @param topic the Topic to check for
	 * @param filter the Filter to check for
	 * @return true if there is a lesseee, false otherwise
	 */
	boolean lesseeExists(Class topic, NotificationFilter filter)
	throws NotificationException {
		boolean retBoolean = false; // assume no lessee

		if (!m_transportType.canFilter() && !NotificationFilter.NO_FILTER.equals(filter)) {
			throw new NotificationException("lesseeExists: filters other than"
				+ " NO_FILTER are not supported by this producer");
		}

		synchronized(m_synch) {
			TopicInfo topicInfo = (TopicInfo) m_hashTopics.get(topic);

			if (topicInfo != null) {
				FilterInfo curFilterInfo =
					topicInfo.getFilterInfo(filter);
				if (null != curFilterInfo) {
					// A filter known to the topic but with zero leases counts as having no lessee.
					retBoolean = 0 < curFilterInfo.getNumLeases();
				}
			}
		}

		return retBoolean;
	}

	/**
	 * Get a collection of all valides leases for the provided topic.
	 *
	 * @param topic the type of the notification to find leases for
	 * @return a collection of LeaseInfo objects.
	 */
	Collection getLeases(Class topic) {
		Collection rv;
		synchronized(m_synch) {
			TopicInfo topicInfo = (TopicInfo) m_hashTopics.get(topic);
			if (topicInfo == null) {
				rv = Collections.unmodifiableCollection
					(new ArrayList/*of LeaseInfo*/());
			} else {
				rv = topicInfo.getLeases();
			}
		}
		return rv;
	}

	/**
	 * This method called every so often to cancel leases that are expired.
	 */
	void scrubLeases() {
		synchronized(m_synch) {
			Iterator/*over mapKv*/ it = m_hashUuidToLeaseInfo.entrySet().iterator();
			// One time snapshot for the pass; a lease expiring during the scan waits for the next
			// run.
			long currentTime = System.currentTimeMillis();

			while (it.hasNext()) {
				Map.Entry/*Uuid,LeaseInfo*/ entry = (Map.Entry) it.next();
				Uuid uuid = (Uuid) entry.getKey();
				LeaseInfo leaseInfo = (LeaseInfo) entry.getValue();

				if (leaseInfo.getExpiration() < currentTime) {
					logLease("ScrubLeases: scrubbing", uuid);

					TopicInfo topicInfo = (TopicInfo)
						m_hashTopics.get(leaseInfo.getTopic());
					// Assumes every lease's topic is in m_hashTopics, which addLease ensures.
					topicInfo.removeLease(leaseInfo);
					// Removing through the iterator keeps the scan valid while entries are
					// dropped.
					it.remove();
				}
			}
		}
	}

	void logLease(String tag, Uuid leaseUuid) {
		LeaseInfo leaseInfo = (LeaseInfo) m_hashUuidToLeaseInfo.get(leaseUuid);
		if (leaseInfo != null) {
			m_logger.fine("!!!" + tag + "  UID: "
				+ leaseUuid
				+ " for topic: " + leaseInfo.m_topic
				+ ", filter:" + leaseInfo.getFilter()
				+ " with expiration:" + leaseInfo.m_expiration
				+ " and duration:" + (leaseInfo.m_expiration -
					System.currentTimeMillis()));
		} else {
			m_logger.fine("!!!logLease: cannot find lease "
				+ "information for uuid:" + leaseUuid);
		}
	}

	/**
	 * Increments the sequence number.
	 *
	 * @param topic the Class of the topic of interest
	 * @param filter the filter to use for the seq no incrementation
	 * @return the new sequence number for this topic
	 * @throws NotificationException thrown if filters are not supported and filter is not NO_FILTER
	 */
	long incrementSequenceNumber(Class topic, NotificationFilter filter)
	throws NotificationException {
		return futzSequenceNumber(topic, filter, 1);
	}

	/**
	 * Futzes with a sequence number.
	 *
	 * @param futzValue 0 --> get, 1 --> increment
	 */
	private long futzSequenceNumber(Class topic, NotificationFilter filter,
			long futzValue) throws NotificationException {
		assert(futzValue == 0 || futzValue == 1) : "illegal futz value";

		if (!m_transportType.canFilter()
				&& !NotificationFilter.NO_FILTER.equals(filter)) {
			throw new NotificationException("filters other than NO_FILTER"
					+ " are not supported by this producer");
		}

		// -1 is returned when the topic or filter is unknown, which callers treat as "no sequence
		// number".
		long retVal = -1;

		synchronized(m_synch) {
			TopicInfo topicInfo = (TopicInfo) m_hashTopics.get(topic);

			if (null != topicInfo) {
				FilterInfo curFilterInfo = topicInfo.getFilterInfo(filter);
				if (curFilterInfo != null) {
					retVal = curFilterInfo.getSeqNo();

					// Only 1 increments; 0 reads. E.g. stored 4 with futzValue 1 stores and
					// returns the next number from NotificationUtil.incrementSeqNo.
					if (futzValue != 0) {
						retVal = NotificationUtil.incrementSeqNo(retVal);
						curFilterInfo.setSeqNo(retVal);
					}
				}
			}
		}

		return retVal;
	}
}
