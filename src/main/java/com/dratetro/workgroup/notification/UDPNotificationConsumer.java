package com.dratetro.workgroup.notification;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import net.jini.core.lease.Lease;
import net.jini.core.lookup.ServiceID;
import net.jini.core.lookup.ServiceItem;
import net.jini.lease.LeaseListener;

/*
 * UDPNotificationConsumer takes care of receiving packages sent via UDP.
 */

class UDPNotificationConsumer 
       extends AbstractNotificationConsumer
       implements IPackageConsumerLeasing
{   
    /**
     * The inbox is created in the constructor and lives until dispose().
     */
    private UDPInbox             m_inbox;
    /**
     * This stays null if socket creation fails in the constructor. getSocketAddress then returns
     * null.
     */
    private DatagramSocket       m_socket;

    private DefaultConsumerLeasing m_defaultConsumerLeasing = new DefaultConsumerLeasing();
    
    /**
     * Constructor of UDPNotificationConsumer
     */
    UDPNotificationConsumer()
            throws NotificationException
    {
        super(NotificationTransportType.UDP);
        
        // A failure here is logged, not thrown. Construction continues and the inbox is still
        // created.
        try
        {
            // create a new open receiver socket for this consumer
            m_socket = new DatagramSocket();
            
            // the receive buffer size can be configured through
            // UDPNotificationConsumerSetup
            int requestedReceiveBufferSize = 64*1024;
            // If setup is not installed, a warning is logged and the 64*1024 default above is
            // kept.
            try
            {
                // get configured or default
                requestedReceiveBufferSize =
                    UDPNotificationConsumerSetup.getInstance().getUDPReceiveBufferSize();
            }
            catch (NotificationException nx)
            {
                m_logger.log(Level.WARNING,
                        "UDPNotificationConsumer constructor got exception in " +
                            "getUDPReceiveBufferSize",
                        nx);
                // we'll use the default specified above
            }
            
            // set the receive buffer size accordingly
            m_socket.setReceiveBufferSize(requestedReceiveBufferSize);
            // The platform may grant a size other than the one requested, so both are logged.
            // UDPInbox sizes its packet buffer from the granted value.
            m_logger.fine("UDP Notification consumer accepting connection from producer." +
                    "  ReceiveBufferSize:" + m_socket.getReceiveBufferSize() +
                    ", requested size:" + requestedReceiveBufferSize);

        }
        catch (Exception e)
        {
            m_logger.log(Level.SEVERE, "error creating DatagramSocket:" + e, e);
        }
            
        // the UDPInbox manages its own threads to receive raw bytes, convert
        // packets to notification objects, and deliver notification objects
        // to this consumer
        m_inbox = new UDPInbox(this, m_socket);
    }


    /**
     * Returns statistics accumulated by this UDPNotificationConsumer during 
     * its lifetime.
     * 
     * @return Statistics for this UDPNotificationConsumer 
     */
    UDPInbox.UDPInboxStats getInboxStats()
    {
        final UDPInbox.UDPInboxStats stats;
        // This returns the inbox's live stats object, so its counters keep changing after it is
        // returned.
        synchronized(m_synch)
        {
            stats = m_inbox.getStats();
        }
        return stats;
    }
    
    /**
    * Subscribes a notification specified by the parameter.
    * The method searches all known producers for the criteria requested. For all active
    * systems matching the criteria a lease is obtained. If such a producer becomes
    * available, unavailable or updated later, the listener is informed about changes.
    * 
    * @param parms The topic, filter, producer ID and listeners of the subscription
    * 
    * @return The created Subscription object
    */
    public Subscription subscribe(Subscription.Parms parms)
    {
        Class                   topic = parms.getTopic();
        
        super.startListeningForProducers(topic);
        
        NotificationFilter      filter            = parms.getFilter();
        ServiceID               producerID        = parms.getProducerID();
        INotificationListener   notificationListerner = parms.getNotificationListener();
        ISubscriptionUpdateListener updateListener     = parms.getUpdateListener();
        super.checkSubscribeParameters(topic, filter, producerID, notificationListerner, updateListener);

        Subscription returnSub = new Subscription(this, null, parms);
        // make sure there's no conflict with another specific subscription
        super.checkSpecificSubscription(returnSub);
        
        // The subscription table and per-producer subscriber infos are updated together under
        // m_synch, so producerAdded/producerRemoved cannot interleave with them.
        synchronized (m_synch)
        {
            // add new subscription to the subscription table
            m_subscriptionTable.addSubscription(returnSub);
            
            // create UDPSubscriberInformation for this subscription for each
            // producer that matches the topic and filter of the subscription
            // listed in the produer table.
            Iterator itProducers = m_producerTable.getIteratorForTopic(topic);
            // since this is a new subscription, we can just assume that if an UDP
            // subscriber info for a specific producer/topic/filter does not yet
            // exist, the subscriber does not exist.  if the subscriber exists,
            // and the incoming subscription is not a duplicate, that will be
            // detected by the specificSub logic above
            while (itProducers.hasNext())
            {
                ServiceItem producer = (ServiceItem) itProducers.next();
                UDPTransportInformation udpti =
                   (UDPTransportInformation) m_producerTable.getTransportInfo(producer);
                udpti.purgeDeadSubscribers();
                // this should be true; however, if the producer proxy is poorly
                // implemented, if might ignore requests for non-specific
                // subscriptions
                if (super.subscriptionRequiresProducer(returnSub, producer))
                {
                    // do we already have a UDPSubscriberInfo for this topic,
                    // filter, producer?
                    if (udpti.hasLease(topic, filter))
                    {
                        // inform client that this producer is available for the subscription
                        deliverUpdateForOneSubscription(returnSub,
                                                        NotificationUtil.getServiceID(producer),
                                                        SubscriptionUpdateType.PRODUCER_AVAILABLE,
                                                        producer);
                    }
                    else
                    {
                        // create new UDPSubscriberInformation and add to
                        // the producer info. 
                        UDPSubscriberInformation udpsi = new UDPSubscriberInformation(this, producer,
                                     topic, filter, m_socket);
                        // A new subscriber info is created only when no lease exists yet for this
                        // topic and filter. Later subscriptions with the same pair share it.
                        udpti.addSubscriber(udpsi);
                    }
                }
            }
        }
        
        return returnSub;
    }
    
    public void dispose()
           throws NotificationException,RemoteException
    {
        synchronized (m_synch)
        {
            // Under the lock, the base class is disposed first, then the inbox (threads stop,
            // socket closes), then the lease handling.
            super.dispose();
            m_inbox.dispose();
            m_defaultConsumerLeasing.dispose();
        }
    }

    public NotificationTransportType getTransportType()
    {
        return NotificationTransportType.UDP;
    }


    public void unsubscribe(Subscription subscription)
    {
        // With assertions disabled, a null subscription fails at getTopic() with a
        // NullPointerException.
        assert(subscription != null) : "UDPNotificationConsumer.unsubscribe: null Subscription?";
        
        synchronized (m_synch)
        {
            Class matchTopic = subscription.getTopic();
            NotificationFilter filter = subscription.getFilter();
            
            // remove the subscription in any case ... if it's not in the table
            // we won't have found it.
            m_subscriptionTable.removeSubscription(subscription);
            
            // are there still any subscriptions with the same topic/filter?
            // if so, we can't cancel the lease
            
            // note:  specific check will always return false, since we already
            // searched the table without that subscription in the list
            Iterator itNonSpecificSubs = 
                m_subscriptionTable.getIteratorOverSubscriptions(matchTopic, filter, null);
            // The lease is kept as long as any non-specific subscription with the same topic and
            // filter remains.
            if (!itNonSpecificSubs.hasNext())
            {
                // we can kill off the lease, assuming none of the specific
                // lease subscriptions are using it
                Iterator itProducers = 
                    m_producerTable.getIteratorForTopic(matchTopic);
                while (itProducers.hasNext())
                {
                    ServiceItem producer = (ServiceItem) itProducers.next();
                    ServiceID producerID = NotificationUtil.getServiceID(producer);
                    UDPTransportInformation udpti =
                        (UDPTransportInformation) m_producerTable.getTransportInfo(producer);
                    udpti.purgeDeadSubscribers();
                    // look for a non-specific lease subscriber for the matchTopic
                    // & filter
                    Iterator itLeaseSubscribers = udpti.getIteratorOverSubscribers();
                    while (itLeaseSubscribers.hasNext())
                    {
                        UDPSubscriberInformation udpsi = 
                            (UDPSubscriberInformation) itLeaseSubscribers.next();
                        if (udpsi.getTopic().equals(matchTopic) &&
                            udpsi.getFilter().equals(filter))
                        {
                            // specific subscribers rely on non-specific
                            // lease subscribers, so make sure we don't
                            // have any specific subscribers for this
                            // producer before dropping the lease
                            Iterator itSubscriptions = 
                                m_subscriptionTable.getIteratorOverSubscriptions(
                                    matchTopic, filter, producerID);
                            if (!itSubscriptions.hasNext())
                            {
                                // no specific subscribers are using this lease 
                                // subscriber
                                // dispose the subscriber info object, which
                                // cancels the lease
                                udpsi.dispose();
                                // remove subscription from udp transport
                                // information
                                itLeaseSubscribers.remove();
                            }
                            // Only the first matching subscriber per producer is considered. It is
                            // kept if a specific subscription for this producer still relies on
                            // it.
                            break;
                        }
                    } // for each lease subscriber for the current producer   
                    
                } // for each producer for the topic
            } // there are no more subscriptions with the same topic/filter
            
        } // end synchronized (m_synch)
        
    } // end unsubscribe()


    /**
     * Deals with the event when a new producer is introduced in the system.
     * If a new producer is found, matching one of the open subscriptions
     * or already matching a subscription it is added to the producer table.
     */
    public void producerAdded(ServiceItem producer)
    {
        m_logger.fine("UDP ProducerAdded:" + producer.serviceID);
        
        synchronized (m_synch)
        {
            // A producer already in the table is ignored, so repeated discovery events do not
            // create duplicate subscriber infos.
            if(m_producerTable.getServiceItem(producer.serviceID) != null)
            {
                return;
            }
    
            // create leases for the new producer for all matching subscriptions
            Vector topicVector = new Vector();
            Vector filterVector = new Vector();
            
            // The two vectors are filled in parallel: element i of each forms one topic/filter
            // pair.
            getMatchingTopicsFilters(producer, topicVector, filterVector);
            
            // The transport info is filled completely before it is added to the producer table,
            // all under m_synch.
            UDPTransportInformation udpti = new UDPTransportInformation();
            
            for (int i = 0; i < topicVector.size(); i++) 
            {
                Class topic = (Class) topicVector.elementAt(i);
                NotificationFilter filter = (NotificationFilter) filterVector.elementAt(i);
            
                UDPSubscriberInformation udpsi = 
                    new UDPSubscriberInformation(this, producer, topic, filter, m_socket);
                        udpti.addSubscriber(udpsi);
            }
            
            // add the producer info to the table.
            m_producerTable.add(producer, udpti);
        } // end synchronized
    }

    /**
     * When a producer is not available any more it must be removed.
     * A lost lease results in a producer down event.
     */
    public void producerRemoved(ServiceItem producer)
    {
        m_logger.fine("UDP ProducerRemoved:" + producer.serviceID);
        
        synchronized (m_synch)
        {
            // An unknown producer is ignored, so a repeated removal event is harmless.
            if(m_producerTable.getServiceItem(producer.serviceID) == null)
            {
                return;
            }
        
            UDPTransportInformation udpti = 
                (UDPTransportInformation) m_producerTable.getTransportInfo(producer);
            Iterator it = udpti.getIteratorOverSubscribers();
            while (it.hasNext())
            {
                UDPSubscriberInformation udpsi = (UDPSubscriberInformation) it.next();
                Lease lease = udpsi.getLease();
                // A subscriber without a lease has nothing to remove from lease tracking.
                if (lease != null)
                {
                    removeSubscriptionLease(lease);
                }
            }
            
            // inform user that producer is not available any more
            deliverUpdate(NotificationUtil.getServiceID(producer),
                    SubscriptionUpdateType.PRODUCER_UNAVAILABLE,
                    producer);
            // and remove the producer from the table
            m_producerTable.remove(producer);
            
        } // end synchronized
    }

    public void producerChanged(ServiceItem producer)
    {
        // Changes are only logged. The producer table and the leases are left as they are.
        m_logger.fine("UDP ProducerChanged (may be dup since we introduced multiple " +
               "ProducerMonitors):" + producer.serviceID);
    }
    
    InetSocketAddress getSocketAddress()
    {
        InetSocketAddress ret = null;
        synchronized (m_synch)
        {
            if (null != m_socket)
            {
                InetAddress myAddress;
                try
                {
                    // If the local host cannot be resolved, the address stays null, and
                    // InetSocketAddress then uses the wildcard address.
                    myAddress = InetAddress.getLocalHost();
                }
                catch (UnknownHostException e)
                {
                    myAddress = null;
                }
                int port = m_socket.getLocalPort();

                // getLocalPort() returns -1 once the socket is closed, so a closed socket is
                // reported instead of a useless address.
                if (port <= 0)
                {
                    throw new IllegalStateException(
                            "UDP consumer datagram socket is closed for addr "
                                    + myAddress + "; port=" + port);
                }

                ret = new InetSocketAddress(myAddress, port);
            }
        }
        m_logger.fine("getSocketAddress: returning socket address:" + ret);
        
        return ret;
    }
    
    //
    // Implementation of IPackageConsumerLeasing
    //
    
    /**
     * Attach lease object to consumer.  Together with this lease, a
     * listener is supplied.  If there is an exception with the lease,
     * the listener will be notified of the exception.
     * 
     * @param lease The lease to attach
     * @param listener The listener to be notified for exceptions 
     */
    public void addSubscriptionLease(Lease            lease, 
                                     LeaseListener    listener)
    {
        // now is used only for the log line. The logged duration is expiration minus now; for
        // example, an expiration 10000 ms ahead logs duration 10000.
        long now = (new Date()).getTime();
        m_logger.fine("addSubscriptionLease[" + lease +
                      "]: now: " + now +
                      ", expires: " + lease.getExpiration() +
                      ", duration: " + (lease.getExpiration() - now));
        synchronized (m_synch)
        {
            m_defaultConsumerLeasing.addSubscriptionLease(lease, listener);
        }
    }
    
    /**
     * Cancels the leases requested by the consumer. This is done 
     * asynchronously with a remote cancel call to the producer, so before
     * the lease has ended, it might still be active. 
     *  
     * @param lease The lease to be canceled
     */
    public void cancelSubscriptionLease(Lease lease)
    {
        long now = (new Date()).getTime();
        m_logger.fine("cancelSubscriptionLease[" + lease +
                "]: now: " + now +
                ", expires: " + lease.getExpiration() +
                ", duration: " + (lease.getExpiration() - now));
        synchronized (m_synch)
        {
            m_defaultConsumerLeasing.cancelSubscriptionLease(lease);
        }
    }

    /**
     * Remove lease from consumer lease list.  The lease and its listeners
     * are removed from the consumer.  A lease will be removed
     * by the consumer when the lease cannot be renewed any more, has
     * ended or has been cancelled.
     * 
     * @param lease The lease to remove from consumer
     */
    public void removeSubscriptionLease(Lease lease)
    {
        long now = (new Date()).getTime();
        m_logger.fine("removeSubscriptionLease[" + lease +
                "]: now: " + now +
                ", expires: " + lease.getExpiration() +
                ", duration: " + (lease.getExpiration() - now));
        synchronized (m_synch)
        {
            m_defaultConsumerLeasing.removeSubscriptionLease(lease);
        }
    }

    // simulate the case of losing all subscription leases 
    public void debugForgetAllLeases()
    {
        synchronized (m_synch)
        {
            m_defaultConsumerLeasing.debugForgetAllLeases();
        }
    }

}
