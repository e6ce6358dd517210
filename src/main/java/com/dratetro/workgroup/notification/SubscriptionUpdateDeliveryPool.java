package com.dratetro.workgroup.notification;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used by AbstractNotificationConsumer to deliver updates to subscribers.
 * If there is more than one consumer in this virtual machine, only one queue is used.
 * 
 * @see AbstractNotificationConsumer
 */
public class SubscriptionUpdateDeliveryPool
{
    // singleton
    private SubscriptionUpdateDeliveryPool(int numThreads)
    {
        // Each call builds a new pool, so getInstance must be the only caller to keep a single
        // pool per virtual machine.
        m_threadPool = new ThreadPool(getClass().getName(), numThreads);
    }
    
    /**
     * Adds an update that will be delivered to the subscribers by a thread
     * of the pool.
     * 
     * @param updateType   type of the update
     * @param info         additional info for the update
     * @param courierList  list of couriers to deliver the update to
     * 
     * @see AbstractNotificationConsumer.DeliveryJob
     */
    void addJob(SubscriptionUpdateType updateType, Object info, ArrayList<Object> courierList)
    {
        final AbstractNotificationConsumer.DeliveryJob job =
            new AbstractNotificationConsumer.DeliveryJob(updateType, info, courierList);
        // Enqueueing under the same lock as initialization serializes all submissions from every
        // consumer sharing this pool.
        synchronized(s_sync)
        {
            m_threadPool.addToThreadPoolQueue(
                new Runnable()
                {
                    public void run()
                    {
                        // The job runs on a pool thread, so subscribers receive updates
                        // asynchronously to the caller of addJob.
                        job.doIt();
                    }
                });
        }
    }

    /**
     * @return the instance if there are threads to do work, or null
     * @see #s_instance
     */
    public static SubscriptionUpdateDeliveryPool getInstance()
    {
        synchronized (s_sync)
        {
            // A size of zero or less, or a configuration failure, leaves the instance null, so the
            // lookup is retried on every later call.
            if (SubscriptionUpdateDeliveryPool.s_instance == null)
            {
                int numThreads = 0;
                try
                {
                    numThreads = AbstractNotificationConsumerSetup.getInstance().getSubscriptionUpdatesThreadpoolSize();
                    
                    // Callers must handle a null result: with no configured threads no pool is
                    // created and updates have no shared queue.
                    if(numThreads > 0)
                    {
                        SubscriptionUpdateDeliveryPool.s_instance =
                            new SubscriptionUpdateDeliveryPool(numThreads);
                        s_logger.info("To deliver subscription updates, this process is using a shared threadpool with #threads:" + numThreads);
                    }
                }
                catch(NotificationException e)
                {
                    // Failure is only logged; the method then returns null rather than propagating
                    // the exception.
                    s_logger.log(Level.SEVERE, "cannot get configuration information.", e);
                }
            }
            return SubscriptionUpdateDeliveryPool.s_instance;
        }
    }
    
    // synchronizes singleton initialization
    private final static Object s_sync = new Object();
    
    // instance
    private static SubscriptionUpdateDeliveryPool s_instance = null;
    
    // logger
    private final static Logger s_logger = Logger.getLogger(SubscriptionUpdateDeliveryPool.class.getName());
    
    // threadpool
    private ThreadPool m_threadPool = null;
    
}
