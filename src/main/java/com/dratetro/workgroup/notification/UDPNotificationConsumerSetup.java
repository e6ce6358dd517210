package com.dratetro.workgroup.notification;

import java.util.logging.Level;
import java.util.logging.Logger;

import net.jini.config.ConfigurationException;

/**
 * Manages setup values for UDP notification
 * 
 *
 */
public class UDPNotificationConsumerSetup
{
    /**
     * These defaults apply once setup is installed and no property overrides them. Users who read
     * setup before install fall back to their own defaults instead.
     */
    protected static final int DEFAULT_RESEND_CACHE_SIZE      = 10;
    protected static final int DEFAULT_SUBSCRIBER_THREAD_COUNT = 10;
    protected static final int DEFAULT_RENEWAL_THREAD_COUNT = 20;
    protected static final int DEFAULT_DELIVERY_THREAD_COUNT = 10;
    protected static final int DEFAULT_UDP_RECEIVEBUFFERSIZE = 64*1024;
    
    static final String PROPERTY_RESEND_CACHE_SIZE =
        "com.dratetro.workgroup.notification.resend.cache.size";
    
    static final String PROPERTY_SUBSCRIBER_THREAD_COUNT =
        "com.dratetro.workgroup.notification.subscriber.thread.count";
    
    static final String PROPERTY_RENEWAL_THREAD_COUNT =
        "com.dratetro.workgroup.notification.renewal.thread.count";

    static final String PROPERTY_DELIVERY_THREAD_COUNT =
        "com.dratetro.workgroup.notification.delivery.thread.count";

    static final String PROPERTY_UDP_RECEIVEBUFFERSIZE =
        "com.dratetro.workgroup.notification.udp.receivebuffersize";

    private static final Logger s_logger = Logger.getLogger(
            UDPNotificationConsumerSetup.class.getPackage().getName());
    
    /**
     * The instance is created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final UDPNotificationConsumerSetup s_instance =
        new UDPNotificationConsumerSetup();

    // setters may only be called before 'install', getters only after it.
    // 'install' and 'isInstalled' synchronize on m_synch.

    private boolean       m_isInstalled = false;
    private final Object  m_synch   = new Object();

    private int           m_resendCacheSize = DEFAULT_RESEND_CACHE_SIZE;
    private int           m_SubscriberThreadCount = DEFAULT_SUBSCRIBER_THREAD_COUNT;
    private int           m_RenewalThreadCount = DEFAULT_RENEWAL_THREAD_COUNT;
    private int           m_deliveryThreadCount = DEFAULT_DELIVERY_THREAD_COUNT;
    private int           m_receiveBufferSize = DEFAULT_UDP_RECEIVEBUFFERSIZE;

    UDPNotificationConsumerSetup()
    {
    }
    /**
     * Returns the single instance of UDPNotificationConsumerSetup present in
     * the present JVM.
     * 
     * @return the single instance of UDPNotificationConsumerSetup 
     */
    public static UDPNotificationConsumerSetup getInstance()
    {
        return s_instance;
    }

    int getResendCacheSize() throws NotificationException
    {
        // Getters throw until install() has run. Callers catch NotificationException and fall back
        // to their own defaults.
        ensureInstalled(true);
        return m_resendCacheSize;
    }

    /**
     * Sets the size of the cache used to detect duplicate notifications.
     * 
     * @param size
     *           the number of notifications to be cached.
     */
    public void setResendCacheSize(int size) throws NotificationException
    {
        // Setters throw once install() has run, so values can only change before install.
        ensureInstalled(false);
        m_resendCacheSize = size;
    }

    int getSubscriberThreadCount() throws NotificationException
    {
        ensureInstalled(true);
        return m_SubscriberThreadCount;
    }
    
    /**
     * Sets the number of threads to be used by UDPNotificationProducer for 
     * communication with UDPNotificationConsumer for subscription, renewal, 
     * and subscription update operations.  The value should be equal to at 
     * least the number of consumers with which this producer is expected to 
     * communicate.
     * 
     * @param count the number of threads to be used by UDPNotificationProducer for 
     * communication with UDPNotificationConsumer.
     */
    public void setSubscriberThreadCount(int count) throws NotificationException
    {
        ensureInstalled(false);
        m_SubscriberThreadCount = count;
    }

    int getRenewalThreadCount() throws NotificationException
    {
        ensureInstalled(true);
        return m_RenewalThreadCount;
    }
    
    /**
     * Sets the number of threads to be used by UDPNotificationConsumer for 
     * renewing subscriptions.  The value should be equal to the number of
     * subscribers or less (but greater than 0).
     * 
     * @param count the number of threads to be used by UDPNotificationConsumer for 
     * renewing subscriptions.
     */
    public void setRenewalThreadCount(int count) throws NotificationException
    {
        ensureInstalled(false);
        m_RenewalThreadCount = count;
    }

    int getDeliveryThreadCount() throws NotificationException
    {
        ensureInstalled(true);
        return m_deliveryThreadCount;
    }
    
    /**
     * Sets the number of threads to be used by UDPNotificationConsumer for 
     * delivery of notifications to INotificationListener instances.  The value
     * should be equal to at least the number of listeners using this 
     * UDPNotificationConsumer (but greater than 0).
     * 
     * @param count the number of threads to be used by UDPNotificationConsumer for 
     * delivery of notifications to INotificationListener instances.
     */
    public void setDeliveryThreadCount(int count) throws NotificationException
    {
        ensureInstalled(false);
        m_deliveryThreadCount = count;
    }

    int getUDPReceiveBufferSize() throws NotificationException
    {
        ensureInstalled(true);
        return m_receiveBufferSize;
    }
    
    /**
     * Sets the size of the UDP network receive buffer in bytes to be used by
     * UDPNotificationConsumer.
     * 
     * @param size of the UDP network receive buffer in bytes.
     */
    public void setUDPReceiveBufferSize(int size) throws NotificationException
    {
        ensureInstalled(false);
        m_receiveBufferSize = size;
    }

    /**
     * Tells you whether install has been run. If not, the other operations should not
     * be executed and install must be run first.
     * @return true if installed; false otherwise
     */
    public boolean isInstalled()
    {
        synchronized(m_synch)
        {
            return m_isInstalled;
        }

    }
    /**
     * Applies values from the system properties to the setup values.
     * Should <b>only be called once</b>; should <b>only be called when
     * isInstalled() returns false</b>.
     */
    public void install() throws ConfigurationException
    {
        synchronized(m_synch)
        {
            // A second install throws, so the properties are read at most once.
            if (m_isInstalled)
            {
                throw new ConfigurationException("Install should be called only once");
            }

            // Each current value, whether a default or one given to a setter, is only a fallback:
            // a set system property overrides it. For example, setResendCacheSize(50) followed by
            // the property value "20" gives 20.
            m_resendCacheSize = intPropertyValue(PROPERTY_RESEND_CACHE_SIZE, m_resendCacheSize);
            m_SubscriberThreadCount = intPropertyValue(PROPERTY_SUBSCRIBER_THREAD_COUNT,
                    m_SubscriberThreadCount);
            m_RenewalThreadCount = intPropertyValue(PROPERTY_RENEWAL_THREAD_COUNT,
                    m_RenewalThreadCount);
            m_deliveryThreadCount = intPropertyValue(PROPERTY_DELIVERY_THREAD_COUNT,
                    m_deliveryThreadCount);
            m_receiveBufferSize = intPropertyValue(PROPERTY_UDP_RECEIVEBUFFERSIZE,
                    m_receiveBufferSize);
            
            // The flag is set only after every property has parsed. If one throws, earlier fields
            // may already be updated, but setup stays uninstalled, so the setters and install()
            // can still be used.
            m_isInstalled = true;
        }
    }

    private int intPropertyValue(String property, int defaultVal)
    throws ConfigurationException
    {
        String sVal = System.getProperty(property);
        try
        {
            // Any integer is accepted here, including zero and negatives. Range checks are left to
            // the users of each value, as UDPInbox does with values below 1.
            return null == sVal ? defaultVal  : Integer.valueOf(sVal).intValue();
        }
        catch (NumberFormatException x)
        {
            String msg =
                "Expected integer for property '" + property
              + "', found '" + sVal + "'.";

            s_logger.log(Level.FINE, msg, x);
            throw new ConfigurationException(msg, x);
        }
    }

    /**
     * Getters pass true and setters pass false. The mismatch raises NotificationException, not an
     * assertion.
     */
    private void ensureInstalled(boolean desiredInstalled) throws NotificationException
    {
        if (isInstalled() != desiredInstalled)
        {
            String msg =
                getClass().getName() + ".install()" +
                (desiredInstalled ? "has not yet been called." : "has already been called.");

            s_logger.fine(msg);
            throw new NotificationException(msg);
        }
    }
}
