package com.dratetro.workgroup.notification;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnectionFactory;

import com.dratetro.workgroup.notification.JMSConnectionCache.IConnectionListener;

/**
 * Owns one JMS connection shared by many listeners. Connect, retry, close and listener activation
 * all run as jobs on one scheduled daemon thread, so they never run at the same time as each
 * other.
 */
class JMSConnectionManager {

	private final static Logger s_logger = Logger.getLogger(JMSConnectionManager.class.getPackage().getName());

	private final IListener m_listener;
	private final JMSConnectionCache.ConnectionKey m_connectionKey;

	/**
	 * This is written only from job-thread methods. getConnection and toString read it from other
	 * threads without a lock.
	 */
	private Connection m_connection;

	private Map<IConnectionListener, ConnectionListenerMonitor> m_listenerList =
			new HashMap<IConnectionListener, JMSConnectionManager.ConnectionListenerMonitor>();
	private final Object m_objListenersMutex = new Object();

	//Variables for Retrying connections
	private final static long CONNECTION_RETRY_DELAY = 5;
	/**
	 * A failed connect or a broker exception is retried after 5 seconds, with no limit on the
	 * number of attempts.
	 */
	private final static TimeUnit CONNECTION_RETRY_UNITS = TimeUnit.SECONDS;

	/** Variables for handling the asynchronous actions over a fixed thread (Single Thread) */
	private ScheduledExecutorService m_jobs = Executors.newSingleThreadScheduledExecutor(new ThreadFactory(){

		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, JMSConnectionManager.class.getName() + " jobs");
			thread.setDaemon(true);
			return thread;
		}

	});

	interface IListener {
		/**
		 * Called when the connection can now be closed. This has been called because this manager is no longer
		 * required for connections
		 * 
		 * @param manager
		 *            The connection manager that is no longer in use
		 */
		void connectionInactive(JMSConnectionManager manager);
	}

	/**
	 * @param listener
	 *            The listener notified when this manager becomes inactive
	 * @param connectionKey
	 *            The key identifying the connection of this manager
	 * @param connectionListener
	 *            The first listener to this managers connection
	 */
	JMSConnectionManager(IListener listener, JMSConnectionCache.ConnectionKey connectionKey,
			IConnectionListener connectionListener) {
		m_listener = listener;
		m_connectionKey = connectionKey;
		// The activation job queued here is what creates the first connection.
		addListener(connectionListener);
	}

	JMSConnectionCache.ConnectionKey getKey(){
		return m_connectionKey;
	}

	/**
	 * Creates the connection that was required by the manager. Once created we notify all listeners that we have
	 * completed.
	 */
	private void createConnection(){
		//This is already created. Ignore the call
		if(m_connection != null) {
			s_logger.log(Level.FINER, "Connection already created: {0}", this);
			return;
		}

		//Otherwise is never created we should check to see if someone is actually still listening
		synchronized(m_objListenersMutex) {
			//if there are no listeners then there is no point creating the connection. This could have
			//deactivated and removed before the job gets scheduled.
			if(m_listenerList.size() <= 0) {
				s_logger.log(Level.FINER, "No current listeners - connection will not be created: {0}", this);
				return;
			}
		}

		//Otherwise we can create a connection
		s_logger.log(Level.FINER, "Creating connection: {0}", this);
		//Attempt to create a new connection
		ConnectionFactory connectionFactory =
				new ActiveMQConnectionFactory(m_connectionKey.getUsername(),
						m_connectionKey.getPassword(), m_connectionKey.getBrokerURL());
		try {
			// If any step below throws, the partly set up connection is closed and cleared before
			// the retry.
			m_connection = connectionFactory.createConnection();
			//Check if we have a client ID
			if(m_connectionKey.getClientID() != null) {
				m_connection.setClientID(m_connectionKey.getClientID());
			}
			//Set the exception listener and the start the connection again
			m_connection.setExceptionListener(new BrokerExceptionListener());
			m_connection.start();

			//Notify all listener that the connection has been created and can be used
			s_logger.log(Level.FINE, "Connection created: {0}", this);
			fireConnectionAvailable();
		} catch (JMSException e) {
			// The exception is passed as a parameter, not as a throwable, so only its toString
			// appears in the message.
			s_logger.log(Level.WARNING, "Could not create connection: {0}", new Object[]{this, e});
			if(m_connection != null) {
				try {
					m_connection.close();
				} catch (JMSException closeException) {
					s_logger.log(Level.FINER, "A problem occured closing the failed connection: " + this, closeException);
				} finally {
					m_connection = null;
				}
			}
			//Handle the exceptions that have occurred
			retryConnection();
		}
	}

	/**
	 * Helper method to schedule a retry of the connection when it fails.
	 */
	private void retryConnection(){
		//Schedule to retry the connection
		s_logger.log(Level.INFO, "Retrying connection in {0} {1}: {2}", new Object[]{CONNECTION_RETRY_DELAY,
				CONNECTION_RETRY_UNITS, this});
		m_jobs.schedule(new CreateConnectionJob(), CONNECTION_RETRY_DELAY, CONNECTION_RETRY_UNITS);
	}

	/**
	 * Closes the connection, if there is one, and notifies the listeners that it is no longer available.
	 */
	private void closeConnection(){
		//Check if we actually have a valid connection. IF we don't then it has already been closed and there is nothing
		//to do
		if(m_connection == null) {
			s_logger.log(Level.FINER, "Connection already closed: {0}", this);
			//Otherwise we attempt to close this again
		} else {
			s_logger.log(Level.FINER, "Closing connection: {0}", this);
			try {
				//Attempt to close the connection always finally remove the reference to this.
				m_connection.close();
			} catch (JMSException e) {
				// The reference is cleared and listeners are told the connection is unavailable
				// even when close fails.
				s_logger.log(Level.WARNING, "A problem occured closing the connection: " + this, e);
			} finally {
				//remove the reference to this
				m_connection = null;
			}
			//Fire the listener that the connection has been discarded
			fireConnectionUnavailable();
		}
	}

	/**
	 * There has been an exception and the connection must be closed and recreated. This must be done to ensure the
	 * connection is not in an invalid state. We do this by scheduling the creation of the connection as a later
	 * asynchronous job
	 */
	private void handleException(){
		//Check if we actually have a valid connection. IF we don't then it has already been closed and there is nothing
		//to do
		if(m_connection == null) {
			s_logger.log(Level.FINER, "Connection already closed: {0}", this);
		} else {
			s_logger.log(Level.FINER, "Closing connection after an exception: {0}", this);
			//NOTE: Fire the listener that the connection has been discard as quickly as possible and then close the
			//connection NOT the reverse
			fireConnectionUnavailable();
			//Attempt to close the connection in response to an exception
			try {
				m_connection.close();
			} catch (JMSException e) {
				s_logger
						.log(Level.FINER, "A problem occured closing the connection after a broker exception: "
								+ this, e);
			} finally {
				m_connection = null;
			}
		}
		// This runs even when there was no connection, so every broker exception leads to another
		// connect attempt.
		retryConnection();
	}

	/**
	 * @return The current connection of this manager, or <code>null</code> if there is none
	 */
	Connection getConnection(){
		return m_connection;
	}

	/**
	 * Adds the given listener for the connection to this manager and Schedules the job to activate the listener. If the
	 * listener is removed before the Job Executes, the listener Will never be made Active. This links up with the
	 * CheckForListenerJob that will remove the connection if there are not listeners.
	 * 
	 * @param connectionListener
	 *            The Listener to this managers connection
	 */
	final void addListener(IConnectionListener connectionListener){
		//Create the Monitor and add the connectionListener to a list so we can notify it back later.
		ConnectionListenerMonitor monitor = new ConnectionListenerMonitor(connectionListener);

		//Lock the list so we can only add one at a time
		synchronized(m_objListenersMutex) {
			s_logger.log(Level.FINE, "Adding listener: {0}", this);
			m_listenerList.put(connectionListener, monitor);
		}

		//NOTE: We don't call activate listener here we tack this on as a job.
		//This allows both can be scheduled and then removed by remove listener before the listener is even told the
		//connection is available
		m_jobs.execute(new ActivateListenerJob(monitor));
	}

	/**
	 * Removes the given listener from the list of current listeners and schedules a Job that will check if there are
	 * any listeners left listening for messages. It is scheduled instead of doing it immediately because two listeners
	 * can be removed at nearly the same time or a listener can be added to this just after it's been removed.
	 * 
	 * @param connectionListener
	 *            The Connection Listener to be removed
	 */
	final void removeListener(IConnectionListener connectionListener){
		synchronized(m_objListenersMutex) {
			s_logger.log(Level.FINE, "Removing listener: {0}", this);
			// The check is queued after any activation jobs already pending, so closing happens
			// only after earlier adds have been processed.
			m_listenerList.remove(connectionListener);
		}

		//Schedule the job in the single thread to see if we still have listener
		m_jobs.execute(new CheckForListenersJob());
	}

	/**
	 * Stops the job thread once the cache has discarded this manager.
	 */
	void dispose(){
		m_jobs.shutdown();
	}

	/**
	 * Determines whether there are any active listeners
	 * 
	 * @return <code>true</code> if there are listeners, otherwise <code>false</code>
	 */
	boolean isActive(){
		synchronized(m_objListenersMutex) {
			return m_listenerList.size() > 0;
		}
	}

	private void fireConnectionAvailable() {
		ConnectionListenerMonitor[] listeners = null;
		synchronized(m_objListenersMutex) {
			// Listeners are snapshotted under the lock and called outside it, so a callback can
			// add or remove listeners without deadlock.
			listeners = m_listenerList.values().toArray(new ConnectionListenerMonitor[m_listenerList.size()]);
		}
		for(ConnectionListenerMonitor monitor: listeners) {
			// Monitors not yet activated are skipped. Their own activation job will call
			// connectionAvailable once a connection exists.
			if(monitor.isActive()){
				monitor.getListener().connectionAvailable(this);
			}
		}
	}

	private void fireConnectionUnavailable() {
		ConnectionListenerMonitor[] listeners = null;
		synchronized(m_objListenersMutex) {
			listeners = m_listenerList.values().toArray(new ConnectionListenerMonitor[m_listenerList.size()]);
		}
		for(ConnectionListenerMonitor monitor: listeners) {
			if(monitor.isActive()){
				monitor.getListener().connectionUnavailable(this);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return getClass().getName() + "[key=" + m_connectionKey + ",connection=" + m_connection + ",listenerCount="
				+ m_listenerList.size() + "]";
	}

	/**
	 * Job that will create connections until it has succeeded
	 */
	private class CreateConnectionJob implements Runnable {
		public void run(){
			createConnection();
		}
	}

	/**
	 * Job that will Activate the listener Asynchronously. In this case we check if we actually already have a
	 * connection and to see if we have been removed before we became active
	 */
	private class ActivateListenerJob implements Runnable {

		private final ConnectionListenerMonitor m_listener;

		ActivateListenerJob(ConnectionListenerMonitor listener) {
			m_listener = listener;
		}

		public void run(){
			s_logger.log(Level.FINER, "Activating listener: connectionManager={0}, listener={1}", new Object[]{
					JMSConnectionManager.this, m_listener});
			synchronized(m_objListenersMutex) {
				if(m_listenerList.get(m_listener.getListener()) != m_listener) {
					return;
				}
			}
			m_listener.setActive();
			// With no connection yet, this attempts one. The listener is notified through
			// fireConnectionAvailable on success.
			if(m_connection == null) {
				createConnection();
			} else {
				m_listener.getListener().connectionAvailable(JMSConnectionManager.this);
			}
		}
	}

	/**
	 * Job that will handle an Exception when thrown from the JMS Broker. This will recreate the connection
	 * Asynchronously.
	 */
	private class HandleExceptionJob implements Runnable {

		public void run(){
			handleException();
		}
	}

	/**
	 * Scheduled The Asynchronous Job for the removal of the connection when there are no more listeners remaining
	 */
	private class CheckForListenersJob implements Runnable {

		public void run(){
			/*
			 * Called from a single Thread Asynchronously. We lock the list so no other changes to the list occur while
			 * this is being done. We check if we still have listeners and if we do we can Stop otherwise we Remove the
			 * connection and notify anyone listening that the connection is no longer available
			 */
			synchronized(m_objListenersMutex) {
				s_logger.log(Level.FINER, "Checking for listeners: connectionManager={0}", JMSConnectionManager.this);
				//If there are no listeners then we can close it and notify the manager that we have been removed
				if(m_listenerList.size() <= 0) {
					// This closes under the listener lock, so no listener can be added between the
					// emptiness check and the inactive callback.
					closeConnection();
					m_listener.connectionInactive(JMSConnectionManager.this);
				}
			}
		}

	}

	/**
	 * Pairs a listener with an active flag. The flag is set and read only on the job thread.
	 */
	private final static class ConnectionListenerMonitor {
		private final IConnectionListener m_listener;

		//This will be set to active by the Activate Listener Job
		private boolean m_fActive = false;

		ConnectionListenerMonitor(IConnectionListener listener) {
			m_listener = listener;
		}

		void setActive(){
			m_fActive = true;
		}

		boolean isActive(){
			return m_fActive;
		}
		/**
		 * @return m_listener
		 */
		IConnectionListener getListener(){
			return m_listener;
		}
	}

	private class BrokerExceptionListener implements ExceptionListener {

		/**
		 * This is invoked on a JMS provider thread. Recovery is queued so it runs in order with
		 * the other jobs.
		 */
		public void onException(JMSException brokerException){
			//Log the Exception that has occurred
			s_logger.log(Level.SEVERE, "Exception thrown by broker", brokerException);

			//Schedule the Handle Exception Job
			m_jobs.execute(new HandleExceptionJob());
		}
	}
}
