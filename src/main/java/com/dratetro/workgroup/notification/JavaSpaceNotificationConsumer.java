package com.dratetro.workgroup.notification;

import java.rmi.RemoteException;
import java.util.Iterator;

import net.jini.core.lease.Lease;
import net.jini.core.lookup.ServiceID;
import net.jini.core.lookup.ServiceItem;
import net.jini.lease.LeaseListener;
import net.jini.space.JavaSpace;

/**
 * Keeps one JavaSpaceReader per producer, topic and filter. Any number of subscriptions with the
 * same topic and filter share that reader.
 */
class JavaSpaceNotificationConsumer extends AbstractNotificationConsumer implements IPackageConsumerLeasing {

    //
    //  Static constant
    //
    static final NotificationTransportType JAVASPACE = NotificationTransportType.JAVASPACE;
    //
    //  Readers get 3/4 of the producer's JavaSpace lease timeout
    //
    static final long m_TIMEOUT_MULTIPLIER = 3;
    /**
     * Readers use 3/4 of the producer's lease timeout. The multiply is done before the divide so
     * that integer division keeps precision; for example, 100 gives 300/4 = 75.
     */
    static final long m_TIMEOUT_DIVISOR   = 4;

    //
    //  Member data
    //
    private DefaultConsumerLeasing m_defaultConsumerLeasing = new DefaultConsumerLeasing();

    /**
     *  Constructor
     */
    JavaSpaceNotificationConsumer() throws NotificationException {
        super(JAVASPACE);
    } // constructor

    /**
     * Subscribe for the requested notification using the passed Parms object that contains all configuration info for subscription.
     * 
     * Match entries are not supported.
     * 
     * @param parms  The Parms object containing all info the Manager will need for the subscription operation
     * @return The active Subscription (ready to use)
     * @throws IllegalArgumentException If the parms contain match entries
     * @see INotificationConsumer
     */
    public Subscription subscribe(Subscription.Parms parms) {
        
        // Match entries are checked first, before the overload below registers any producer
        // listening.
        if (parms.getMatchEntries().length > 0) {
            throw new IllegalArgumentException ("JavaSpaceNotificationConsumer does not support Match Entries");
        }
        
        // Match entries have already been rejected, so this passes only the fields this transport
        // uses.
        return subscribe(parms.getTopic(), parms.getFilter(), parms.getProducerID(), parms.getNotificationListener(), parms.getUpdateListener());

    }


    /**
     * Subscribes to a topic without a filter or a particular producer.
     * 
     * @param topicClass
     * @param notificationListener
     * @param updateListener
     * @return The active Subscription (ready to use).
     */
    @Override
    public Subscription subscribe(java.lang.Class topicClass, INotificationListener notificationListener, ISubscriptionUpdateListener updateListener) {

        // Passing a null producerID is required, because the full overload rejects any specific
        // producer.
        return subscribe(topicClass, NotificationFilter.NO_FILTER, null, notificationListener, updateListener);
        
    }
    

    @Override
    public Subscription subscribe(    java.lang.Class topic,  
            NotificationFilter filter,  
            ServiceID producerID,  
            INotificationListener notificationListener, 
            ISubscriptionUpdateListener updateListener) {

        //
        //  Start listening for producers of this topic before taking our lock.
        //
    	super.startListeningForProducers(topic);
    	
        //
        //  Subscribing to a particular producer is not supported.
        //
        if (producerID != null) {
            throw new IllegalArgumentException("JavaSpaceNotificationConsumer.subscribe does not yet allow subscription to particular producer");
        }

        //
        //  Make sure the Superclass is happy with the parameters.
        //
        super.checkSubscribeParameters(topic, filter, producerID, notificationListener, updateListener);

        Subscription returnSub;
        
        // The subscription table and the reader sets are changed together under m_synch, which
        // producerAdded and unsubscribe also take.
        synchronized (m_synch) {
            //
            //  Make a Subscription
            //
            returnSub = new Subscription(this, topic, filter, producerID, notificationListener, updateListener);

            //
            //  Enter it in our Subscription table.
            //
            m_subscriptionTable.addSubscription(returnSub);

            //
            //  Set up a reader for each of the producers that potentially support notification of this kind
            //
            Iterator itProducers = m_producerTable.getIteratorForTopic(topic);

            while (itProducers.hasNext()) {
                // Get the next producer
                ServiceItem producer = (ServiceItem) itProducers.next();

                // Get it's particular transport information
                JavaSpaceTransportInformation jsti = (JavaSpaceTransportInformation) m_producerTable.getTransportInfo(producer);

                // See if we already have a reader associated with this producer and filter & topic.
                jsti.purgeDeadReaders();
                Iterator itReaders = jsti.getIteratorOverReaders();

                JavaSpaceReader foundReader = null;

                while (itReaders.hasNext()) {
                    JavaSpaceReader reader = (JavaSpaceReader) itReaders.next();

                    // Reuses only a reader that matches both topic and filter; the same topic with
                    // a different filter gets its own reader.
                    if (reader.getTopic().equals(topic) && reader.getFilter().equals(filter)) {
                        // Found one!
                        foundReader = reader;
                        break;
                    }
                }

                if (foundReader == null) {
                    //
                    //  No reader yet for this topic and filter, so create one.
                    //
                    JavaSpaceReader reader = new JavaSpaceReader(this, jsti.getJavaSpaceProxyForReader(), topic, producer, filter, jsti.getTimeout() * m_TIMEOUT_MULTIPLIER / m_TIMEOUT_DIVISOR);
                    jsti.addReader(reader);
                } // foundReader == null
            } // while
        } // syncronized
        
        return returnSub;
        
    } // subscribe

    @Override
    public void dispose() throws NotificationException, RemoteException {

        synchronized (m_synch) {
            // Held under m_synch so that disposal cannot interleave with subscribe, unsubscribe or
            // producer changes.
            super.dispose();
        }

    } // dispose

    public NotificationTransportType getTransportType() {
        return JAVASPACE;
    } // getTransportType

    /**
     * the duplicate rejection code in the method is to avoid the case where a producer is passed that has already been registered
     */
    public void producerAdded(ServiceItem producer) {
        Object service = producer.service;
        ServiceID serviceID = producer.serviceID;
        // Used only if the JavaSpace item is obtained but reading the timeout then throws. If
        // fetching the item fails, the producer is skipped.
        long jsTimeout = 100; // A reasonable default.

        IRemoteJavaSpaceNotificationProducer jsProducer = (IRemoteJavaSpaceNotificationProducer) service;

        //
        //  First of all, make sure we don't have this one.
        //
        ServiceItem jsItem;

        synchronized (m_synch) {
            // The first check under the lock skips a producer that is already known. The lock is
            // then released for the remote calls, so two concurrent adds of the same producer can
            // both get past this check.
            if (m_producerTable.getServiceItem(producer.serviceID) != null) {

                // We have this one already.
                return;
            }

            jsItem = null;
        }

        try {
            //
            //  The remote calls are made without holding m_synch.
            //
            jsItem = jsProducer.getBaseJavaSpaceItem();
            jsTimeout = jsProducer.getBaseJavaSpaceLeaseTimeout();
        } catch (RemoteException e) {
            m_logger.warning("JavaSpaceNotificationConsumer.producerAdded: ignore producer (it may have just shut down):" + serviceID + " due to RemoteException:" + e);
        } catch (NotificationException e) {
            m_logger.warning("JavaSpaceNotificationConsumer.producerAdded: ignore producer:" + serviceID + " due to NotificationException:" + e);
        } catch (Exception e) {
            m_logger.warning("JavaSpaceNotificationConsumer.producerAdded: ignore producer:" + serviceID + " due to generic exception (probably producer in process of shutting down):" + e);
        }

        //
        //  Only add the producer if its JavaSpace could be obtained.
        //
        if (jsItem != null) {
            JavaSpace js = (JavaSpace) jsItem.service;

            JavaSpaceTransportInformation jsti = new JavaSpaceTransportInformation(jsProducer, jsTimeout);

            synchronized (m_synch) {
                //
                //  Start fresh - make a reader for every Subscription that could be satisfied by this producer...
                //
                Iterator itTopics = m_subscriptionTable.getIteratorOverTopics();

                while (itTopics.hasNext()) {
                    java.lang.Class topic = (java.lang.Class) itTopics.next();

                    if (NotificationUtil.isSupportedByServiceItem(producer, topic)) {
                        // Great! This one is supported

                        Iterator itFilters = m_subscriptionTable.getIteratorOverFiltersForTopic(topic);

                        while (itFilters.hasNext()) {
                            NotificationFilter filter = (NotificationFilter) itFilters.next();

                            JavaSpaceReader reader = new JavaSpaceReader(this, js, topic, producer, filter, jsTimeout * m_TIMEOUT_MULTIPLIER / m_TIMEOUT_DIVISOR);

                            jsti.addReader(reader);
                        }
                    } // NotificationUtil.isSupported...
                } // while (itTopics.hasNext())

                // Added last, so a subscribe running afterwards finds the producer together with
                // its readers.
                m_producerTable.add(producer, jsti);
            } // synchronized
        } // if(jsItem != null)
    } // producerAdded

    /**
     * the rejection code in the method is to avoid the removal if the producer is not registered
     */
    public void producerRemoved(ServiceItem producer) {
        ServiceID serviceID = producer.serviceID;

        synchronized (m_synch) {
            //
            //  Verify this one is already entered.
            //

            if (m_producerTable.getServiceItem(producer.serviceID) == null) {
                // Nope - reject.
                return;
            }

            JavaSpaceTransportInformation jsti = (JavaSpaceTransportInformation) m_producerTable.getTransportInfo(producer);

            if (jsti != null) {
                //
                //  First, purge any readers that are already dead
                //
                jsti.purgeDeadReaders();

                //
                //  Then stop every active reader associated with this producer.
                //
                Iterator itReaders = jsti.getIteratorOverReaders();

                while (itReaders.hasNext()) {
                    JavaSpaceReader reader = (JavaSpaceReader) itReaders.next();
                    // Readers are interrupted but not removed from jsti; they disappear along with
                    // the table entry for the producer.
                    reader.interrupt();
                    m_logger.info("JavaSpaceNotificationConsumer.producerRemoved: producer gone:" + serviceID);
                } // while itReaders...

                //
                //  Forget the producer.
                //
                m_producerTable.remove(producer);
            }
        } // synchronized
    } // producerRemoved

    /**
     * Changes to a producer's attributes are ignored, so its readers are neither rebuilt nor
     * moved.
     */
    public void producerChanged(ServiceItem producer) {
    } // producerChanged

    /**
     * We must be called by who we gave the Subscription to...
     */
    public void unsubscribe(Subscription subscription) {


        // This is checked only when assertions are enabled; otherwise a null subscription fails
        // later when it is used.
        assert (subscription != null) : "JavaSpaceNotificationConsumer.unsubscribe: null Subscription?";

        synchronized (m_synch) {
            //
            //  Remove it from our table. If it was the last one, answer "true"
            //
            boolean isLastSubscription = m_subscriptionTable.removeSubscription(subscription);

            // Readers are shared by topic and filter, so they are stopped only when the last
            // subscription for that pair is removed.
            if (isLastSubscription) {
                //
                // Go through all producers for the topic.
                // For each, see if we have a reader that matches the Subscription we are about to remove.
                // If so, stop and remove it.
                //
                Class matchTopic = subscription.getTopic();
                NotificationFilter filter = subscription.getFilter();

                // For each JiniServiceItem
                Iterator itProducers = m_producerTable.getIteratorForTopic(matchTopic);

                while (itProducers.hasNext()) {
                    ServiceItem producer = (ServiceItem) itProducers.next();
                    JavaSpaceTransportInformation jsti = (JavaSpaceTransportInformation) m_producerTable.getTransportInfo(producer);

                    //
                    //  Clear all dead readers.
                    //
                    jsti.purgeDeadReaders();

                    //
                    //  Iterate over all the readers and see what we have to stop and remove
                    //

                    Iterator itReaders = jsti.getIteratorOverReaders();

                    while (itReaders.hasNext()) {
                        JavaSpaceReader reader = (JavaSpaceReader) itReaders.next();

                        if (reader.getTopic().equals(matchTopic) && reader.getFilter().equals(filter)) {
                            // Found one! Let's stop the reader!
                            reader.interrupt();
                            // Removed through the iterator so the reader collection can be changed
                            // during iteration without error.
                            itReaders.remove();
                        } // found a matching reader to stop
                    } // Iterate over all readers in a given JavaSpaceTransportInformation
                } // Iterate over all the producers in the producer table
            } // last subscription
        }

    } // unsubscribe

    @Override
    public boolean isHot(Subscription subscription) {
        //
        //  The subscription is hot if at least one reader of a producer supporting the topic
        //  matches its topic and filter and is hot.
        //
        boolean ret = false;

        synchronized (m_synch) {
            Class topic = subscription.getTopic();
            NotificationFilter filter = subscription.getFilter();

        	//
            //  So, lets go over all the producers that support our particular topic
            //
            //  For each JiniServiceItem ...
            Iterator itProducers = m_producerTable.getIteratorForTopic(topic);

            while (itProducers.hasNext()) {
                ServiceItem producer = (ServiceItem) itProducers.next();
                JavaSpaceTransportInformation jsti = (JavaSpaceTransportInformation) m_producerTable.getTransportInfo(producer);

                //
                // First, clear all dead readers.
                //
                jsti.purgeDeadReaders();

                //
                //  Iterate over all the readers and see if we have at least one hot reader for the Subscription.
                //
                boolean foundReader = false;
                Iterator itReaders = jsti.getIteratorOverReaders();

                while (itReaders.hasNext()) {
                    JavaSpaceReader reader = (JavaSpaceReader) itReaders.next();

                    // One hot reader for this topic and filter from any producer is enough; the
                    // search stops at the first one found.
                    if (reader.getTopic().equals(topic) && reader.getFilter().equals(filter)) {
                        // Found one!
                        // But is it hot?
                        if (reader.isHot()) {
                            foundReader = true;
                            break;
                        }
                    }
                }

                if (foundReader) {
                    // It is CERTAIN that someone on this topic and filter combination is hot!
                    ret = true;
                    break;
                }

            } // Iterate over all the producers in the producer table
        }

        return ret;
    } // isHot

    /**
     * The leasing helper is called under m_synch, so lease changes are serialized with
     * subscription changes.
     */
    public void addSubscriptionLease(Lease lease, LeaseListener listener) {
        synchronized (m_synch) {
            m_defaultConsumerLeasing.addSubscriptionLease(lease, listener);
        }
    }

    public void cancelSubscriptionLease(Lease lease) {
        synchronized (m_synch) {
            m_defaultConsumerLeasing.cancelSubscriptionLease(lease);
        }
    }

    public void removeSubscriptionLease(Lease lease) {
        synchronized (m_synch) {
            m_defaultConsumerLeasing.removeSubscriptionLease(lease);
        }
    }

    public void debugForgetAllLeases() {
        synchronized (m_synch) {
            m_defaultConsumerLeasing.debugForgetAllLeases();
        }
    }

} // JavaSpaceNotificationConsumer
