package com.dratetro.workgroup.notification;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The UDP inbox stores UDP packets (containing serialized <tt>AbstractNotification</tt>
 * data) that are to be delivered to the <tt>UDPNotificationConsumer</tt> 
 * object to which the inbox belongs.  The inboxes only job is to receive and 
 * deserialize packets and deliver them.
 */
class UDPInbox
{
    /**
     * Gathers and manages performance statistics for this <tt>UDPInbox</tt>.
     */
    public class UDPInboxStats
    {
        /**
         * Each counter is written by one thread only: the first two by the receiver thread, the
         * other three by the deserializing thread. dispose() reads them for its summary.
         */
        public volatile int m_numReadFromSocket;
        public volatile int m_numPutToRawQ;
        public volatile int m_numTakenFromRawQ;
        public volatile int m_numDelivered;
        public volatile int m_numDups;
    }
    
    /**
     * The receiver thread blocks in receive() on this socket. dispose() closes it, and that is
     * what wakes the receiver and ends it.
     */
    private final DatagramSocket m_socket;
    
    /** 
     * The <tt>UDPNotificationConsumer</tt> object that owns this
     * <tt>UDPInbox</tt>.
     */
    private final UDPNotificationConsumer m_consumer;
    
    /** 
     * A queue containing raw UDP packets data (i.e., each entry in the queue
     * is a copy of the byte[] containing the data that was sent in a UDP
     * packet.
     */
    private final LinkedList m_rawQueue;
    
    /**
     * Used by the UDPInbox to decide when to stop running.  ReceiverThread and
     * DeserializeAndEnqueueThread will continue to run as long as this flag is
     * true.
     */
    private volatile boolean m_isRunning = true;
    
    /**
     * A data structure used to cache notification IDs for previously delivered
     * (or queued for delivery) notifications, in order to identify dups.
     */
    private final DupDetector m_dupDetector;
    
    /** Thread that receives UDP packets; will be named 
     * "UDPInbox ReceiverThread". 
     */
    private ReceiverThread m_receiverThread;

    /** Thread that deserializes raw UDP notification data and delivers
     * the notifications, either directly to the consumer or through the
     * delivery engine.  This thread is named "UDPInbox
     * DeserializeAndDeliverThread".
     */
    private DeserializeAndEnqueueThread m_deserializeAndEnqueueThread;

    /** Statistics for this UDPInbox */
    private final UDPInboxStats m_stats;

    /** Object to deliver incoming notifications; maintains a thread pool */
    private DeliveryEngine m_deliveryEngine;
    
    /**
     * Used to put out log messages.
     */
    private final Logger m_logger = Logger.getLogger(getClass().getName());
    
    /** Default cache size in number of notifications */
    private static final int DEFAULT_DUP_CACHESIZE = 100;
    
    /** Default number of threads for the engine delivering notifications */
    private static final int DEFAULT_DELIVERY_THREAD_COUNT = 10;
    
    /**
     * Constructs a new <tt>UDPInbox</tt> with the given owner and socket.  The
     * newly constructed <tt>UDPInbox</tt> immediately launches the threads
     * that will perform the tasks described in the class comments.
     * 
     * @param consumer The <tt>UDPNotificationConsumer</tt> that owns this 
     *        <tt>UDPInbox</tt>.
     * @param socket The <tt>DatagramSocket</tt> to be used by this inbox
     * for receiving UDP packets.
     * @postcondition This <tt>UDPInbox</tt> is initialized.
     */
    UDPInbox(UDPNotificationConsumer consumer, DatagramSocket socket)
    {
        // The consumer's constructor passes this inbox itself as the owner, and the deserializing
        // thread asks it for the alternate class loader.
        m_consumer = consumer;
        m_socket = socket;
        // The queue is guarded by its own monitor. The receiver appends at the tail and the
        // deserializer removes from the head, so packets are processed in arrival order.
        m_rawQueue = new LinkedList();
        m_stats = new UDPInboxStats();
        
        // figure out size of duplication cache
        int cacheSize = DEFAULT_DUP_CACHESIZE;
        // The setup getters throw until install() has run. The default above then stands.
        try
        {
            // get size from setup interface
            cacheSize = UDPNotificationConsumerSetup.getInstance().getResendCacheSize();
        }
        catch (NotificationException e)
        {
            // configuration is probably not installed; use default
        }
        // Zero or negative configured sizes fall back to the default, so DupDetector always gets a
        // size of at least 1. Once setup is installed, its own default (10) applies instead of
        // DEFAULT_DUP_CACHESIZE.
        if (cacheSize < 1)
        {
            m_logger.warning("illegal resend cache size " 
                           + "specified; using default:" + DEFAULT_DUP_CACHESIZE);
            cacheSize = DEFAULT_DUP_CACHESIZE;
        }
        m_dupDetector = new DupDetector(cacheSize);

        // engine that issues notifications
        int numDeliveryThreads = DEFAULT_DELIVERY_THREAD_COUNT;
        try
        {
            numDeliveryThreads = 
                UDPNotificationConsumerSetup.getInstance().getDeliveryThreadCount();
        }
        catch (NotificationException e)
        {
            // probably the configuration was not installed
        }
        // A count below 1 is not an error. It selects synchronous delivery on the deserializing
        // thread, so a slow listener then holds up every packet behind it in the raw queue.
        if (numDeliveryThreads < 1)
        {
            m_deliveryEngine = null; // we'll do deliver in this thread
        }
        else
        {
            m_deliveryEngine = new DeliveryEngine(m_consumer, numDeliveryThreads);
        }
        
        // create thread to receive packets into buffer
        m_receiverThread = new ReceiverThread();
        
        // create thread to deserialize notifications from byte array received 
        // on the wire & deliver them on the DeserializeAndEnqueueThread
        m_deserializeAndEnqueueThread = new DeserializeAndEnqueueThread();
        
        // Both threads start only after every field they read has been assigned.
        m_receiverThread.start();
        m_deserializeAndEnqueueThread.start();
    }
    
    /**
     * Returns statistics gathered by this inbox
     * 
     * @return Statistics
     */
    UDPInboxStats getStats()
    {
        return m_stats;
    }
    
    /**
     * Shuts down the UDPInbox, causing its threads to exit
     */
    void dispose()
    {
        // Clear the flag first so neither loop starts another pass. The interrupt wakes the
        // deserializer out of wait(). Closing the socket makes the receiver's blocked receive()
        // throw SocketException.
        m_isRunning = false;
        m_receiverThread.interrupt();
        m_deserializeAndEnqueueThread.interrupt();
        if (m_deliveryEngine != null)
        {
            m_deliveryEngine.dispose();
        }
        m_socket.close();
        
        // some summary statistics gathered by this inbox
        m_logger.info("-----UDPINBOX.DISPOSE SUMMARY STATISTICS:");
        m_logger.info("read from socket:" + m_stats.m_numReadFromSocket);
        m_logger.info("put to Raw Queue:" + m_stats.m_numPutToRawQ);
        m_logger.info("taken from Raw Queue:" + m_stats.m_numTakenFromRawQ);
        m_logger.info("delivered:" + m_stats.m_numDelivered);
        m_logger.info("dups:" + m_stats.m_numDups);
        // Entries still queued here are not processed, because both loops end once m_isRunning is
        // false.
        m_logger.info("left on raw queue:" + m_rawQueue.size());
    }
    
    // ------------------------------
    // Private Implementation Classes
    // ------------------------------
    
    /**
     * This thread receives UDP packets and places them in the raw queue.
     */
    private class ReceiverThread extends Thread
    {
        /**
         * One buffer is reused for every receive(), which is why each payload is copied out before
         * it is queued.
         */
        byte [] m_buffer = null;
        DatagramPacket m_packet;
        
        ReceiverThread()
        {
            setName("UDPInbox ReceiverThread");
            setDaemon(true);
            try
            {
                // The buffer is sized from the socket's receive buffer, which the consumer sets
                // from setup. A datagram longer than the packet's length is truncated by
                // receive().
                m_buffer = new byte[m_socket.getReceiveBufferSize()];
            }
            catch (SocketException e)
            {
                m_logger.log(Level.WARNING,
                    "unable to get receive buffer size; using default 0x10000",
                    e);
                m_buffer = new byte[0x10000];
            }
            m_packet = new DatagramPacket(m_buffer, m_buffer.length);
        }
        public void run()
        {
            NotificationUtil.logThreadStarts(getName());
            
            try {
                while (m_isRunning)
                {
                    try {
                        m_socket.receive(m_packet);
                        ++m_stats.m_numReadFromSocket;
                        // packets with empty content are excluded
                        // from further processing
                        if (m_packet.getLength() > 0)
                        {
                            // Copy exactly getLength() bytes. The next receive() overwrites
                            // m_buffer, so queueing the buffer itself would change entries already
                            // queued.
                            byte [] bytesRead = new byte[m_packet.getLength()];
                            System.arraycopy(m_packet.getData(), 0,
                                             bytesRead, 0, m_packet.getLength());
                            synchronized(m_rawQueue)
                            {
                                m_rawQueue.addLast(bytesRead);
                                // This wakes the deserializing thread waiting on the same monitor.
                                m_rawQueue.notifyAll();
                            }
                            ++m_stats.m_numPutToRawQ;
                        }
                    }
                    catch (java.net.SocketException se)
                    {
                        // dispose closes the socket, immediately throwing
                        // a SocketException here.  Handle it here and
                        // terminate (gracefully, without re-throwing)
                        m_logger.log(Level.INFO,
                            "UDPInbox ReceiverThread got SocketException (probably shutting down); exiting.",
                            se);
                        // Clearing the shared flag also stops the deserializing loop on its next
                        // check.
                        m_isRunning = false;
                        break;
                    }
                    catch (Throwable t)
                    {
                        // Any other failure is logged and reception continues, so one bad packet
                        // does not stop the thread.
                        NotificationUtil.logThreadContinuesAfterCatch(getName(), t);
                    }
                }
            }
            catch (Throwable t)
            {
                NotificationUtil.logThreadStopsUnexpectedly(getName(), t);
            }
            finally {
                NotificationUtil.logThreadStops(getName());
            }
        } // run
    } // ReceiverThread
    
    /**
     * This thread takes raw data off the raw data queue, deserializes into
     * notifications, and submits each notification to the delivery engine
     * (unless the notification is a duplicate delivery).
     */
    private class DeserializeAndEnqueueThread extends Thread
    {
        DeserializeAndEnqueueThread()
        {
            setName("UDPInbox DeserializeAndDeliverThread");
            setDaemon(true);
        }

        public void run()
        {
            boolean wasInterrupted = false;
            NotificationUtil.logThreadStarts(getName());
            
            try {
                while (m_isRunning)
                {
                    try {
                        AbstractNotification notification = null;
                        byte [] packetBytes;
                        synchronized(m_rawQueue)
                        {
                            // A loop rather than an if, so that a wakeup with nothing queued waits
                            // again.
                            while (m_rawQueue.size() == 0)
                            {
                                try {
                                    m_rawQueue.wait();
                                }
                                catch (InterruptedException ix)
                                {
                                   // An interrupt from dispose() ends the thread from inside the
                                   // wait. The finally block still logs the stop.
                                   wasInterrupted = true;
                                   m_isRunning = false;
                                   return;
                                }
                                
                            }
                            try {
                                packetBytes = (byte [])m_rawQueue.removeFirst();
                            }
                            catch (NoSuchElementException nsee)
                            {
                                // should be impossible after checking the size
                                // inside the synchronized block
                                assert wasInterrupted : "rawQueue empty after checking size in synchronized block??";
                                packetBytes = null;
                            }
                        }
                        
                        // packetBytes is null only if removeFirst() failed.
                        if (null != packetBytes)
                        {
                            ++m_stats.m_numTakenFromRawQ;
                            // is AltClassLoader set?
                            ClassLoader alt = m_consumer == null ? null : m_consumer.getAltLoader();
                            
                            // handle presence of alt Classloader.
                            // Give NotificationUtils a loader with no other capabilities.
                            // If we fail to deserialize try again, this time with
                            // the alt loader.
                            notification = NotificationUtil.readNotificationFromBuffer(
                                    null, packetBytes, 0, packetBytes.length, 
                                    (alt != null));
                            if ( notification == null && alt != null)
                            {
                                notification = NotificationUtil.readNotificationFromBuffer(
                                        alt, packetBytes, 0, packetBytes.length, 
                                        false);
                            }
                                
                        }

                        // A packet that decodes to null is dropped. It counts as taken from the
                        // queue but neither delivered nor a dup.
                        if (null != notification)
                        {
                            // this call to isDup will take the notification
                            // identifier and add it to the list of notification
                            // identifiers recently seen.  the first call will
                            // return false, and all subsequent calls with the
                            // same id should return true.
                            if (! m_dupDetector.isDup(notification))
                            {
                                if (m_deliveryEngine == null)
                                {
                                    // just do delivery in this thread
                                    m_consumer.deliverNotification(notification);
                                }
                                else
                                {
                                    // hand the notification off to the
                                    // delivery engine
                                    m_deliveryEngine.handleMessage(notification);
                                }
                                // With an engine, this counts hand-offs to the engine, not
                                // finished listener calls.
                                ++m_stats.m_numDelivered;
                            } 
                            else 
                            {
                                ++m_stats.m_numDups;
                            }
                        } // if (null != notification)
                    } // try
                    catch (Throwable t)
                    {
                        // A failure on one packet is logged and the thread moves on to the next.
                        NotificationUtil.logThreadContinuesAfterCatch(getName(), t);
                    }
                } // while (m_isRunning)
            }
            catch (Throwable t)
            {
                NotificationUtil.logThreadStopsUnexpectedly(getName(), t);
            }
            finally {
                NotificationUtil.logThreadStops(getName());
            }
        } // run
    } // DeserializeAndEnqueueThread
}
