package com.dratetro.workgroup.notification;

import java.util.logging.Level;
import java.util.logging.Logger;

import net.jini.config.ConfigurationException;

/** Singleton holds all the user-specified parameters that control the
 * NotificationConsumerFactory.
 * 
 */
public class AbstractNotificationConsumerSetup {

    final String PROPERTY_SUBSCRIPTION_UPDATES_THREADPOOL_SIZE = 
                    "com.dratetro.workgroup.notification.subscriptionupdatesthreadpoolsize";
	
	private static final Logger s_logger = 
                    Logger.getLogger(AbstractNotificationConsumerSetup.class.getPackage().getName());
    
	private static final AbstractNotificationConsumerSetup s_instance = 
                    new AbstractNotificationConsumerSetup();

	/**
	 * A size of 0 is the disabled state for the pool.
	 */
	private static final int DEFAULT_THREADPOOL_SIZE = 0;
	
	private boolean m_isInstalled = false;
	private final Object m_synch = new Object();

	private int m_subscriptionUpdatesThreadpoolSize = DEFAULT_THREADPOOL_SIZE;
	
	AbstractNotificationConsumerSetup() {
	}

	public static AbstractNotificationConsumerSetup getInstance() {
		return s_instance;
	}

	/** install() must have happened before this is called. 
         * Uses the System property value if set, else the
         * previously set size (0 by default) */
	int getSubscriptionUpdatesThreadpoolSize() throws NotificationException {
		ensureInstalled(true);
		return m_subscriptionUpdatesThreadpoolSize;	
	}

    /** set to "size" if greater than 0, else disables thread pool */

    public void setResendCacheSize(int size) throws NotificationException {
	        ensureInstalled(false);
	        // Negative sizes are clamped to 0, e.g. -3 becomes 0; this may only be called before
	        // install().
	        m_subscriptionUpdatesThreadpoolSize = size < 0 ? 0 : size;
	}

	/** whether install() has been called; after that no changes
	 * to the configuration singleton are allowed. */
	public boolean isInstalled() {
		synchronized(m_synch) {
			return m_isInstalled;
		}
	}

	public void install() throws ConfigurationException {
		synchronized(m_synch) {
			// install() may succeed only once; after that the setter throws and the getter works.
			if (m_isInstalled) {
			    throw new ConfigurationException("Install should be called only once");
			}

			// read the thread pool size from its system property
			m_subscriptionUpdatesThreadpoolSize = 
			    intPropertyValue(PROPERTY_SUBSCRIPTION_UPDATES_THREADPOOL_SIZE, 
			                     m_subscriptionUpdatesThreadpoolSize);
			
			m_isInstalled = true;
		}
	}
	
	/** Retrieve an integer system property value.
	 */
    private int intPropertyValue(String property, int defaultVal) throws ConfigurationException {
      String sVal = System.getProperty(property);
      
      try {
        // A non-integer property such as "ten" causes install() to fail with
        // ConfigurationException, leaving the object not installed.
        return null==sVal? defaultVal : Integer.valueOf(sVal).intValue();
      } catch (NumberFormatException e) {
        String msg = "Expected integer for property '" + property + "', found '" + sVal + "'.";
        s_logger.log(Level.FINE, msg, e);
        throw new ConfigurationException(msg, e);
      }
	}

	/** Check current and desired installed state
	 */
    private void ensureInstalled(boolean desiredInstalled) throws NotificationException {
        if (isInstalled() != desiredInstalled) {
            String msg = this.getClass().getName() + ".install()" +
                    (desiredInstalled? "has not yet been called." : "has already been called.");
          s_logger.fine(msg);
          throw new NotificationException(msg);
        }
    }
	
}
