package com.dratetro.workgroup.notification;

import com.dratetro.workgroup.remoting.IServiceRegistrant;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jini.config.ConfigurationException;
import net.jini.core.lease.Lease;
import net.jini.core.lookup.ServiceID;

/*
 * Implements the UDP flavor of notifications for a notification producer.
 */
class UDPNotificationProducer extends AbstractNotificationProducer implements INotificationProducer, IRemoteUdpNotificationProducer {

   /** Our associated logger. */
   private static final Logger s_logger = Logger.getLogger(UDPNotificationProducer.class.getPackage().getName());
   
   /** Default subscription lease period (milliseconds). */
   private final static long DEFAULT_SUBSCRIPTION_LEASE_PERIOD = 1000 * 60 * 5; // 5 minutes.
   
   /** Actual subscription lease period for this JVM (milliseconds). */
   static long s_subscriptionLeasePeriod = DEFAULT_SUBSCRIPTION_LEASE_PERIOD;

   /*
    * Encapsulates data used for mapping between producer topic and consumer.
    */
   private static class UDPProducerLeaseData extends ProducerLeaseData {

      /** The request from the remote subscriber. */
      private UDPRemoteSubscriptionRequest m_request;

      UDPProducerLeaseData(UDPRemoteSubscriptionRequest request) {
         super(request.getFilter());
         m_request = request;
      }

      UDPNotificationConsumerInfo getConsumerInfo() {
         return m_request.getConsumerInfo();
      }
   }

   /* Encapsulates the synchronized queue and the maximum queue size. */
   private static class Queue {

      static final private int DEFAULT_MAXIMUM_QUEUE_SIZE = 32768;

      /** Synchronizes access to our queue, queue size, etc. */
      private final Object m_synchQueue = new Object();
      /**
       * The list of ( QueuedNotification ) to be sent. Serves as the
       * notification send queue.
       */
      private LinkedList m_list = new LinkedList();
      /**
       * User-settable max queue size - will be enforced unless user changes
       * it.
       */
      private int m_maxQueueSize = DEFAULT_MAXIMUM_QUEUE_SIZE;

      Queue() {
      }

      void enqueue(QueuedNotification queuedNotification) throws NotificationException {
         synchronized(m_synchQueue) {
            // Full queue rejects the new notification rather than dropping an old one; the caller
            // of trigger sees the exception.
            if(m_list.size() >= m_maxQueueSize) throw new NotificationException(
                  "Maximum queue size (" + String.valueOf(m_maxQueueSize) + ") exceeded.");
            m_list.addLast(queuedNotification);
         }
      }

      AbstractNotification dequeue() throws NoSuchElementException {
         synchronized(m_synchQueue) {
            // Throws NoSuchElementException when the list is empty; the send thread calls
            // dequeueAll instead, so this path is not used by the producer itself.
            return (AbstractNotification)m_list.removeFirst(); // O(1)
         }
      }

      LinkedList dequeueAll() {
         synchronized(m_synchQueue) {
            // Swaps in a fresh list so the caller drains the old one outside the lock while
            // trigger keeps enqueuing into the new one.
            LinkedList rv = m_list;
            m_list = new LinkedList();
            return rv;
         }
      }

      int size() {
         synchronized(m_synchQueue) {
            return m_list.size();
         }
      }

      int getMaxQueueSize() {
         synchronized(m_synchQueue) {
            return m_maxQueueSize;
         }
      }

      void setMaxQueueSize(int max) {
         synchronized(m_synchQueue)
         {
            // Zero or a negative limit would make every enqueue fail, so it is rejected; lowering
            // the limit below the current size does not drop queued items, it only blocks new ones
            // until the queue drains.
            if ( max <= 0 )
               throw new IllegalArgumentException( "max<=0" );
            m_maxQueueSize = max;
         }
      }
   }

   /*
    * Sends notifications to the subscribed remote consumers.
    */
   class SendThread extends Thread {

      /** True if thread has not yet been tagged for disposal. */
      private volatile boolean m_isRunning;

      /**
       * Constructor.
       */
      SendThread() {
         super("UDPNotificationProducer SendThread");
         // Daemon so a producer that is never disposed does not keep the JVM alive.
         setDaemon(true);
         m_isRunning = true;
      }

      /*
       * (non-Javadoc)
       * 
       * @see java.lang.Thread#run()
       */
      @Override
      public void run() {
         NotificationUtil.logThreadStarts(getName());
         try {
            while (m_isRunning) {
               try {
                  // Empty the entire queue, then send all notifications
                  // in the (local) queue.
                  LinkedList sendQueue;
                  // Waits on the producer lock, not the queue's own lock, because trigger calls
                  // notifyAll on m_synch after enqueuing.
                  synchronized (m_synch) {
                     // Loop guards against spurious wakeups and against notifyAll arriving for an
                     // already drained queue.
                     while (0 == m_queue.size()) {
                        try {
                           m_synch.wait();
                        } catch (InterruptedException e) {
                           s_logger.log( Level.FINE, "Producer send thread interrupted.", e);
                           // Interrupt comes from dispose; leaving here ends the thread even if
                           // notifications are still queued.
                           m_isRunning = false;
                           return;
                        }
                     }
                     sendQueue = m_queue.dequeueAll();
                  }
                  // Sending happens outside m_synch so trigger and getLeasedSubscription are not
                  // blocked for the duration of network sends and resend sleeps.
                  send(sendQueue);
               } catch (Throwable t) {
                  // Notification send failed; log and keep running.
                  NotificationUtil.logThreadContinuesAfterCatch(getName(), t);
               }
            }
         } catch (Throwable t) {
            NotificationUtil.logThreadStopsUnexpectedly(getName(), t);
         } finally {
            NotificationUtil.logThreadStops(getName());
         }
      }

      /**
       * Disposes of this thread.
       */
      void dispose() {
         m_isRunning = false;
         interrupt();
      }

      private void send(LinkedList sendQueue) {
         while (0 < sendQueue.size()) {
            // Check for thread interruption.
            if (Thread.currentThread().isInterrupted()) {
               return;
            }
            QueuedNotification queuedNotification = (QueuedNotification)sendQueue.removeFirst();
            try {
               UDPNotificationProducer.this.send(queuedNotification);
            } catch (NotificationException e) {
               s_logger.log( Level.FINE, "Notification send failed.", e);
            } finally {
               synchronized (m_synch) {
                  m_numUnsent--;
                  m_synch.notifyAll();
               }
            }
         }
      }
   }

   /** Synchronizes access to attributes and methods of this class. */
   private final Object m_synch = new Object();

   private final LeasingProducerTopicTable m_topicTable;
   private final SubscriptionLandlord m_landlord;

   private final Queue m_queue = new Queue();
   private DatagramChannel m_udpChannel;

   /** Notifications triggered and not yet handed to the send thread's sends; guarded by m_synch. */
   private int m_numUnsent = 0;

   /** Set once dispose() has been called; stops further send retries. */
   private volatile boolean m_disposeWasCalled = false;
   
   private SendThread m_sendThread;

   /**
    * Constructor.
    * 
    * @throws ConfigurationException
    *            if configuration-derived properties have problems.
    */
   UDPNotificationProducer(NotificationProducerFactory.Parms parms) throws ConfigurationException, NotificationException {
      super(parms);
      m_topicTable = new LeasingProducerTopicTable( parms.getTopicClasses(), NotificationTransportType.UDP );
      m_landlord = new SubscriptionLandlord( m_topicTable, NotificationUtil.getExporter( this ),
            s_subscriptionLeasePeriod );
      // Thread starts before the channel is opened; it only waits until trigger enqueues
      // something, so the null channel is not touched.
      m_sendThread = new SendThread();
      m_sendThread.start();
      openChannel();
      try {
         register();
      } catch (IServiceRegistrant.RegistrationException e) {
         throw new NotificationException( "Could not register producer for discovery.", e );
      }
   }

   /**
    * Disposes of this producer, its send thread and its UDP channel.
    */
   public void dispose() {
      s_logger.log( Level.FINE, "Disposing of UDP notification producer." );
      // Notifications triggered before dispose (such as a clean shutdown announcement) are sent
      // first; the wait is bounded so a stuck send cannot hold up the disposal.
      synchronized (m_synch) {
         long end = System.currentTimeMillis() + 2000;
         while (m_numUnsent > 0 && System.currentTimeMillis() < end) {
            try {
               m_synch.wait(100);
            } catch (InterruptedException e) {
               break;
            }
         }
      }
      // Set before taking the lock so a send loop already running outside the lock stops retrying
      // as soon as possible.
      m_disposeWasCalled = true;

      synchronized (m_synch) {
         unregister();
         m_sendThread.dispose();
         m_landlord.dispose();
         m_topicTable.dispose();
         try {
            // Closing while a send is in progress makes that send fail with
            // AsynchronousCloseException.
            m_udpChannel.close();
         } catch (IOException e) {
            s_logger.log( Level.FINE, "Error closing UDP channel.", e );
         }
      }
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.dratetro.workgroup.notification.INotificationProducer#getMaxQueueSize()
    */
   public int getMaxQueueSize() {
      return m_queue.getMaxQueueSize();
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.dratetro.workgroup.notification.INotificationProducer#setMaxQueueSize(int)
    */
   public void setMaxQueueSize(int max) {
      m_queue.setMaxQueueSize(max);
   }

   /**
    * Leases a subscription to the requested topic and filter.
    */
   public SubscriptionLeaseKit getLeasedSubscription(UDPRemoteSubscriptionRequest request) throws RemoteException,
         NotificationException {
      // Checked before locking so a bad request fails without touching the topic table.
      if ((request.getTopic() == null) || (request.getFilter() == null)) {
         throw new NotificationException(
               "getLeasedSubscription: topic and filter must both be nonnull");
      }
      Lease retLease;
      long retSeqNo;
      synchronized (m_synch) {
         if ( !m_topicTable.isSupported( request.getTopic() ) ) throw new NotificationException(
               "getLeasedSubscription: topic is unsupported by this notification producer" );

         UDPProducerLeaseData producerLeaseData = new UDPProducerLeaseData(
               request);
         retLease = m_landlord.getLease( request.getTopic(), producerLeaseData );
         // Sequence number is read under the same lock as the lease grant so the subscriber starts
         // from a number consistent with the lease it gets.
         retSeqNo = m_topicTable.getSequenceNumber( request.getTopic(), request.getFilter() );
      }
      SubscriptionLeaseKit leaseKit = new SubscriptionLeaseKit();
      leaseKit.m_lease = retLease;
      leaseKit.m_seqNo = retSeqNo;
      return leaseKit;
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.dratetro.workgroup.notification.INotificationProducer#trigger(com.dratetro.workgroup.notification.AbstractNotification)
    */
   public void trigger(AbstractNotification notification) throws NotificationException {
      synchronized (m_synch) {
         ServiceID sid = getServiceConfiguration().getServiceID();
         // Sequence number is taken and stamped under m_synch so numbers for one topic are
         // assigned in the same order the notifications are queued.
         NotificationUtil.setTemplateFields(notification, m_topicTable.getSequenceNumberPostIncrement(notification
               .getClass(), NotificationFilter.NO_FILTER), sid);
         if (!NotificationTransportType.UDP.canFilter()) {
            if (!NotificationFilter.NO_FILTER.equals(notification.getFilter())) {
               throw new IllegalArgumentException(
                     "UDPNotificationProducer: this version can only support NO_FILTER");
            }
         }
         // Serialized once here, on the caller's thread, so each consumer and each resend reuses
         // the same bytes.
         QueuedNotification queuedNotification = new QueuedNotification(notification, serializeNotification(notification));
         m_queue.enqueue(queuedNotification);
         m_numUnsent++;
         // break up wait
         m_synch.notifyAll();
      }
   }

   /*
    * Opens a new bound datagram channel; also used to replace a channel
    * that closed unexpectedly during a send.
    */
   private DatagramChannel openChannel() throws NotificationException {
      synchronized (m_synch) {
         try {
            DatagramChannel channel = DatagramChannel.open();
            // Default is used when the setup singleton has not been installed, because the getter
            // throws in that case.
            int requestedSendBufferSize = UDPNotificationProducerSetup.DEFAULT_UDP_SENDBUFFERSIZE;
             try {
                 requestedSendBufferSize = UDPNotificationProducerSetup.getInstance()
                     .getUDPSendBufferSize();
             }
             catch (NotificationException e) {
                 // Make sure we don't throw; fall back to the default size.
                 s_logger.log( Level.WARNING, "UDPNotificationProducer got exception in getUDPSendBufferSize", e);
             }
            channel.socket().setSendBufferSize(requestedSendBufferSize);
            s_logger.fine("UDP Notification Producer connecting to consumer.  SendBufferSize:"+channel.socket().getSendBufferSize()+", requested size:"+requestedSendBufferSize);
            // Port 0 lets the system pick a free local port on the host's address.
            channel.socket().bind(new InetSocketAddress(InetAddress.getLocalHost(), 0));
            s_logger.fine("Opened channel to socket " + channel.socket().getLocalSocketAddress().toString() + ".");
            // Replaces the shared channel so later sends use the reopened one.
            m_udpChannel = channel;
            return m_udpChannel;
         } catch (IOException e) {
            throw logAndWrap(e, Level.FINE, "Could not open datagram channel.");
         }
      }
   }

   private void send(QueuedNotification queuedNotification) throws NotificationException {
      Collection leases;
      synchronized (m_synch) {
         // Leases are looked up per notification at send time, so subscribers added after trigger
         // still receive it.
         leases = m_topicTable.getLeases( queuedNotification.m_class );
      }
      if ( 0 < leases.size() ) {
         ByteBuffer byteBuffer = (ByteBuffer)queuedNotification.m_serializedNotification;
         String suffix = " sending topic " + queuedNotification.m_class.getName() + " to " + leases.size()
               + " consumers.";
         s_logger.finest( "Begin " + suffix );
         send(byteBuffer, leases);
         s_logger.finest( "End " + suffix );
      } else {
         s_logger.finest( "Skipping send of queued notification because there are no listener leases to send to." );
      }
   }

   /**
    * Sends the serialized notification to the consumer of each lease.
    * 
    * @param byteBuffer
    *           serialized notification to be sent.
    * @param leases
    *           leases of the consumers to send to.
    * @throws NotificationException
    */
   private void send(ByteBuffer byteBuffer, Collection leases) throws NotificationException {
      DatagramChannel channel;
      synchronized (m_synch) {
         // Channel is copied under the lock; a reopen during this call only updates the local copy
         // and the field.
         channel = m_udpChannel;
      }

      // Attempts per consumer when the channel closes unexpectedly.
      final int MAX_RETRY_COUNT = 2;

      // Each notification goes to every consumer resendCount times; with the default of 2 and an
      // interval of 100 ms, every consumer gets two copies about 100 ms apart. A count of zero or
      // less sends nothing.
      int resendCount = UDPNotificationProducerSetup.getInstance().getNotificationResendCount();
      for (int iSend = 0; iSend < resendCount; iSend++) {
         for (Iterator it = leases.iterator(); it.hasNext();) {
            boolean bSent = false;
            LeasingProducerTopicTable.LeaseInfo leaseInfo = (LeasingProducerTopicTable.LeaseInfo)it.next();
            // At most MAX_RETRY_COUNT attempts per consumer, and only ClosedChannelException leads
            // to another attempt; other I/O errors abort the whole notification.
            for (int retry = 0; !bSent && !m_disposeWasCalled && retry < MAX_RETRY_COUNT; retry ++) {
               UDPProducerLeaseData leaseData = (UDPProducerLeaseData)leaseInfo.getProducerLeaseData();
               UDPNotificationConsumerInfo consumer = leaseData.getConsumerInfo();
               SocketAddress destAddr = consumer.getSocketAddress();
               //Rewind so we start transmittion at the beginning of the ByteBuffer
               //during retransmissions.
               byteBuffer.rewind();
               try {
                  s_logger.log( Level.FINEST, "Sending notification to ["+destAddr+"]" );
                  channel.send(byteBuffer, destAddr);
                  bSent = true;
               } catch (AsynchronousCloseException e) {
                  //<p>This exception occurs if <code>dispose</code> is called while sends are
                  // being made.</p>
                  throw logAndWrap(e, Level.FINE, "Dispose() called while still sending notifications.");
               } catch (ClosedChannelException e) {
                  //The channel closed unexpectedly.
                  if (retry + 1 >= MAX_RETRY_COUNT)
                     throw logAndWrap(e, Level.FINE, "Channel closed unexpectedly.");
                  s_logger.log(Level.FINE,"Channel closed unexpectedly. Opening another.",e);
                  channel = openChannel();
               } catch (IOException e) {
                  throw logAndWrap(e, Level.FINE, "I/O exception.");
               }
            } // Inner send retry loop.
         }
         // No sleep after the last pass.
         if (iSend + 1 < resendCount) {
            int resendInterval = UDPNotificationProducerSetup.getInstance().getNotificationResendInterval();
            try {
               // The interval is slept on the send thread, so every queued notification behind
               // this one is delayed by it.
               sleep(resendInterval);
            } catch (Throwable t) {
               // Ignored; proceed with the next resend.
            }
         }
      }
   }

   /**
    * Returns rather than throws so callers can write throw logAndWrap(...).
    */
   private static NotificationException logAndWrap(Throwable cause, Level level, String msg) {
      s_logger.log(level, msg, cause);
      return new NotificationException( msg, cause );
   }

   private static void sleep(int millis) throws InterruptedException {
      java.lang.Thread.sleep(millis);
   }

   private ByteBuffer serializeNotification(AbstractNotification notification) throws NotificationException {
      byte[] bytes;
      try {
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         ObjectOutputStream oos = new ObjectOutputStream( byteStream );
         oos.writeObject( notification );
         bytes = byteStream.toByteArray();
      } catch (IOException e) {
         throw new NotificationException( "Could not serialize notification.", e );
      }
      // Buffer wraps the array directly with position 0, ready for the first send.
      return ByteBuffer.wrap( bytes );
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.dratetro.workgroup.notification.INotificationProducer#getTransportType()
    */
   public NotificationTransportType getTransportType() throws RemoteException, NotificationException {
      return NotificationTransportType.UDP;
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.dratetro.workgroup.notification.INotificationProducer#getSequenceNumber(java.lang.Class)
    */
   public long getSequenceNumber(Class topic) throws RemoteException, NotificationException {
      return getSequenceNumber(topic, NotificationFilter.NO_FILTER);
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.dratetro.workgroup.notification.INotificationProducer#getSequenceNumber(java.lang.Class,
    *      com.dratetro.workgroup.notification.NotificationFilter)
    */
   public long getSequenceNumber(Class topic, NotificationFilter filter) throws RemoteException, NotificationException {
      long ret;
      synchronized (m_synch) {
         if (!getTransportType().canFilter() && !NotificationFilter.NO_FILTER
               .equals( filter )) {
            throw new IllegalArgumentException("filters other than NO_FILTER are not yet supported");
         }
         ret = m_topicTable.getSequenceNumber( topic, filter );
      }
      // Negative means the topic table has no entry for this topic and filter yet.
      if (ret < 0) {
         throw new NotificationException("Topic " + topic + "and filter: " + filter + " not leased yet in this producer");
      }
      return ret;
   }

   // ///////////////////////////////////////////////////////////////////////////
   
   /**
    * For unit testing.
    */
   LeasingProducerTopicTable debugGetProducerTopicTable() {
      return m_topicTable;
   }
   /**
    * For unit testing.
    */
   static long debugGetSubscriptionLeaseMilliseconds() {
      return s_subscriptionLeasePeriod;
   }
   /**
    * For unit testing.
    */
   static void debugSetSubscriptionLeaseMilliseconds( long subscriptionLeasePeriod ) {
      s_subscriptionLeasePeriod = subscriptionLeasePeriod;
   }
   
}
