package com.dratetro.workgroup.notification;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A single daemon thread that periodically asks each registered TCP consumer to handle its
 * heartbeats.
 */
public class HeartbeatChecker extends Thread {

	/** @return the one singleton. */
	public static HeartbeatChecker getInstance(
		final long maxSleepTime) {

		// The instance is created only when the setup enables a shared checker; otherwise this
		// returns null, and callers must handle that.
		synchronized (s_sync) {

			if (s_instance == null) {
				
				try {
					if( TCPNotificationConsumerSetup.getInstance().isUseSharedHeartbeatChecker())
					{
						s_logger.info("to check heartbeats, this process is using a shared HeartbeatChecker");
						s_instance = new HeartbeatChecker(maxSleepTime);
						s_instance.start();
					}

				} catch (final NotificationException e) {

					// When the configuration cannot be read, no checker is created and null is
					// returned, and the next call tries again.
					s_logger.log(Level.SEVERE, "cannot get configuration information.", e);

				}
			}

			return s_instance;
		}
	}

	private static final Object s_sync = new Object();
	private static HeartbeatChecker s_instance;

	private static class TimeAndConsumer {
		/** the last time */
		private long m_timeChecked;

		/** this consumer */
		private final TCPNotificationConsumer m_consumer;

		/** constructor */
		TimeAndConsumer(
			final TCPNotificationConsumer consumer,
			final long timeChecked) {
			m_consumer = consumer;
			m_timeChecked = timeChecked;
		}

		/** @return the checked time. */
		public long getTimeChecked() {
			return m_timeChecked;
		}

		/** set the time. */
		public void setTimeChecked(
			final long timeChecked) {
			m_timeChecked = timeChecked;
		}

		/** @return the consumer. */
		TCPNotificationConsumer getConsumer() {
			return m_consumer;
		}

	}

	/** logger to hold details of processing */
	private static Logger s_logger = Logger.getLogger(HeartbeatChecker.class.getName());
	/** synchronizes access to m_timesAndConsumers */
	private final Object m_sync = new Object();

	/** times that we send heatbeats */
	private LinkedList<TimeAndConsumer> m_timesAndConsumers = new LinkedList<TimeAndConsumer>();

	/** set by constructor */
	public final long m_maxSleepTimeMilliseconds;

	/** info for debug. */
	public long m_thisSleepTimeMilliseconds;
	
	/** constructor.
	 * Sets the name of this thread, the one singleton, and also marks this a 
	 * daemon thread.
	 */
	private HeartbeatChecker(final long maxSleepTime)
	{
		m_maxSleepTimeMilliseconds = maxSleepTime;
        setName("HeartbeatChecker singleton");
        // As a daemon thread it does not keep the process alive.
        setDaemon(true);
    }

	/** run method of the singleton. */
	public void run() {
		// This list is reused across iterations and cleared after each pass, including after a
		// failure.
		final List<TimeAndConsumer> timesAndConsumersForThisIteration = new LinkedList<TimeAndConsumer>();

		// some info in case of error
		TCPNotificationConsumer consumer = null;

		while (true){
			try {

				s_logger.finest("HeartbeatChecker is awake");
				final long startIterationTime = System.currentTimeMillis();

				
				// copy consumers into local list, to reduce time holding mutex.
				synchronized (m_sync) {
					timesAndConsumersForThisIteration.addAll(m_timesAndConsumers);
				}
						
				// *now* we don't hold the mutex
				// check for wayward consumers
				for (Iterator<TimeAndConsumer> iter = timesAndConsumersForThisIteration.iterator(); iter.hasNext();) {
						final TimeAndConsumer tc = iter.next();
						consumer = tc.getConsumer();
						// generate heatbeats, if time is reached
						try {
							consumer.handleHeartbeats();
						} catch (final RuntimeException e) {
							s_logger.log(Level.SEVERE, "HeartbeatChecker: Consumer:" + consumer  + " threw" , e);
						}
						// The checked time is recorded, but the loop does not read it to decide
						// when to call a consumer.
						tc.setTimeChecked(System.currentTimeMillis());	
				}
				
				final int numDone = timesAndConsumersForThisIteration.size();
				
				timesAndConsumersForThisIteration.clear();

				s_logger.finest("HeartbeatChecker going to sleep for:" + m_maxSleepTimeMilliseconds + " after iteration starting:" + startIterationTime + " which handled #consumers:" + numDone);

				// The sleep is a fixed length after each pass, so the period between passes grows
				// with the time the pass takes.
				Thread.sleep(m_maxSleepTimeMilliseconds);
			} // try

			catch (final InterruptedException e) {
				s_logger.info("HeartbeatChecker thread exiting");
				return;
			} catch (final Throwable t){
				s_logger.log(Level.SEVERE, "HeartbeatChecker: Consumer:" + consumer  + " threw" , t);
				// start the next iteration with a fresh copy of the consumers
				timesAndConsumersForThisIteration.clear();
			}

		} // while (true)

	}//run()

	/** keep track of a consumer */
	public void addConsumer(
		final TCPNotificationConsumer consumer) {
		synchronized (m_sync) {
			// Removing first means each consumer is registered at most once, and adding it again
			// moves it to the end.
			removeConsumer(consumer);
			m_timesAndConsumers.addLast(new TimeAndConsumer(consumer, System.currentTimeMillis()));
			s_logger.finest("HeartbeatChecker added:" + consumer);
		}
	}

	/** forget about finished consumers */
	public void removeConsumer(
		final TCPNotificationConsumer consumer) {
		synchronized (m_sync) {
			for (Iterator<TimeAndConsumer> iter = m_timesAndConsumers.iterator(); iter.hasNext();) {
				final TimeAndConsumer tc = iter.next();
				// Matching uses the consumer's equals, and only the first matching entry is
				// removed.
				if( consumer.equals(tc.getConsumer() )){
					iter.remove();
					s_logger.finest("HeartbeatChecker removed:" + consumer);
					break;
				}
			}
		}//sync

	}//removeConsumer
	
}
