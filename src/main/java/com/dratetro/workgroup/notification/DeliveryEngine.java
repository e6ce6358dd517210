package com.dratetro.workgroup.notification;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * Engine which delivers notifications to a target consumer.  Handles delivery using a fixed number of queues with 
 * a 1 to 1 queue to thread ratio.  Messages of a given class are associated with the same queue to preserve ordering.
 *
 */
class DeliveryEngine
{
    private final Object m_synchMaps;
    private Hashtable m_mapTopicToQ; // Class -> Integer
    private LinkedList[] m_mapQToTopics; // array (1 per Q) of LinkedList's of Class
    private LinkedList[] m_queues; // array of LinkedList's of AbstractNotification
    private QueueHandler[] m_queueHandlers; // array of QueueHandler's
    /**
     * Per-queue count of messages assigned but not yet taken by the handler. It can run ahead of
     * the list size because it is raised before the message is appended.
     */
    private NumElements[] m_qSizes; 
    private final int m_numQueues;
    private volatile boolean m_isRunning;
    private IPackageNotificationConsumer m_consumer;
    
    /**
     * Element count of a queue, readable without synchronizing on the queue itself.
     *
     */
    private class NumElements
    {
        // volatile so reads do not need to synch on the queue it represents
        private volatile int m_numElts = 0;
        
        NumElements() 
        { }
        
        /**
         * inc and dec are only called while holding m_synchMaps, since ++ and -- on a volatile are
         * not atomic.
         */
        void inc()
        {
            m_numElts++;
        }
        
        void dec()
        {
            m_numElts--;
        }
        
        int get()
        {
            return m_numElts;
        }
    }
    
    DeliveryEngine(IPackageNotificationConsumer consumer, int numDeliveryQueues) 
    {
        // Checked only when assertions are enabled. With zero queues, handleMessage would fail on
        // m_qSizes[0].
        assert numDeliveryQueues > 0 : "DeliveryEngine should be created with positive numDeliveryQueues";
        m_synchMaps = new Object();
        m_isRunning = true;
        m_consumer = consumer;
        
        m_numQueues = numDeliveryQueues;
        m_mapTopicToQ = new Hashtable();
        m_mapQToTopics = new LinkedList[numDeliveryQueues];
        m_queues = new LinkedList[numDeliveryQueues];
        m_queueHandlers = new QueueHandler[numDeliveryQueues];
        m_qSizes = new NumElements[numDeliveryQueues];
        
        for (int i = 0; i < numDeliveryQueues; i++)
        {
            m_mapQToTopics[i] = new LinkedList();
            m_queues[i] = new LinkedList();
            m_queueHandlers[i] = new QueueHandler(i);
            m_qSizes[i] = new NumElements(); 
        }
    }
    
    /**
     * Outsider entry point for delivering message to the DeliveryEngine.  At this point, it can be assumed that 
     * the notification delivery filter on the consumer has passed this notification.
     * @param message to send
     */
    void handleMessage(AbstractNotification message)
    {
        Class topic = message.getClass();
        
        // obtain locks on maps for updating
        Integer ixQInteger;
        synchronized (m_synchMaps)
        {
            // do updating inside synch because multiple incoming threads
            // could be hitting this code and operating on this message's topic
            // at the same time, and I don't want to allocate to different queues.
            // Notifications need to be delivered in the order received for their topic. Furthermore,
            // I want to push off the synch on the queue until the rest of the DeliveryEngine
            // is sure to be updated for allocation so that it won't have to block.
            
            // find which queue of delivery handlers this topic is associated with.
            // Notifications of a given topic need to queued in the same Q so that 
            // they are delivered in the same order that they were received in.
            ixQInteger = (Integer)m_mapTopicToQ.get(topic);

            if (null == ixQInteger)
            {
                // find the least busy one.
                int ixBestQ = 0;
                int bestQSize = m_qSizes[0].get();
                // Picks the smallest count, stopping early at an empty queue; ties go to the
                // lowest index. Counts [3,0,0] pick queue 1.
                for (int i=1; i < m_numQueues && bestQSize != 0; i++)
                {
                    if (m_qSizes[i].get() < bestQSize)
                    {
                        ixBestQ = i;
                        bestQSize = m_qSizes[i].get();
                    }
                }    
                
                // map this class to that Q.
                ixQInteger = new Integer(ixBestQ);
                m_mapTopicToQ.put(topic, ixQInteger);
        
                // update this Q's reversem mapping list.
                m_mapQToTopics[ixBestQ].add(topic);            
            }
            // Counted under the map lock so a handler cannot see a zero count and release this
            // topic before the message is appended below.
            m_qSizes[ixQInteger.intValue()].inc();
        }
        
        LinkedList queue = m_queues[ixQInteger.intValue()];
        
        // now add to it.
        synchronized (queue)
        {
            queue.addLast(message);
            queue.notifyAll();
        }
    }

    /**
     * Handlers waiting on an empty queue return at once. One busy delivering finishes that message
     * and then sees m_isRunning false. Messages still queued are not delivered.
     */
    void dispose()
    {    	
        // By setting m_isRunning to false and interrupting, each waiting handler thread will
        // stop.
        m_isRunning = false;    	
        for (int i = 0; i < m_numQueues; i++)
        {
            m_queueHandlers[i].interrupt();
        }
    }

    
    /**
     * Thread which delivers the notifications of one queue to the consumer in order.  Whenever its queue
     * is empty it releases its topic assignments so those topics can be assigned to the least busy queue again.
     */
    private class QueueHandler extends Thread
    {
        private final int m_ixQ;
        
        QueueHandler(int ix) 
        {
            m_ixQ = ix;
            setName("QueueHandler thread for queue #" + ix);
            setDaemon(true);
            start();        
        }
        
        public void run()
        {
            NotificationUtil.logThreadStarts(getName());
            try
            {
                while (m_isRunning)
                {
                    try
                    {
                        AbstractNotification notification = null;
                        
                        // wait on the Q for the next message
                        LinkedList myQ = m_queues[m_ixQ];
                        
                        // Lock order is queue then m_synchMaps. Never take a queue lock while
                        // holding m_synchMaps, or this nested block can deadlock.
                        synchronized(myQ)
                        {
                            // wake up see if there's anything to do
                            while (myQ.size() == 0)
                            {
                                synchronized(m_synchMaps)
                                {
                                    LinkedList myTopics = m_mapQToTopics[m_ixQ];
                                    // Topics are released only when nothing is pending: the list
                                    // is empty and no message is counted in flight. Ordering still
                                    // holds because no earlier message of these topics remains, so
                                    // they may be reassigned to the least busy queue.
                                    if (myTopics.size() > 0 && m_qSizes[m_ixQ].get() == 0)
                                    {
                                        for (int i = 0; i < myTopics.size(); i++)
                                        {
                                            Class topic = (Class)myTopics.get(i);
                                            m_mapTopicToQ.remove(topic);
                                        }
                                        m_mapQToTopics[m_ixQ] = new LinkedList();
                                    }
                                }
                                // nothing to process - allow thread to wait again until new work is ready
                                try
                                {
                                    myQ.wait();    // wait till it's our turn                       
                                }
                                catch (InterruptedException e)
                                {
                                    // being asked to stop or shutdown.
                                    m_isRunning = false;
                                    return;
                                }
                            }
                            
                            // there's something to do
                            try
                            {
                                notification = (AbstractNotification)myQ.removeFirst();
                            }
                            catch (NoSuchElementException e)
                            {
                                notification = null;
                            }
                        } // unlock
                        
                        if (null != notification)
                        {
                            synchronized (m_synchMaps)
                            {
                                // Delivery runs outside both locks so a slow consumer blocks
                                // neither producers nor the maps.
                                m_qSizes[m_ixQ].dec();
                            }
                            m_consumer.deliverNotification(notification);
                        }
                    }            
                    catch (Throwable t)
                    {
                        // An exception from the consumer is logged and the handler moves on to the
                        // next message.
                        NotificationUtil.logThreadContinuesAfterCatch(getName(), t);
                    }
                }
            }
            catch (Throwable t)
            {
                NotificationUtil.logThreadStopsUnexpectedly(getName(), t);
            }
            finally
            {
                NotificationUtil.logThreadStops(getName());
            }
        }        
    }
}
