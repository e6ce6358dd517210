package com.dratetro.workgroup.notification;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jini.core.lease.Lease;
import net.jini.core.lookup.ServiceID;
import net.jini.core.lookup.ServiceItem;
import net.jini.lease.LeaseListener;
import net.jini.lease.LeaseRenewalEvent;

/**
 * Class to keep track of information (mostly lease) about an
 * individual subscription for a specified producer service.  Instances
 * are used by UDPNotificationConsumer as part of the
 * UDPTransportInformation class.  One instance is created for
 * each subscription between the consumer and some producer.
 *<p>
 * The class provides methods that the consumer uses to query the
 * object, as well as a method to allow the object to clean itself
 * up when the subscription is no longer wanted.
 *<p>
 * The subscription lease is obtained from the producer and handed to
 * the consumer for renewal.  When the lease cannot be renewed, the
 * object is told so through its LeaseListener interface, informs the
 * consumer and marks itself as dead.
 *<p>
 * Getting and cancelling the lease is done on a shared thread pool,
 * so that a producer that is not responding cannot block the consumer
 * while it is trying to subscribe.
 */
public class UDPSubscriberInformation
  implements LeaseListener
{
    private final ServiceItem m_producer;
    private final IRemoteUdpNotificationProducer m_udpProducer;
    private final Class m_topic;
    private final NotificationFilter m_filter;
    private final UDPNotificationConsumer m_consumer;
    private final DatagramSocket m_socket;
    /**
     * Written only by the pool thread in LeaseGetter; readers outside m_leaseSync still see the
     * latest value because the field is volatile.
     */
    private volatile Lease m_lease;
    /**
     * Set once LeaseGetter gives up; together with m_lease it ends the wait in LeaseForgetter, so
     * it must be set on every failure path or dispose waits forever.
     */
    private volatile boolean m_leaseSetFailed = false;
    private final Object m_leaseSync = new Object();
    /**
     * true if the instance thinks it still represents a valid subscription.
     */
    private volatile boolean m_isAlive = true;
    private final Logger m_logger = Logger.getLogger(this.getClass().getName());

    private static final int DEFAULT_NUM_THREADS = 20;
    /**
     * Shared by all instances and created lazily by the first constructor under
     * s_threadpool_synch; its size is fixed from then on.
     */
    private static ThreadPool s_threadpool = null;
    private static final Object s_threadpool_synch = new Object();

    UDPSubscriberInformation(UDPNotificationConsumer consumer,
                             ServiceItem producer,
                             Class topic, NotificationFilter filter,
                             DatagramSocket socket)
    {
        // initialize the threadpool if necessary
        synchronized(s_threadpool_synch) {
            if (null == s_threadpool) {
                int threadpoolSize;
                try {
                    threadpoolSize = UDPNotificationConsumerSetup.getInstance().getSubscriberThreadCount();
                }catch(NotificationException e) {
                    threadpoolSize = DEFAULT_NUM_THREADS;
                }
                // A configured count of zero or less is replaced by the default rather than
                // creating an unusable pool.
                if (threadpoolSize < 1) {
                    m_logger.warning("illegal size for UDPSubscriberInformation threadpool; "+
                                     "using default:"+DEFAULT_NUM_THREADS);
                    threadpoolSize = DEFAULT_NUM_THREADS;
                }
                s_threadpool = new ThreadPool("UDPSubscriberInformation threadpool", threadpoolSize);
            }
        }

        m_consumer = consumer;
        m_topic = topic;
        m_filter = filter;
        m_producer = producer;
        m_socket = socket;
        assert producer.service instanceof IRemoteUdpNotificationProducer
            : "UDPSubscriberInformation: bad type";
        m_udpProducer = (IRemoteUdpNotificationProducer) producer.service;
        // A null lease means "not yet known"; LeaseForgetter waits on m_leaseSync until it turns
        // non-null or m_leaseSetFailed is set.
        m_lease = null;

        // Lease assigning done on private thread to avoid blocking due to misbehaved producers
        s_threadpool.addToThreadPoolQueue(new LeaseGetter());
    }

    boolean isAlive() {return m_isAlive;}

    /**
     * Called when the UDPNotificationConsumer wants to get rid of the UDPSubscriberInfo.
     * Takes care of cancelling the subscription lease and informing
     * the consumer that the producer is unavailable.
     */
    void dispose() {
        // Queued behind the LeaseGetter on the same pool, and it blocks until that getter has
        // finished, so dispose right after construction still cancels the lease.
        s_threadpool.addToThreadPoolQueue(new LeaseForgetter());
    }

    Class getTopic() {return m_topic;}

    ServiceItem getProducer() {return m_producer;}

    NotificationFilter getFilter() {return m_filter;}

    Lease getLease() {
        synchronized(m_leaseSync) {return m_lease;}
    }

    DatagramSocket getSocket() {return m_socket;}

    ////////////// LeaseListener interface //////////////////

    /**
     * Called back when the LeaseRenewalManager fails to renew the lease.
     * Informs the consumer of the failure and marks the subscription as dead.
     * @param event the event that describes the lease renewal failure
     */
    public void notify(LeaseRenewalEvent event) {
        m_logger.log(Level.WARNING,
                     "UDPSubscriberInformation: for producer:"+m_producer.serviceID+
                     ", LeaseRenewalManager failed to renew lease for "+
                     "topic: " + m_topic + ", filter: "+m_filter+
                     ", exception:"+event.getException(),
                     event.getException());
        // The consumer is told before the subscription is marked dead, so callers checking isAlive
        // can still see it as alive while the update is delivered.
        m_consumer.deliverUpdate(m_topic, m_filter, m_producer.serviceID,
                                 SubscriptionUpdateType.LEASE_RENEWAL_FAILED,
                                 event);

        // mark our subscription as dead
        m_isAlive = false;
    }

    //////////  END LeaseListener interface ///////


    // code to run on the pool thread; its purpose in life is to get
    // the lease so that a rogue producer cannot block us
    private class LeaseGetter
        implements Runnable
    {
        public void run() {
            SubscriptionLeaseKit leaseKit = null;

            try {
                InetSocketAddress myInetSocketAddress = m_consumer.getSocketAddress();
                assert myInetSocketAddress != null
                    : "LeaseGetter.run: null socket address";

                UDPNotificationConsumerInfo info =
                    new UDPNotificationConsumerInfo(myInetSocketAddress);
                UDPRemoteSubscriptionRequest request =
                    new UDPRemoteSubscriptionRequest(info, m_topic, m_filter);

                // first try to get a reference to the lease
                try {
                    if (m_udpProducer == null) {
                        m_logger.warning("UDP Producer is null in LeaseGetter.run!");
                    }
                    // If m_udpProducer is null this throws, and the catch below marks the
                    // subscription dead.
                    leaseKit = m_udpProducer.getLeasedSubscription(request);
                } catch(Exception e) {
                    // if we can't get the lease for some reason, there is
                    // probably a communication problem with the producer,
                    // or possible the producer is dead.  So ignore
                    // the producer and move on.
                    m_logger.log(Level.WARNING,
                               "UDPSubscriberInformation.LeaseGetter.run; error getting lease "+
                               "for producer " + m_udpProducer +
                               "may be gone (UDPSI will be marked dead)"+
                               ": " + e, e);
                    m_isAlive = false;
                }

                // Inform the consumer about availability first, so that
                // the listener never gets unavailability before availability.
                try {
                    // Sent even when getting the lease failed, so a later unavailability update is
                    // never the first one a listener sees.
                    m_consumer.deliverUpdate(m_topic, m_filter, m_producer.serviceID,
                                             SubscriptionUpdateType.PRODUCER_AVAILABLE,
                                             m_producer);
                } catch(Throwable th) {
                    m_logger.log(Level.WARNING,
                               "UDPSubscriberInformation.LeaseGetter.run; error informing "+
                               "Consumer about producer: "+
                               th, th);
                }

                if (m_isAlive && null != leaseKit) {
                    Lease leaseTemp = leaseKit.m_lease;

                    // add with the lease renewal manager
                    m_consumer.addSubscriptionLease(leaseTemp, UDPSubscriberInformation.this);
                    // it worked, so record the lease
                    synchronized(m_leaseSync) {
                        m_lease = leaseTemp;
                        m_leaseSync.notifyAll();
                    }
                } else {
                    // couldn't get a lease
                    synchronized(m_leaseSync) {
                        m_leaseSetFailed = true;
                        m_leaseSync.notifyAll();
                    }
                }
            } catch(Exception e) {
                m_logger.log(
                    Level.SEVERE,
                    "LeaseGetter.run: terminating exception:" + e, e);
                synchronized(m_leaseSync) {
                    m_leaseSetFailed = true;
                    m_leaseSync.notifyAll();
                }
            }
        }
    }


    // code to run on the pool thread; its purpose in life is to cancel
    // the subscription lease, if it exists, and report the producer as unavailable.
    private class LeaseForgetter
        implements Runnable
    {
        public void run() {
            // prepare the update info in case we need it
            final ServiceItem producer = m_producer;
            final ServiceID sid = NotificationUtil.getServiceID(m_producer);
            final Class topic = m_topic;
            final NotificationFilter filter = m_filter;

            // wait until LeaseGetter has either set the lease or failed
            Lease leaseToCancel = null;
            synchronized(m_leaseSync) {
                // Loops to handle spurious wakeups; an interrupt is only logged, and the wait
                // resumes.
                while(!m_leaseSetFailed && m_lease == null) {
                    try {
                        m_leaseSync.wait();
                    }catch(Exception e) {
                        m_logger.log(Level.WARNING,
                                   "UDPSubscriberInformation: wait interrupted:" + e, e);
                    }
                }
                // If getting the lease failed, no lease is cancelled and no unavailability update
                // is sent, though the subscription is still marked dead.
                if (!m_leaseSetFailed)
                    leaseToCancel = m_lease;
            }

            if (null != leaseToCancel) {
                m_consumer.cancelSubscriptionLease(leaseToCancel);
                // inform the consumer that the producer is gone.
                m_consumer.deliverUpdate(topic, filter, sid,
                                         SubscriptionUpdateType.PRODUCER_UNAVAILABLE,
                                         producer);
            }
            m_isAlive = false;
        }
    }

}
