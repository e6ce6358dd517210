package com.dratetro.workgroup.notification;

import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Cache of JMS connection managers, one per distinct broker URL, username, password and client ID.
 * A manager removes itself through the inactive callback, and the removal runs later on a single
 * daemon thread.
 */
class JMSConnectionCache {
	/**
	 * Logger for this class. Uses the same package as the current class.
	 */
	private final static Logger s_logger = Logger.getLogger(JMSConnectionCache.class.getPackage().getName());

	/** The current list of connections with listeners */
	private Map<ConnectionKey, JMSConnectionManager> m_mapConnectionKeyToManager = new HashMap<ConnectionKey, JMSConnectionManager>();
	/**
	 * Guards every read and write of the key-to-manager map. The removal job and getConnection
	 * both take it, so a lookup never sees a half-removed entry.
	 */
	private final Object m_objConnectionsMutex = new Object();
	/**
	 * One shared listener is handed to every manager this cache creates; it only queues removal
	 * jobs and holds no per-manager state.
	 */
	private final ConnectionManagerListener m_connectionManagerListener = new ConnectionManagerListener();
	/** Variables for handling the asynchronous actions over a thread (Single Thread) */
	private ExecutorService m_jobs = Executors.newSingleThreadExecutor(new ThreadFactory(){
		public Thread newThread(Runnable r) {
			// A daemon thread, so a pending removal job never keeps the JVM alive on shutdown.
			Thread thread = new Thread(r, JMSConnectionCache.class.getName() + " jobs");
			thread.setDaemon(true);
			return thread;
		}
	});

	/**
	 * Implemented by listeners of {@link JMSConnectionCache} to receive notification when the connection is available
	 * for use.
	 */
	interface IConnectionListener extends EventListener {
		/**
		 * Called when the connection has been established and is ready for your use.
		 * 
		 * @param connectionManager
		 *            The manager that holds the connection
		 */
		void connectionAvailable(JMSConnectionManager connectionManager);

		/**
		 * Called when the connection has been closed by the manager or the connection has been lost.
		 * 
		 * @param connectionManager
		 *            The manager that held the connection
		 */
		void connectionUnavailable(JMSConnectionManager connectionManager);
	}

	/**
	 * The Connection key is used to define a unique key for the list of connections and the Manager that you are
	 * using. This ensures the uniqueness between connections and their managers.
	 */
	static final class ConnectionKey {
		/**
		 * The password is part of the key, so the same URL and user with a different password gets
		 * a separate manager and connection.
		 */
		private final String m_strBrokerURL;
		private final String m_strUsername;
		private final String m_strPassword;
		/**
		 * This may be null. Null fields compare equal to each other in equals and hash to 0.
		 */
		private final String m_strClientID;

		/**
		 * Creates a new connection key
		 * 
		 * @param strBrokerURL
		 *            the URL of The Message Broker
		 * @param strUsername
		 *            the username we connect as
		 * @param strPassword
		 *            the password for the user name
		 * @param strClientID
		 *            the Client ID we are connect. This value can be null
		 */
		ConnectionKey(String strBrokerURL, String strUsername, String strPassword, String strClientID) {
			m_strBrokerURL = strBrokerURL;
			m_strUsername = strUsername;
			m_strPassword = strPassword;
			m_strClientID = strClientID;
		}

		/**
		 * Gets the currently stored Broker URL
		 * 
		 * @return The broker URL that is stored
		 */
		String getBrokerURL() {
			return m_strBrokerURL;
		}

		/**
		 * Gets the currently stored Username
		 * 
		 * @return The username that is stored
		 */
		String getUsername() {
			return m_strUsername;
		}

		/**
		 * Gets the currently stored Password
		 * 
		 * @return The password that is stored
		 */
		String getPassword() {
			return m_strPassword;
		}

		/**
		 * Gets the currently stored Client ID
		 * 
		 * @return The Client ID that is stored
		 */
		String getClientID() {
			return m_strClientID;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj) {
			if(obj == this) {
				return true;
			} else if(!(obj instanceof ConnectionKey)) {
				return false;
			}

			ConnectionKey that = (ConnectionKey)obj;

			// Each field is compared with a null-aware equals, matching hashCode field for field.
			// Two keys that are both null in the same fields are equal.
			return ((m_strBrokerURL == null) ? that.m_strBrokerURL == null : m_strBrokerURL.equals(that.m_strBrokerURL))
					&& ((m_strUsername == null) ? that.m_strUsername == null : m_strUsername.equals(that.m_strUsername))
					&& ((m_strPassword == null) ? that.m_strPassword == null : m_strPassword.equals(that.m_strPassword))
					&& ((m_strClientID == null) ? that.m_strClientID == null : m_strClientID.equals(that.m_strClientID));
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			// A 17/37 polynomial hash; for example, with all four fields null the result is
			// 17*37^4 = 31,878,257.
			int nResult = 17;

			nResult = 37 * nResult + ((m_strBrokerURL == null) ? 0 : m_strBrokerURL.hashCode());
			nResult = 37 * nResult + ((m_strUsername == null) ? 0 : m_strUsername.hashCode());
			nResult = 37 * nResult + ((m_strPassword == null) ? 0 : m_strPassword.hashCode());
			nResult = 37 * nResult + ((m_strClientID == null) ? 0 : m_strClientID.hashCode());

			return nResult;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			// The password is masked in log output; every character becomes '*', so only its
			// length shows.
			return getClass().getName() + "[brokerURL=" + m_strBrokerURL + ",username=" + m_strUsername + ",password="
					+ getHiddenString(m_strPassword) + ",clientID=" + m_strClientID + "]";
		}

	}

	/**
	 * Listener for the manager. When the manager is no longer active it will notify the listener. This class implements
	 * the listener from the IListener so it can remove all connections that are not active.
	 */
	private class ConnectionManagerListener implements JMSConnectionManager.IListener {
		/**
		 * This is called from the manager's own job thread. Removal is handed to this cache's
		 * thread so the manager's thread does not block on the cache mutex.
		 */
		public void connectionInactive(JMSConnectionManager connectionManager){
			//Schedule asynchronous removal
			m_jobs.execute(new RemoveConnectionJob(connectionManager));
		}
	}

	/**
	 * Class for a job to remove the Connection Asynchronously
	 */
	private class RemoveConnectionJob implements Runnable {

		private final JMSConnectionManager m_connectionManager;

		RemoveConnectionJob(JMSConnectionManager connectionManager) {
			m_connectionManager = connectionManager;
		}

		public void run() {
			synchronized(m_objConnectionsMutex) {
				// The manager is checked again under the mutex. A listener may have been added
				// through getConnection after the inactive callback was queued. In that case the
				// entry stays, so the map never loses a manager that is still in use.
				if(!m_connectionManager.isActive()) {
					s_logger.log(Level.FINE, "Removing connection from cache: connection={0}", m_connectionManager);
					m_mapConnectionKeyToManager.remove(m_connectionManager.getKey());
					m_connectionManager.dispose();
				} else {
					s_logger.log(Level.FINER, "Connection scheduled for removal still active: connection={0}",
							m_connectionManager);
				}
			}
		}

	}

	/**
	 * Returns the shared manager for these credentials, creating it if needed, and registers the
	 * listener. The connection itself is created asynchronously, and the listener learns of it
	 * through connectionAvailable.
	 */
	JMSConnectionManager getConnection(String strBrokerURL, String strUsername, String strPassword, String strClientID,
			IConnectionListener connectionListener){
		ConnectionKey key = new ConnectionKey(strBrokerURL, strUsername, strPassword, strClientID);

		JMSConnectionManager connectionManager = null;
		//Get the thread lock and get the current manager from the list
		synchronized(m_objConnectionsMutex) {
			//Get the current connection
			connectionManager = m_mapConnectionKeyToManager.get(key);

			//If we don't have one then we create a new connection otherwise we add the listener to the current one
			if(connectionManager == null) {
				// The first listener is passed to the constructor instead of addListener, so a new
				// manager is never in the map with zero listeners.
				connectionManager = new JMSConnectionManager(m_connectionManagerListener, key, connectionListener);
				m_mapConnectionKeyToManager.put(key, connectionManager);
			} else {
				connectionManager.addListener(connectionListener);
			}
		}

		return connectionManager;
	}

	/**
	 * Gets a Hidden version of the string that can be sent back when using the toString of these types of objects.
	 * 
	 * @param string
	 *            The string that must be hidden
	 * @return get the hidden version of the string
	 */
	private static String getHiddenString(String string){
		// "." matches any character except line terminators, so "abc" becomes "***". Null is
		// returned as null.
		return (string == null) ? string : string.replaceAll(".", "*");
	}
}
