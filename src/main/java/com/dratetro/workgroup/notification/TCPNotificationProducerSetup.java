package com.dratetro.workgroup.notification;

import java.util.logging.Level;
import java.util.logging.Logger;

import net.jini.config.ConfigurationException;

/**
 *
 * This class provides access to configurable properties for the TCPNotificationProducer:
 * <ul>
 *  <li>com.dratetro.workgroup.notification.tcp.sendbuffersize: The size of the TCP send buffer.</li>
 *  <li>com.dratetro.workgroup.notification.tcp.heartbeatfrequency: How often a heartbeat message should be sent to check connection.</li>
 *  <li>com.dratetro.workgroup.notification.TCPNotificationProducer.RetryAttemptsToSendCompleteBuffer: number of times to retry sending the full notification buffer via a socket channel </li>
 *  <li>com.dratetro.workgroup.notification.TCPNotificationProducer.RetryAttemptsToSendAnyBytes: number of times to retry sending any nominal number of bytes via a socket channel </li>
 *  <li>com.dratetro.workgroup.notification.TCPNotificationProducer.DelayBetweenRetryAttempts: delay between retry attempts. </li>
 *  <li>com.dratetro.workgroup.notification.TCPNotificationProducer.QueuedBufferThreadPoolSize: size of the thread pool used for queuing buffers. </li>
 *  <li>com.dratetro.workgroup.notification.TCPNotificationProducer.MaximumQueuedNotifications: maximum # of notifications to stack up in the QueuedBuffers. </li>
 *  <li>com.dratetro.workgroup.notification.TCPNotificationProducer.MaximumQueuedSendBuffers: maximum # of send buffers to stack up in the QueuedBuffers. </li>
 *  <li>com.dratetro.workgroup.notification.TCPNotificationProducer.UseThreadPoolForConsumerWrites: whether consumer writes use a thread pool. </li>
 * </ul>
 *
 * To set these properties pass them on the Java command line: eg <code>java -Dcom.avid.workgroup.notification.tcp.sendbuffersize=1000</code>
 *
 * or set default values programatically.  These defaults will be overriden if the values are also set as Java command line properties.
 *
 */
public class TCPNotificationProducerSetup {

	// Defaults:
	private static final int DEFAULT_TCP_SENDBUFFERSIZE =  1*512*1024; // 512k
	private static final String PROPERTY_TCP_SENDBUFFERSIZE = "com.dratetro.workgroup.notification.tcp.sendbuffersize";
	public static final long DEFAULT_TCP_HEARTBEAT_FREQUENCY = 30000L; // 30 secs
	private static final String PROPERTY_TCP_HEARTBEAT_FREQUENCY = "com.dratetro.workgroup.notification.tcp.heartbeatfrequency";

	// Constants
	private static final Logger s_logger = Logger.getLogger(TCPNotificationProducerSetup.class.getPackage().getName());
	/**
	 * Created eagerly during class loading, so getInstance() needs no locking and every caller
	 * shares this one object.
	 */
	private static final TCPNotificationProducerSetup s_instance = new TCPNotificationProducerSetup();

	// State variables
	private boolean m_isInstalled = false;
	/**
	 * Guards the installed flag and the values read or written through the ensureInstalled()
	 * checks; install() holds it while reading every property, so no setter can slip in halfway.
	 */
	private final Object m_synch = new Object();

	// Configurable parameters:
	private int m_sendBufferSize = DEFAULT_TCP_SENDBUFFERSIZE;
	/**
	 * Milliseconds; 30000 ms gives one heartbeat every 30 seconds.
	 */
	private long m_heartbeatFrequency = DEFAULT_TCP_HEARTBEAT_FREQUENCY;


	// Retry attempts to send complete notification message buffer.
	private static final String PROPERTY_RETRY_ATTEMPTS_SEND_COMPLETE_BUFFER = "com.dratetro.workgroup.notification.TCPNotificationProducer.RetryAttemptsToSendCompleteBuffer";
	public static final int DEFAULT_RETRY_ATTEMPTS_SEND_COMPLETE_BUFFER = 10;
	/**
	 * These fields can be changed with no check on the installed state, both before and after
	 * install(), unlike the send buffer size and heartbeat frequency.
	 */
	private int retryAttemptsToSendCompleteBuffer = DEFAULT_RETRY_ATTEMPTS_SEND_COMPLETE_BUFFER;

	// Retry attempts to send any bytes at all.
	private static final String PROPERTY_RETRY_ATTEMPTS_SEND_ANY_BYTES = "com.dratetro.workgroup.notification.TCPNotificationProducer.RetryAttemptsToSendAnyBytes";
	public static final int DEFAULT_RETRY_ATTEMPTS_SEND_ANY_BYTES = 3;
	private int retryAttemptsToSendAnyBytes = DEFAULT_RETRY_ATTEMPTS_SEND_ANY_BYTES;

	private static final String PROPERTY_DELAY_BETWEEN_RETRY_ATTEMPTS = "com.dratetro.workgroup.notification.TCPNotificationProducer.DelayBetweenRetryAttempts";
	/**
	 * Zero by default, meaning retry attempts follow one another with no pause.
	 */
	public static final int DEFAULT_DELAY_BETWEEN_RETRY_ATTEMPTS = 0;
	private int delayBetweenRetryAttempts = DEFAULT_DELAY_BETWEEN_RETRY_ATTEMPTS;

	// Number of threads used for queuing buffers.
	private static final String PROPERTY_QUEUED_BUFFER_THREADPOOL_SIZE = "com.dratetro.workgroup.notification.TCPNotificationProducer.QueuedBufferThreadPoolSize";
	public static final int DEFAULT_QUEUED_BUFFER_THREADPOOL_SIZE = 2;
	private int queuedBufferThreadPoolSize =  DEFAULT_QUEUED_BUFFER_THREADPOOL_SIZE;

	// Maximum # of notifications to queue up in the QueuedBuffers.
	private static final String PROPERTY_MAXIMUM_QUEUED_NOTIFICATIONS = "com.dratetro.workgroup.notification.TCPNotificationProducer.MaximumQueuedNotifications";
	public static final int DEFAULT_MAXIMUM_QUEUED_NOTIFICATIONS = 10000;
	private int maxQueuedNotifications = DEFAULT_MAXIMUM_QUEUED_NOTIFICATIONS;

	// Maximum # of send buffers to stack up in the QueuedBuffers.
	private static final String PROPERTY_MAXIMUM_QUEUED_SEND_BUFFERS = "com.dratetro.workgroup.notification.TCPNotificationProducer.MaximumQueuedSendBuffers";
	public static final int DEFAULT_MAXIMUM_QUEUED_SEND_BUFFERS = 10000;
	private int maxQueuedSendBuffers = DEFAULT_MAXIMUM_QUEUED_SEND_BUFFERS;

	// Controls whether socket writes to consumers go through a thread pool.
	private static final String PROPERTY_USE_THREADPOOL_FOR_CONSUMER_WRITES = "com.dratetro.workgroup.notification.TCPNotificationProducer.UseThreadPoolForConsumerWrites";
	public static final boolean DEFAULT_USE_THREADPOOL_FOR_CONSUMER_WRITES = false;
	private boolean useThreadPoolForConsumerWrites = DEFAULT_USE_THREADPOOL_FOR_CONSUMER_WRITES;


	/**
	 * Reads and writes this flag without taking m_synch, unlike the retry settings.
	 */
	public boolean getUseThreadPoolForConsumerWrites() {	return useThreadPoolForConsumerWrites;	}
	public void setUseThreadPoolForConsumerWrites(
			boolean useThreadPoolForConsumerWrites) {
		this.useThreadPoolForConsumerWrites = useThreadPoolForConsumerWrites;	}

	/**
	 * Package visible constructor only
	 */
	TCPNotificationProducerSetup()
	{
	}
	/**
	 * Get the singleton instance of this setup object.
	 * @return the singleton.
	 */
	public static TCPNotificationProducerSetup getInstance()
	{
		return s_instance;
	}

	/**
	 * Get the value of the send buffer size property.
	 * @return the property value
	 * @throws NotificationException if install() has not yet been called to setup the properties.
	 */
	int getTCPSendBufferSize() throws NotificationException
	{
		synchronized (m_synch)
		{
			// Only readable after install(), so callers always see the value after any system
			// property has been applied.
			ensureInstalled(true);
			return m_sendBufferSize;
		}
	}

	/**
	 * Set the send buffer size property
	 * @param size the size of the TCP send buffer
	 * @throws NotificationException if install() has already been called.
	 */
	public void setTCPSendBufferSize(int size) throws NotificationException
	{
		synchronized (m_synch)
		{
			// Only settable before install(); once installed this throws, because the installed
			// value would have already been read.
			ensureInstalled(false);
			m_sendBufferSize = size;
		}
	}

	/**
	 * Get the value of the heartbeat frequency property.
	 * @return the property value
	 * @throws NotificationException if install() has not yet been called to setup the properties.
	 */
	long getTCPHeartbeatFrequency() throws NotificationException
	{
		synchronized (m_synch)
		{
			ensureInstalled(true);
			return m_heartbeatFrequency;
		}
	}

	/**
	 * Set the frequency of heartbeat messages.  Values greater than 30000 msec
	 * are capped at 30000 msec.
	 * @param frequency the heartbeat frequency in millisec
	 * @throws NotificationException if install() has already been called
	 */
	public void setTCPHeartbeatFrequency(long frequency) throws NotificationException
	{
		synchronized (m_synch)
		{
			ensureInstalled(false);
			// The cap applies only here; a value given through the system property in install() is
			// taken as it is and may exceed 30000. Zero or negative values pass through unchanged.
			m_heartbeatFrequency = (frequency < 30000L ? frequency : 30000L);
		}
	}

	/**
	 * Determine if the properties have already been setup.
	 * @return true if install() has already been called
	 */
	public boolean isInstalled()
	{
		synchronized (m_synch)
		{
			return m_isInstalled;
		}
	}

	/**
	 * Setup the properties used by the notification component.  This method should only be called once on application startup.
	 * A ConfigurationException will be thrown if the method is called a second time.
	 *
	 * @throws ConfigurationException If it has already been called, if there's a problem with any of the property values.
	 */
	public void install() throws ConfigurationException
	{
		synchronized (m_synch)
		{
			// A second call would reread the properties over values other code may already be
			// using, so it is refused.
			if (m_isInstalled)
			{
				throw new ConfigurationException("Install should be called only once");
			}

			// System properties override any values set programmatically.
			m_sendBufferSize = intPropertyValue(PROPERTY_TCP_SENDBUFFERSIZE, m_sendBufferSize);
			m_heartbeatFrequency = longPropertyValue(PROPERTY_TCP_HEARTBEAT_FREQUENCY, m_heartbeatFrequency);


			retryAttemptsToSendCompleteBuffer = intPropertyValue(PROPERTY_RETRY_ATTEMPTS_SEND_COMPLETE_BUFFER, retryAttemptsToSendCompleteBuffer);
			retryAttemptsToSendAnyBytes = intPropertyValue(PROPERTY_RETRY_ATTEMPTS_SEND_ANY_BYTES, retryAttemptsToSendAnyBytes);
			delayBetweenRetryAttempts = intPropertyValue(PROPERTY_DELAY_BETWEEN_RETRY_ATTEMPTS, delayBetweenRetryAttempts);
			queuedBufferThreadPoolSize = intPropertyValue(PROPERTY_QUEUED_BUFFER_THREADPOOL_SIZE, queuedBufferThreadPoolSize);

			// Max # of notifications to queue up in the QueuedBuffers.
			maxQueuedNotifications = intPropertyValue(PROPERTY_MAXIMUM_QUEUED_NOTIFICATIONS, maxQueuedNotifications);

			// Max # of SEND BUFFERS to queue up in the QueuedBuffers.
			maxQueuedSendBuffers = intPropertyValue(PROPERTY_MAXIMUM_QUEUED_SEND_BUFFERS, maxQueuedSendBuffers);

			// Whether consumer socket writes go through a thread pool.
			useThreadPoolForConsumerWrites = booleanPropertyValue(PROPERTY_USE_THREADPOOL_FOR_CONSUMER_WRITES, useThreadPoolForConsumerWrites);

			// Set last, so if any property fails to parse the exception leaves the object
			// uninstalled and install() may be called again after the property is corrected.
			m_isInstalled = true;
		}
	}

	// Max # of notifications to queue up in the QueuedBuffers.
	 public int getMaxQueuedNotifications()  	{	return maxQueuedNotifications;		 }
	 /**
	  * Not synchronized and not tied to the installed state, so it can change the limit at any
	  * time.
	  */
	 public void setMaxQueuedNotifications(int maxQueuedNotifications)
	 {		this.maxQueuedNotifications = maxQueuedNotifications;	 }

	// Max # of SEND BUFFERS to queue up in the QueuedBuffers.
	 public int getMaxQueuedSendBuffers()
	 {		return maxQueuedSendBuffers;	}

	 public void setMaxQueuedSendBuffers(int maxQueuedSendBuffers)
	 {		this.maxQueuedSendBuffers = maxQueuedSendBuffers;	}

	/**
	 * Get the property value as an int
	 * @param property the name of the property
	 * @param defaultVal the default value if the property is not defined
	 * @return the value of the property as an int
	 * @throws ConfigurationException if the property is defined, but as a string which cannot
	 * be converted to an int
	 */
	private int intPropertyValue(String property, int defaultVal) throws ConfigurationException
	{
		String sVal = System.getProperty(property);

		int val;
		try
		{
			// A defined but empty or non-numeric value such as "" or "12k" throws
			// NumberFormatException rather than falling back to the default.
			val = null == sVal ? defaultVal : Integer.valueOf(sVal).intValue();
		}
		catch (NumberFormatException e)
		{
			String msg = "Expected integer for property '" + property + "', found '" + sVal + "'.";
			s_logger.log(Level.FINE, msg, e);
			throw new ConfigurationException(msg, e);
		}
		return val;
	}

	private long longPropertyValue(String property, long defaultVal) throws ConfigurationException
	{
		String sVal = System.getProperty(property);

		long val;
		try
		{
			// Same rules as intPropertyValue, but the value is parsed as a long, so values beyond
			// the int range are accepted.
			val = null == sVal ? defaultVal : Long.valueOf(sVal).longValue();
		}
		catch (NumberFormatException e)
		{
			String msg = "Expected long for property '" + property + "', found '" + sVal + "'.";
			s_logger.log(Level.FINE, msg, e);
			throw new ConfigurationException(msg, e);
		}
		return val;
	}

	private boolean booleanPropertyValue(String property, boolean defaultVal) throws ConfigurationException
	{
		String sVal = System.getProperty(property);

		boolean val;
		try
		{
			// Boolean.valueOf never throws: any text other than "true", in any case, gives false,
			// so the catch below is never reached.
			val = null == sVal ? defaultVal : Boolean.valueOf(sVal).booleanValue();
		}
		catch (NumberFormatException e)
		{
			String msg = "Expected boolean for property '" + property + "', found '" + sVal + "'.";
			s_logger.log(Level.FINE, msg, e);
			throw new ConfigurationException(msg, e);
		}
		return val;
	}
	/**
	 * Throw a NotificationException if the installed state differs from the desired one
	 * @param desiredInstalled whether install() is expected to have been called
	 * @throws NotificationException if the installed state is not the desired one
	 */
	private void ensureInstalled(boolean desiredInstalled) throws NotificationException
	{
		// Goes through isInstalled(), which takes m_synch again; callers already hold it, and Java
		// monitors are reentrant so this cannot deadlock.
		if (isInstalled() != desiredInstalled)
		{
			// No space is put before "has", so the message reads "...install()has not yet been
			// called."
			String msg = getClass().getName()+".install()" + (desiredInstalled ? "has not yet been called." : "has already been called.");
			s_logger.fine(msg);
			throw new NotificationException(msg);
		}
	}




	/**	C O N F I G U R A B L E   P A R A M E T E R S	*/

	// Retry attempts to send complete notification message buffer.
	public int getRetryAttemptsToSendCompleteBuffer()
	{
		// Synchronized on m_synch, as the delay accessors are, while the queue limit and thread
		// pool size accessors read and write without the lock.
		synchronized (m_synch)
		{
			return retryAttemptsToSendCompleteBuffer;
		}
	}
	public void setRetryAttemptsToSendCompleteBuffer(
			int retryAttemptsToSendCompleteBuffer)
	{
		synchronized (m_synch)
		{
			this.retryAttemptsToSendCompleteBuffer = retryAttemptsToSendCompleteBuffer;
		}
	}
	// Retry attempts to send any bytes at all.
	public int getRetryAttemptsToSendAnyBytes()
	{
		synchronized (m_synch)
		{
			return retryAttemptsToSendAnyBytes;
		}
	}
	public void setRetryAttemptsToSendAnyBytes(int retryAttemptsToSendAnyBytes)
	{
		synchronized (m_synch)
		{
			this.retryAttemptsToSendAnyBytes = retryAttemptsToSendAnyBytes;
		}
	}

	public int getDelayBetweenRetryAttempts()
	{
		synchronized (m_synch)
		{
			return delayBetweenRetryAttempts;
		}
	}
	public void setDelayBetweenRetryAttempts(int delayBetweenRetryAttempts)
	{
		synchronized (m_synch)
		{
			this.delayBetweenRetryAttempts = delayBetweenRetryAttempts;
		}
	}

	// Number of threads used for queuing buffers.
	public int getQueuedBufferThreadPoolSize()
	{	return queuedBufferThreadPoolSize;	}
	public void setQueuedBufferThreadPoolSize(int queuedBufferThreadPoolSize)
	{		this.queuedBufferThreadPoolSize = queuedBufferThreadPoolSize;	}

}
