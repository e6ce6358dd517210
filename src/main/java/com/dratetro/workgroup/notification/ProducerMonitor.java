package com.dratetro.workgroup.notification;

import java.rmi.RemoteException;
import java.util.LinkedList;
import java.util.logging.Logger;

import net.jini.core.entry.Entry;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceTemplate;
import net.jini.lookup.ServiceDiscoveryEvent;
import net.jini.lookup.ServiceDiscoveryListener;
import net.jini.lookup.ServiceDiscoveryManager;

/**
 * Class ProducerMonitor uses Jini service discovery to track notification producers and passes
 * discovery events to an IProducerListener on a separate thread.
 * 
 */

class ProducerMonitor implements ServiceDiscoveryListener {

	private static final Logger s_logger = Logger.getLogger(ProducerMonitor.class
			.getPackage().getName());

	/**
	 * Interface to be implemented to get notification of ProducerMonitor events.
	 * 
	 */
	interface IProducerListener {
		/**
		 * notifies the IProducerListener of the event 
		 * @param serviceItem ServiceItem that generated the event
		 */
		void producerAdded(ServiceItem serviceItem);

		/**
		 * notifies the IProducerListener of the event 
		 * @param serviceItem ServiceItem that generated the event
		 */
		void producerRemoved(ServiceItem serviceItem);

		/**
		 * notifies the IProducerListener of the event 
		 * @param serviceItem ServiceItem that generated the event
		 */
		void producerChanged(ServiceItem serviceItem);
	}

	/**
	 * Queued record of one discovery callback, so the listener runs on the push thread instead of
	 * the discovery manager's thread.
	 */
	private class DiscoEvent {
		static final int ADDED = 0;

		static final int REMOVED = 1;

		static final int CHANGED = 2;

		int m_eventType;

		ServiceItem m_serviceItem;

		DiscoEvent(int jobType, ServiceItem item) {
			m_eventType = jobType;
			m_serviceItem = item;
		}
	};

	/**
	 * IProducerListener to notify of ProducerMonitor events.
	 */
	private final IProducerListener m_listener;

	/**
	 * ServiceDiscoverManager instance used to track notification producers.
	 */
	private final ServiceDiscoveryManager m_serviceDiscoveryManager;

	/**
	 * FIFO of pending discovery events; guarded by its own monitor, which is also the wait/notify
	 * object for the push thread.
	 */
	private final LinkedList<DiscoEvent> m_discoQueue;

	private final DiscoPushThread m_discoPushThread;

	/**
	 * Topic for which this ProducerMonitor is interested.
	 */
	private final String m_topicClassName;

	private final NotificationTransportType m_transportType;

	/**
	 * Constructs a ProducerMonitor.
	 * 
	 * @param transportType Transport of interest
	 * @param topicClass Topic of interest, or null if shared by all topics
	 * @param listener Listener to be notified of interesting ProducerMonitor events
	 * @param extraEntries Entries to be used (in addition to Transport and Topic) when creating the LookupCache used internally to manage notification producers.
	 * 
	 * @throws NotificationException
	 * @throws RemoteException
	 */
	ProducerMonitor(NotificationTransportType transportType, Class<?> topicClass, IProducerListener listener,
			Entry[] extraEntries) throws NotificationException,
			RemoteException {
		m_transportType = transportType;
		m_topicClassName = topicClass == null ? "NONE (Shared by all topics)" : topicClass.getName();

		m_listener = listener;
		m_discoQueue = new LinkedList<DiscoEvent>();
		// The thread is started before the lookup cache exists, so it is already waiting when the
		// first callback is queued.
		m_discoPushThread = new DiscoPushThread(transportType.toString() + " : " + m_topicClassName);
		m_discoPushThread.start();
		m_serviceDiscoveryManager = NotificationUtil
				.getServiceDiscoveryManager();

		/*
		 * Construct entries for LookupCache
		 */

		int mergedEntriesIX = 0;
		// One slot for the transport entry, one more for the topic entry only when a topic is
		// given, then every extra entry. With 3 extra entries and a topic: 3 + 2 = 5 slots.
		Entry[] mergedEntries = new Entry[extraEntries.length + (topicClass == null ? 1 : 2)];
		mergedEntries[mergedEntriesIX++] = new TransportEntry(transportType);
		if (topicClass != null) {
			mergedEntries[mergedEntriesIX++] = new TopicEntry(topicClass);
		}

		for (int extraEntriesIX = 0; extraEntriesIX < extraEntries.length; extraEntriesIX++) {
			mergedEntries[mergedEntriesIX++] = extraEntries[extraEntriesIX];
		}

		// Passing this as listener makes the cache call serviceAdded/Removed/Changed; the template
		// requires IRemoteNotificationProducer plus all merged entries.
		m_serviceDiscoveryManager.createLookupCache(new ServiceTemplate(null,
				new Class[] { IRemoteNotificationProducer.class },
				mergedEntries), null, this);
	}

	/**
	 * Runs on the discovery manager's thread; only enqueues and wakes the push thread so a slow
	 * listener never blocks discovery.
	 */
	public void serviceAdded(ServiceDiscoveryEvent event) {
		ServiceItem item = event.getPostEventServiceItem();

		synchronized (m_discoQueue) {
			m_discoQueue.add(new DiscoEvent(DiscoEvent.ADDED, item));
			m_discoQueue.notifyAll();
		}
	}

	public void serviceRemoved(ServiceDiscoveryEvent event) {
		// On removal there is no post-event item, so the pre-event item is the one queued.
		ServiceItem item = event.getPreEventServiceItem();

		synchronized (m_discoQueue) {
			m_discoQueue.add(new DiscoEvent(DiscoEvent.REMOVED, item));
			m_discoQueue.notifyAll();
		}
	}

	public void serviceChanged(ServiceDiscoveryEvent event) {
		ServiceItem item = event.getPostEventServiceItem();

		synchronized (m_discoQueue) {
			m_discoQueue.add(new DiscoEvent(DiscoEvent.CHANGED, item));
			m_discoQueue.notifyAll();
		}
	}

	/**
	 * Disposes this ProducerMonitor: terminates its ServiceDiscoveryManager and stops its discovery push thread.
	 * 
	 */
	void dispose() {
		// Terminate discovery first so no new events are queued; the push thread is then
		// interrupted and exits without draining what remains.
		m_serviceDiscoveryManager.terminate();
		m_discoPushThread.dispose();
	}
	
	/**
	 * Cleanup if dispose was never called; calling dispose twice repeats terminate and interrupt.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			dispose();
		} finally {
			super.finalize();
		}
	}


	private class DiscoPushThread extends Thread {
		private volatile boolean m_isRunning;
		
		DiscoPushThread(String identifier) {
			super("ProducerMonitor discovery push thread [" + identifier + "]");
			// Daemon so a monitor that was never disposed does not keep the JVM alive.
			setDaemon(true);
			m_isRunning = true;
		}

		void dispose() {
			m_isRunning = false;
			// Interrupt breaks the wait on the queue; the flag alone would only be seen after the
			// next event.
			this.interrupt();
		}

		public void run() {
			
			NotificationUtil.logThreadStarts(getName());
			
			try { // catch severe errors leading to thread death
				while (m_isRunning) {
					// Any failure in one event is logged and the loop continues with the next
					// event.
					try { // catch any error w/o killing this thread's "outer loop"
						DiscoEvent discoEvent = null;
						synchronized (m_discoQueue) {
							while (m_discoQueue.isEmpty()) {
								try {
									m_discoQueue.wait();
								} catch (InterruptedException e) {
									// An interrupt while waiting is taken as a stop request and
									// ends the thread.
									m_isRunning = false;
									return;
								}
							}
							// Taken under the lock but handled outside it, so callbacks can keep
							// queuing while the listener runs.
							discoEvent = m_discoQueue.removeFirst();
						}
						
						String logString = " [" + discoEvent.m_serviceItem.serviceID + "]" 
						  + "topic:" + m_topicClassName
						  + ", transport:" + m_transportType;
						if (discoEvent.m_eventType == DiscoEvent.ADDED) {
							s_logger.fine("ProducerAdded" + logString);
							m_listener.producerAdded(discoEvent.m_serviceItem);
						} else if (discoEvent.m_eventType == DiscoEvent.REMOVED) {
							s_logger.fine("ProducerRemoved" + logString);
							m_listener.producerRemoved(discoEvent.m_serviceItem);
						} else {
							s_logger.fine("ProducerChanged" + logString);
							m_listener.producerChanged(discoEvent.m_serviceItem);
						}
					} catch (Throwable t) {
						NotificationUtil.logThreadContinuesAfterCatch(getName(), t);
					}
				} // while running
			} catch (Throwable t) {
				NotificationUtil.logThreadStopsUnexpectedly(getName(), t);
			} finally { // log thread stop on every exit path
				NotificationUtil.logThreadStops(getName());
			}
		} // run()
	} // DiscoPushThread;

	final Logger m_logger = Logger.getLogger(this.getClass().getName());

}
