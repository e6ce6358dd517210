package com.dratetro.workgroup.notification;

import java.util.logging.Level;
import java.util.logging.Logger;

import net.jini.config.ConfigurationException;

/*
 * Provides methods of configuring the UDP producer.
 */
public class UDPNotificationProducerSetup {
  
   private static final Logger s_logger = Logger.getLogger(UDPNotificationProducerSetup.class.getPackage().getName());
  
   /**
    * Single shared setup for the JVM; all producers read the same settings.
    */
   private static final UDPNotificationProducerSetup s_instance = new UDPNotificationProducerSetup(); 

   private boolean m_isInstalled = false;
   
   private final Object m_synch = new Object();
   
   private int m_notificationResendInterval 
      = DEFAULT_NOTIFICATION_RESEND_INTERVAL;
   private int m_notificationResendCount 
      = DEFAULT_NOTIFICATION_RESEND_COUNT;
   private int m_sendBufferSize
       = DEFAULT_UDP_SENDBUFFERSIZE;

    /** The interval between repeated sends of a notification,
    *  in milliseconds.
    */
   static final int DEFAULT_NOTIFICATION_RESEND_INTERVAL = 100;
   /**
    * An integer specifying how many times the UDP producer will send a
    * notification to remote consumers.  By default, this number is 2.
    */
   static final int DEFAULT_NOTIFICATION_RESEND_COUNT = 2;
   /**
    * An integer specifying the size in bytes of the UDP send buffer.
    * By default, this number is 65536 bytes.
    */
   static final int DEFAULT_UDP_SENDBUFFERSIZE = 65536;
   /**
    * The property name used to request the UDP notification resend interval.
    */
   static final String PROPERTY_NOTIFICATION_RESEND_INTERVAL 
      = "com.dratetro.workgroup.notification.resend.interval";
   /**
    * property used to request the UDP notification resend count.
    */
   static final String PROPERTY_NOTIFICATION_RESEND_COUNT 
      = "com.dratetro.workgroup.notification.resend.count";
   /**
    * property used to request the UDP notification send buffer size.
    */
   static final String PROPERTY_UDP_SENDBUFFERSIZE 
       = "com.dratetro.workgroup.notification.udp.sendbuffersize";

   UDPNotificationProducerSetup() {
   }
  
   /**
    * Returns the one and only instance of this class.
    * 
    * @return the one and only instance of this class.
    */
   public static UDPNotificationProducerSetup getInstance() {
      return s_instance;
   }

   /**
    * Returns the current notification resend interval in milliseconds.
    * 
    * @return the current notification resend interval in milliseconds.
    */
   int getNotificationResendInterval() throws NotificationException {
      synchronized (m_synch) {
         // Getters require install to have run, so a producer created before install fails when it
         // reads these values.
         ensureInstalled(true);
         return m_notificationResendInterval;
      }
   }

   /**
    * Returns the notification resend count.
    * 
    * @return the notification resend count.
    */
   int getNotificationResendCount() throws NotificationException {
      synchronized (m_synch) {
         ensureInstalled(true);
         return m_notificationResendCount;
      }
   }

   /**
    * Sets the UDP notification resend interval.
    * 
    * @param interval
    *           the UDP notification resend interval to set (milliseconds)
    */
   public void setNotificationResendInterval(int interval) throws NotificationException {
      synchronized (m_synch) {
         // Setters are only allowed before install; afterwards they throw, and install then
         // overwrites any value set here with the system property if one is present.
         ensureInstalled(false);
         m_notificationResendInterval = interval;
      }
   }

   /**
    * Sets the UDP notification resend count.
    * 
    * @param count
    *           the resend count to set
    */
   public void setNotificationResendCount(int count) throws NotificationException {
      synchronized (m_synch) {
         ensureInstalled(false);
         m_notificationResendCount = count;
      }
   }

   /**
    * Returns the run-time setting of the UDP send buffer size.
    *
    * @return the run-time setting of the UDP send buffer size.
    */
   int getUDPSendBufferSize() throws NotificationException
   {
      synchronized (m_synch) {
         ensureInstalled(true);
         return m_sendBufferSize;
       }
   }

   /**
    * Sets a run-time setting for the UDP send buffer size
    *
    * @param size the size of the UDP send buffer
    */
   public void setUDPSendBufferSize(int size) throws NotificationException
   {
      synchronized (m_synch) {
         ensureInstalled(false);
         m_sendBufferSize = size;
       }
   }

   /**
    * Returns true iff this setup singleton has been installed.
    * 
    * @return true iff this setup singleton has been installed.
    */
   public boolean isInstalled() {
      synchronized (m_synch) {
         return m_isInstalled;
      }
   }

   /**
    * Installs configurable settings for the notification producer. Installation must happen
    * before any UDP notification producer is constructed.
    * 
    * @throws ConfigurationException
    */
   public void install() throws ConfigurationException {
      synchronized (m_synch) {
         if (m_isInstalled) {
            // A second install is an error rather than a reload of the properties.
            throw new ConfigurationException("Install should be called only once");
         }

         // Each current value is the fallback, so a value set before install stays when its
         // property is absent.
         m_notificationResendInterval = intPropertyValue(
               PROPERTY_NOTIFICATION_RESEND_INTERVAL, 
               m_notificationResendInterval);
         m_notificationResendCount = intPropertyValue(
               PROPERTY_NOTIFICATION_RESEND_COUNT, 
               m_notificationResendCount);
         m_sendBufferSize = intPropertyValue(
                 PROPERTY_UDP_SENDBUFFERSIZE, 
                 m_sendBufferSize);
         
         m_isInstalled = true;
      }
   }

   private int intPropertyValue(String property, int defaultVal) throws ConfigurationException {
      String sVal = System.getProperty(property);
      try {
         // Integer.valueOf rejects blanks and surrounding spaces, which become a
         // ConfigurationException below.
         return null == sVal ? defaultVal : Integer.valueOf(sVal).intValue();
      } catch (NumberFormatException e) {
         String msg = "Expected integer for property '" + property + "', found '" + sVal + "'.";
         s_logger.log(Level.FINE,msg,e);
         throw new ConfigurationException(msg,e);
      }
   }

   private void ensureInstalled(boolean desiredInstalled) throws NotificationException {
      // isInstalled takes m_synch again; that is allowed because the lock is reentrant for the
      // thread already holding it.
      if (isInstalled() != desiredInstalled) {
         String msg = getClass().getName() + ".install()"
            + (desiredInstalled ? "has not yet been called." : "has already been called.");
         s_logger.fine(msg);
         throw new NotificationException(msg);
      }
   }
}
