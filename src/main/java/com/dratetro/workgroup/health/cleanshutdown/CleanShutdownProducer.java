/*
 * Announces a clean shutdown of a health provider by sending a CleanShutdownNotification over a
 * UDP notification producer. startProducer records the provider id, creates the producer and
 * registers a shutdown hook; stopProducer sends the notification carrying that id, then disposes
 * and clears the producer. The hook calls stopProducer at JVM exit, so after a successful explicit
 * stop the hook finds no producer and sends nothing. Both methods lock the instance, so the hook
 * and an explicit call never interleave.
 */
package com.dratetro.workgroup.health.cleanshutdown;

import com.dratetro.workgroup.notification.INotificationProducer;
import com.dratetro.workgroup.notification.NotificationException;
import com.dratetro.workgroup.notification.NotificationProducerFactory;
import com.dratetro.workgroup.notification.NotificationTransportType;

import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jini.core.lookup.ServiceID;

public class CleanShutdownProducer {

    private static final Logger s_logger = Logger.getLogger(CleanShutdownProducer.class.getPackage().getName());

    /**
     * Null before start, after a failed creation and after a successful stop; stopProducer treats
     * null as nothing to send.
     */
    private INotificationProducer m_notificationProducer;
    
    private ServiceID m_healthProviderID;
    
  
     
    
     /**
     * Constructor
     */
    public CleanShutdownProducer() {
    	// for use if non-clean exit
		m_shutdownThread.setDaemon(true);
	}    
    
    
	/**
	 * A second call can register the same hook thread again, which Runtime rejects with
	 * IllegalArgumentException.
	 */
	public synchronized void startProducer(ServiceID healthProviderID) {
	   s_logger.info("Start notification producer, health provider id: " + healthProviderID);
	   m_healthProviderID = healthProviderID;
        try {
            m_notificationProducer = NotificationProducerFactory.createProducer(NotificationTransportType.UDP,
                new Class[] { CleanShutdownNotification.class });
            // add in case someone does a jvm shutdown
            Runtime.getRuntime().addShutdownHook(m_shutdownThread);
        }
        catch (NotificationException e) {
           s_logger.log(Level.SEVERE, "Unable to start notification producer", e);
        }
	}
	
	public synchronized void stopProducer() {
	   s_logger.info("Stop notification producer, health provider id: " + m_healthProviderID);
	   
        if ( m_notificationProducer != null) {
            try {
               CleanShutdownNotification note = new CleanShutdownNotification( new CleanShutdownNotification.Payload(m_healthProviderID) );
               s_logger.info("Sending CleanShutdownNotification : " + note);
               // Trigger comes before dispose; if it throws, the producer stays set, so the hook
               // tries again at exit.
               m_notificationProducer.trigger(note);
               m_notificationProducer.dispose();
               m_notificationProducer = null;
            }
            catch (RemoteException e) {
               s_logger.log(Level.SEVERE, "Unable to stop notification producer and send out clean shutdown notification", e);
            }
            catch (NotificationException e) {
               s_logger.log(Level.SEVERE, "Unable to stop notification producer and send out clean shutdown notification", e);
            }
        }
	}
	
	
	/**
	 * Built by a field initializer, which runs before the constructor body, so the setDaemon call
	 * there already sees this thread.
	 */
	final private Thread m_shutdownThread = new Thread(  
        new Runnable() {
            public void run() {
               s_logger.info("Starting Thread : CleanShutdown - ShutdownHook");
               try { stopProducer(); }
               catch (Exception e) {
                   // the clean shutdown notification could not be sent
                   s_logger.log(Level.WARNING,  "Unable to send clean shutdown.", e);
               }
               finally {
                   s_logger.info("Thread Stopped : CleanShutdown - ShutdownHook");
               }
            }
        }, 
        "CleanShutdown - ShutdownHook"
    );
	
}
