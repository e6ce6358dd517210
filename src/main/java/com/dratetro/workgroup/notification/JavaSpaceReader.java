package com.dratetro.workgroup.notification;

import com.dratetro.workgroup.remoting.JiniConfigurationProvider;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.logging.Logger;

import net.jini.config.Configuration;
import net.jini.config.ConfigurationException;
import net.jini.core.entry.UnusableEntryException;
import net.jini.core.lease.Lease;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.transaction.TransactionException;
import net.jini.lease.LeaseListener;
import net.jini.lease.LeaseRenewalEvent;
import net.jini.space.JavaSpace;

/**
 * Consumer thread that forever reads notifications from a JavaSpace.
 */
class JavaSpaceReader extends Thread implements LeaseListener {
	/**
	 * The JavaSpace from which we do reads.
	 */
	private JavaSpace m_javaSpace;
	/**
	 * The topic we are reading.
	 */
	private Class m_topic;
	/**
	 * The ServiceItem for the producer for this reader.
	 */
	private ServiceItem m_producer;
	/**
	 * The RemoteJavaSpaceNotificationProducer to use for rendevous.
	 */
	private IRemoteJavaSpaceNotificationProducer m_jsProducer;
	/**
	 * The NotificationFilter for this reader.
	 */
	private NotificationFilter m_filter;
	/**
	 * How long the read() [or journalled read blocking] call should block.
	 */
	private long m_readTimeout;
	/**
	 * Logging object.
	 */
	private final Logger m_logger = Logger.getLogger(this.getClass().getName());
	/**
	 * The consumer to whom we deliver the notifications we receive.
	 */
	private final IPackageNotificationConsumer m_consumer;
	/**
	 * Flag indicating if we are hot, i.e. whether we have built the
	 * subscription and are currently doing (or about to do) reads.
	 */
	private boolean m_isHot;
	/**
	 * The lease for the record in the producer that we own.
	 */
	private Lease m_lease;

	/**
	 * Should we keep looping?  Does nothing when true but setting to false ends
	 * the reader loop.
	 */
	private boolean m_keepLooping;
	/**
	 * Flag to indicate whether we use the space's blocking read (rather than
	 * a nonblocking read followed by a manual wait).
	 */
	private boolean m_doTrueReadBlocking;

	/**
	 * Construct a new Reader to get notifications for the given topic and
	 * filters from the JavaSpace space.
	 * 
	 * @param consumer -
	 *            the consumer that will receive the notifications
	 * @param javaSpace -
	 *            the JavaSpace from which to read notifications
	 * @param topic -
	 *            the topic to read
	 * @param producer -
	 *            the producer who will write notifications for the given topic
	 * @param filter -
	 *            the filter in effect for the given topic
	 * @param readTimeout -
	 *            the timeout to pass to the read() and blocking read calls
	 */
	JavaSpaceReader(IPackageNotificationConsumer consumer, JavaSpace javaSpace, Class topic,
		ServiceItem producer, NotificationFilter filter, long readTimeout) {
		// Asserts only fire when assertions are enabled; otherwise a null argument surfaces later,
		// as a NullPointerException on this line's dereferences or inside run().
		assert(consumer != null && javaSpace != null && topic != null && producer != null && filter != null) :
			"JavaSpaceReader constructor cannot take null references";
		assert readTimeout > 0: "JavaSpaceReader bad readTimeout";

		// Save work parameters:
		m_consumer = consumer;
		m_javaSpace = javaSpace;
		m_topic = topic;
		m_producer = producer;
		// The producer's service proxy must implement IRemoteJavaSpaceNotificationProducer, or
		// this cast throws ClassCastException before the thread is started.
		m_jsProducer = (IRemoteJavaSpaceNotificationProducer)producer.service;
		m_filter = filter;
		m_readTimeout = readTimeout;
		m_isHot = false;

		// Daemon so a reader stuck in a blocking read never keeps the JVM alive on shutdown.
		this.setDaemon(true);
		// Get the flag saying whether we should use the space's blocking
		// read; otherwise do a nonblocking read and wait here in the code.
		// Defaults to true; falls back to false if the configuration
		// cannot be read.
		try {
			Configuration config =
				JiniConfigurationProvider.getConfiguration();
			// A missing entry yields TRUE; only a ConfigurationException switches to the
			// sleep-based polling read.
			m_doTrueReadBlocking =
				(Boolean)config.getEntry("com.dratetro.workgroup.notification.JavaSpaceNotificationConsumer", "doTrueReadBlocking",
						boolean.class, Boolean.TRUE);

		} catch (ConfigurationException e) {
			m_doTrueReadBlocking = false;
		}
		
		m_logger.info("JavaSpaceReader about to start with doTrueReadBlocking:"+m_doTrueReadBlocking+
				" and readTimeout:"+m_readTimeout);
		
		// The thread starts from the constructor, so every field it reads must already be assigned
		// above this call.
		start();
	}

	/**
	 * Get the topic for which this reader is receiving notifications.
	 * 
	 * @return the Class of the topic
	 */
	Class getTopic() {
		return m_topic;
	}

	/**
	 * Get the producer on behalf of whom this reader is reading.
	 * 
	 * @return The ServiceItem of the producer
	 */
	ServiceItem getProducer() {
		return m_producer;
	}

	/**
	 * Get the filter that was constructed by this reader.
	 * 
	 * @return the Notification Filter
	 */
	NotificationFilter getFilter() {
		return m_filter;
	}

	/**
	 * Is this reader hot ?
	 * 
	 * @return is hot?
	 */
	boolean isHot() {
		return m_isHot;
	}

	/**
	 * Runnable run method contains the meat of the reader functionality.
	 */
	public void run() {
		// Matches the public no-argument constructor; topic classes without one make the reader
		// exit without subscribing.
		final Class[] emptyArgList = { };

		AbstractNotification template = null;

		setName("JavaSpaceReader " + "[" + m_producer.serviceID + "] ["
				+ m_topic + "] " + "[" + m_filter + "]");

		// Construct the instance of our topic class to use as the template
		// for the JavaSpace; that's how we query new instances of us.
		Constructor constructor;
		try {
			constructor = m_topic.getConstructor(emptyArgList);
		} catch (NoSuchMethodException e) {
			m_logger.warning("JavaSpaceReader.run unable to construct template:"
					+ e);
			return;
		}

		try {
			template = (AbstractNotification)constructor.newInstance();
		} catch (InstantiationException e) {
			m_logger.warning("JavaSpaceReader.run: Instantiation exception.  "
					+ "Topic class is abstract??" + e);
		} catch (IllegalAccessException e) {
			m_logger.warning("JavaSpaceReader.run: IllegalAccessException:" + e);
		} catch (InvocationTargetException e) {
			m_logger.warning("JavaSpaceReader.run: InvocationTargetException:"
					+ e);
		}

		// Any reflection failure above leaves the template null, and the thread ends without ever
		// going hot or taking a lease.
		if (template == null) {
			return;
		}

		// Now, ask the producer for the sequence number to start with and
		// to subscribe with.

		long producerSeqNo = -1;     // invalid initial value
		try {
			SubscriptionLeaseKit leaseKit =
				m_jsProducer.getLeasedSubscription(m_topic, m_filter);
			producerSeqNo = leaseKit.m_seqNo;
			m_lease = leaseKit.m_lease;
			// Cast is okay: consumers of Java space support producer leasing.
			((IPackageConsumerLeasing)m_consumer).addSubscriptionLease(
					m_lease, this);
		} catch (RemoteException e) {
			m_logger.warning
				("JavaSpaceReader.run: unable to contact producer:"
				 + m_producer.serviceID + "; remoteException: " + e);
		} catch (NotificationException e) {
			m_logger.warning
				("JavaSpaceReader.run: notificationException on producer: "
				 + m_producer.serviceID + ":  " + e);
		} catch (Exception e) {
			// Must catch arbitrary exceptions since we're a bottom-level reader
			// thread in the main application.
			m_logger.warning("JavaSpaceReader.run: generic Exception (probably"
				+ " producer shutting down) on producer: "
				+ m_producer.serviceID + ":  " + e);
		}

		// Returning here skips the finally block below, so no lease is cancelled; none was
		// registered with the consumer.
		if (producerSeqNo == -1) {
			return;
		}

		// The template now matches only the entry with this sequence number from this producer.
		NotificationUtil.setTemplateFields(template, producerSeqNo,
			m_producer.serviceID);

		// A null field in a JavaSpace template is a wildcard, so the payload does not restrict the
		// match.
		template.setPayload(null);

		// Now begin the actual getting loop.  Don't do this until we're
		// "completely" hot, i.e. we've gotten our subscription lease (from
		// the code above).

		try {
			// Set inside the try so the finally always clears it and cancels the lease, whatever
			// way doReads exits.
			m_isHot = true;
			doReads(template);
		} finally {
			m_isHot = false;
			// Cancel our lease:
			// Cast is okay: consumers of Java space support producer leasing.
			((IPackageConsumerLeasing)m_consumer).cancelSubscriptionLease
				(m_lease);
			m_logger.info("JavaSpaceReader " + getName() + " is finished");
		}
	}

	/**
	 * Do reads (blocking reads with subscription filters etc. on the Java
	 * Space).
	 * 
	 * @param template -
	 *            the template object of our topic type, initialized as
	 *            appropriate for the Java Space read
	 */
	private void doReads(AbstractNotification template) {
		// Loop rule: after a delivery the template advances by one; after an empty read the
		// producer's current number decides whether to wait, skip ahead or stop.
		AbstractNotification readResult = null;
		long templateSeqNo;
		long newProducerSeqNo;
		// Set when the producer was one ahead of us; if the next read is empty too, that number is
		// treated as missed.
		boolean wasGapSeen = false;

		// Loop waiting for incoming notifications.
		m_keepLooping = true;
		// The loop also ends when notify() interrupts the thread after a lease renewal failure.
		while (!this.isInterrupted() && m_keepLooping) {
			// We catch arbitrary exceptions thrown here because we're a
			// bottom-level thread.  If we don't do this, some types of
			// serialization errors, for example, would sometimes render
			// this guy unusable.
			readResult = null;
			try {
				readResult = doRead(template);
			} catch (UnusableEntryException e) {
				m_logger.warning("JavaSpaceReader.doRead: unusable entry " +
					"(serialization problem?): " + e);
				m_logger.warning("partial entry:" + e.partialEntry);
				for (int i=0; i<e.unusableFields.length; i++) {
					m_logger.warning("problem with field: " +
						e.unusableFields[i] + " is: " + e.nestedExceptions[i]);
				}
				// A bad entry ends the reader rather than retrying forever on the same sequence
				// number.
				return;
			} catch (TransactionException e) {
				m_logger.warning(
					"JavaSpaceReader.doRead: transaction exception? " + e);
				return;
			} catch (InterruptedException e) {
				m_logger.info(
					"JavaSpaceReader.doRead: normal interrupt:" + e);
				// Interrupt is the normal way to stop a reader, for example from the lease failure
				// callback.
				m_keepLooping = false;
				return;
			} catch (RemoteException e) {
				// If the producer of this JavaSpace has failed over into
				// another instance of itself, we may have the stub for the
				// old space.  Get the producer again.
				m_logger.warning(
					"JavaSpaceReader.doRead: lost contact with JavaSpace (will try to recover): " + e);
				JavaSpace oldJavaSpace = m_javaSpace;
				ServiceItem serviceItem;
				try {
					serviceItem = m_jsProducer.getBaseJavaSpaceItem();
				} catch (Exception ee) {
					serviceItem = null; // force recovery business below
				}

				if (serviceItem == null) {
					// Producer seems to be gone.  Nothing to do but exit
					// this reader thread.
					m_logger.warning(
						"JavaSpaceReader.doRead: lost contact with producer; exiting reader thread");
					return; // OK, we're gone.
				}

				// Otherwise, we found the JavaSpace again.  Update to
				// the new reference, and try again.
				m_javaSpace = (JavaSpace)serviceItem.service;
				// Reference comparison only; after the stub is swapped the loop retries the same
				// template.
				if (m_javaSpace != oldJavaSpace) {
					// Strange; log it:
					m_logger.info("JavaSpaceReader.doRead: " +
						"established contact with new JavaSpace:" +
						serviceItem.serviceID);
				}
			} catch (Exception e) {
				m_logger.warning(
					"JavaSpaceReader.doRead: nonstandard exception: " + e);
				return;
			}

			// A null result after a RemoteException also falls through to the producer check
			// below.
			if (readResult != null) {
				// We got result!
				wasGapSeen = false;

				// Send the notification on to the consumer.
				m_consumer.deliverNotification(readResult);

				// Only increment seqno if we have read a result.  Otherwise,
				// get the seqno from the producer and try again.
				// Increment our seq no of interest and look for another.
				NotificationUtil.incSeqNo(template);
				continue; // Try to read again.
			}

			// Otherwise, the read returned null.  That means either a timeout
			// in getting the read lock or a timeout in the remote call.

			// We might have gotten out-of-sequence
			// so let's ask the producer for the next number.
			// If we 'missed' notifications we need to tell the consumer
			// to rebase its seq number.
			templateSeqNo = template.getSeqNo();
			// -1 is the "unknown" marker; any failure to reach the producer breaks out and ends
			// the thread.
			newProducerSeqNo = -1;
			try {
				newProducerSeqNo = m_jsProducer.getSequenceNumber(m_topic,
						m_filter);
			} catch (RemoteException e) {
				m_logger.warning(
					"JavaSpaceReader.doReads: unable to contact producer (it"
					+ " may have shut down): "
					+ m_producer.serviceID + "; remoteException: " + e);
			} catch (NotificationException e) {
				m_logger.warning(
					"JavaSpaceReader.doReads: NotificationException on"
					+ " producer:" + m_producer.serviceID
					+ ": " + e);
			} catch (Exception e) {
				// We must catch arbitrary exceptions here because we're a
				// bottom-level thread in the main application.
				m_logger.warning("JavaSpaceReader.run: generic Exception"
					+ " (probably producer shutting down) on producer: "
					+ m_producer.serviceID + ":  " + e);
			}

			if (newProducerSeqNo == -1) {
				// We can't get the producerSeqNo, we have to leave this;
				// should handle a shutting down producer

				break; // out of the reading loop
			}

			int comparison = NotificationUtil.compareSeqNo(newProducerSeqNo,
				templateSeqNo);
			// Second empty read in a row with the producer ahead: report from templateSeqNo
			// through newProducerSeqNo - 1 as missed, then jump. E.g. template 5, producer 8
			// reports 5..7 and resumes at 8.
			if (wasGapSeen) {
				wasGapSeen = false;
				m_logger.warning(
					"JavaSpaceReader: for producer:" + m_producer.serviceID
					+ " and topic: " + m_topic + ", missed notifications "
					+ "between " + templateSeqNo + " and "
					+ (newProducerSeqNo - 1) + " inclusive.");
				m_consumer.deliverUpdate(m_topic, m_filter,
					m_producer.serviceID,
					SubscriptionUpdateType.MISSED_NOTIFICATION,
					new MissedNotificationInformation(templateSeqNo,
						newProducerSeqNo - 1, m_topic, m_filter,
						m_producer.serviceID));
				// Advancing to the producer's number skips entries we will never see, so no
				// duplicates are delivered after the gap report.
				template.setSeqNo(newProducerSeqNo);
			} else if (comparison == 1) {
				// Producer is up to date with consumer
				// and no exceptional cases are outstanding...
				// There must be exactly one notification besides the most
				// recently consumed one.  But Java Space read timeout seems
				// to make more work for naught.  So just do it again.
				wasGapSeen = true;
			} else if (comparison == 0) {
				// producer == template seq no isn't really out of sequence.
			} else {
				m_logger.warning(
					"JavaSpaceReader: for producer:" + m_producer.serviceID
					+ " have sequence numbers out of sequence. "
					+ "NewProducerSeqNo:" + newProducerSeqNo
					+ ", templateSeqNo:" + templateSeqNo);
				// Producer behind the template means the sequences disagree; the reader stops
				// rather than guess.
				break;
			}
		}
	}

	private AbstractNotification doRead(AbstractNotification template)
	throws RemoteException, UnusableEntryException, TransactionException,
		InterruptedException {
		// Get the blocking read call, or a nonblocking one with a manual
		// blocking wait.
		if (m_doTrueReadBlocking ) {
			// The space blocks for up to m_readTimeout ms and returns null if nothing matched.
			return (AbstractNotification)
				m_javaSpace.read(template, null, m_readTimeout);
		} else {
			AbstractNotification abstractNotification =
				(AbstractNotification) m_javaSpace.read(template, null, 0);

			if (abstractNotification == null) {
				m_logger.info(
					"JavaSpaceReader forced to wait by unsuccessful read for "
					+ "seqno " + template.getSeqNo()
					+ " for topic: " + template.getClass()
				);
				// Static Thread.sleep; an interrupt during the wait raises InterruptedException
				// and stops the loop.
				this.sleep(m_readTimeout);
			}
			return abstractNotification;
		}
	}

	/**
	 * LeaseRenewalManager (LRM) Callback
	 */
	public void notify(LeaseRenewalEvent event) {
		// Runs on the lease renewal manager's thread, not on this reader's thread.
		m_logger.warning(
			// Kind of a long log message!
			// Print all the good stuff
			"JavaSpaceReader: for producer:" + m_producer.serviceID +
			", LeaseRenewalManager failed to renew lease for " +
			"topic: " + m_topic + ", filter: " + m_filter +
			", exception:" + event.getException());

		// The consumer hears of the failure before the reader is stopped by the interrupt below.
		m_consumer.deliverUpdate(m_topic, m_filter, m_producer.serviceID,
			SubscriptionUpdateType.LEASE_RENEWAL_FAILED, event);

		// kill ourselves
		interrupt();
	}
}
