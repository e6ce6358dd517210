/*
 * Routes notifications and subscription updates from discovered producers to local subscriptions.
 * Subscriptions are kept in a SubscriptionTable and known producers in a ProducerTable, and both
 * are read under the shared m_synch lock. Producer discovery is started through ProducerMonitor
 * instances kept in m_producerMonitors, either one per topic or one shared by all topics.
 * Notifications are delivered on the caller's thread, one courier per matching subscription.
 * Subscription updates are queued as DeliveryJobs to either a private daemon UpdateDeliveryAgent
 * thread or a SubscriptionUpdateDeliveryPool, whichever the constructor chose. In both paths
 * couriers are collected while m_synch is held and run or queued only after it is released.
 */
package com.dratetro.workgroup.notification;

import java.net.URLClassLoader;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jini.core.entry.Entry;
import net.jini.core.lookup.ServiceID;
import net.jini.core.lookup.ServiceItem;

/** top-level implementation of INotificationConsumer, but has not been "setup"
 * so is abstract (and package-visible so it can't even be instantiated) */

abstract class AbstractNotificationConsumer 
implements INotificationConsumer, IPackageNotificationConsumer,
           ProducerMonitor.IProducerListener {

    /** One queued subscription update together with the couriers
        that deliver it.
    */
    static class DeliveryJob {
        /**
         * Set once by the constructor. The courier list is kept by reference, so later changes the
         * caller makes to that list are seen when doIt runs.
         */
        private SubscriptionUpdateType m_updateType;
        private Object m_information;
        /**
         * Elements are cast to Subscription.UpdateCourier in doIt, so an element of any other type
         * raises ClassCastException at delivery time.
         */
        private ArrayList<Object> m_couriers;

        DeliveryJob(final SubscriptionUpdateType updateType,
                    final Object info, 
                    final ArrayList<Object> couriers) {
            m_updateType = updateType;
            m_information = info;
            m_couriers = couriers;
        }

        SubscriptionUpdateType getUpdateType() { return m_updateType; }
        Object getInformation() { return m_information; }
        ArrayList<Object> getCouriers() { return m_couriers; }

        /**
         * Delivers the same update type and information to each courier in list order on the
         * calling thread. An exception from one courier ends the loop, so later couriers in the
         * same job are skipped; the agent's run loop catches it and goes on with the next job.
         */
        void doIt(){
            for (int i=0; i<getCouriers().size(); i++) {
                Subscription.UpdateCourier courier = 
                    (Subscription.UpdateCourier)getCouriers().get(i);
                courier.deliver(getUpdateType(), getInformation());
            }
        }
    }

    /** Thread that takes subscription updates and delivers them to 
        proxies, so as not to hang up the caller of deliverUpdate().
    */
    private class UpdateDeliveryAgent
    extends Thread {

        /**
         * Guarded by its own monitor, not m_synch. addJob appends at the tail and run removes from
         * the head, so jobs are delivered in the order they were added.
         */
        private final LinkedList<DeliveryJob> m_jobQueue
            = new LinkedList<DeliveryJob>();
        /**
         * Volatile because dispose() clears it from a thread other than the agent itself.
         */
        private volatile boolean m_running = true;

	/**
	 * The thread starts as soon as it is constructed. As a daemon it does not keep the JVM alive
	 * once the agent is the only thread left.
	 */
	UpdateDeliveryAgent() {
            setDaemon(true);
            setName("AbstractNotificationConsumer.UpdateDeliveryAgent");
	    start();
        }

	void addJob(final SubscriptionUpdateType updateType,
                    final Object info, 
                    final ArrayList<Object> couriers) {
	    // notifyAll wakes the run loop if it is blocked in wait() on the same queue monitor.
	    synchronized (m_jobQueue) {
		m_jobQueue.addLast (new DeliveryJob(updateType, info, couriers));
		m_jobQueue.notifyAll();
	    }
	}

        /**
         * Clearing the flag alone would not wake a thread blocked in wait(). The interrupt makes
         * wait() throw, and the catch there returns. If the thread is inside doIt instead, the
         * cleared flag ends the loop once that job finishes.
         */
        void dispose() {
                m_running = false;
                interrupt();
        }

	/* overridden here in UpdateDeliveryAgent */
	public void run() {
            NotificationUtil.logThreadStarts(getName());
            try {
	        while (m_running) {
                try {
                    /** do all the work in one big try/catch so
                     *  we can keep the thread alive
                     */
                    DeliveryJob job;
                    synchronized (m_jobQueue) {
                        // A while loop rather than an if, so a spurious wakeup or a wakeup after
                        // another consumer emptied the queue goes back to waiting.
                        while (m_jobQueue.isEmpty()) {
                            try {
                                m_jobQueue.wait();
                            } catch (InterruptedException inter) {
                                m_logger.fine("UpdateDeliveryAgent wait interrupted; stop running for:"+
                                       AbstractNotificationConsumer.this.toString());
                                // Any interrupt ends the thread, not only one sent by dispose().
                                // Jobs still in the queue are then never delivered.
                                m_running = false;
                                return;
                            }
                        }
                        // The job is removed while the lock is held, but doIt runs after the lock
                        // is released, so addJob callers are not blocked by slow couriers.
                        job = m_jobQueue.removeFirst();
                    }
                    job.doIt();
                } catch (Throwable eA) {
                    // The failed job is dropped and the loop continues with the next one.
                    NotificationUtil.logThreadContinuesAfterCatch(
                                                           getName(), eA);
                }
                } /* end while */
            } catch(Throwable eB) {
                // Reached only when something outside the inner try fails, which ends the thread.
                NotificationUtil.logThreadStopsUnexpectedly(getName(), eB);
            } finally {
                NotificationUtil.logThreadStops(getName());
            }
	}
    } /* end inner class UpdateDeliveryAgent */

    final SubscriptionTable m_subscriptionTable;
    final ProducerTable m_producerTable;
    /**
     * Keyed by topic class. In shared-monitor mode it holds a single entry keyed by the first
     * topic passed to startListeningForProducers. Guarded by its own monitor rather than m_synch.
     */
    final Map<Class<?>, ProducerMonitor> m_producerMonitors =
		new HashMap<Class<?>, ProducerMonitor>();
    /**
     * Volatile because it is written by startListeningForProducers and read through getAltLoader,
     * possibly on other threads. The most recent topic whose loader is a URLClassLoader wins.
     */
    volatile URLClassLoader m_topicURLClassLoader = null;
	/* class loader of the topic, if it is a URLClassLoader. It is
		assigned whenever startListeningForProducers() is called */

    final Logger m_logger = Logger.getLogger(this.getClass().getName());
    /**
     * Lock used for every read of m_producerTable and m_subscriptionTable in this class.
     */
    final Object m_synch;
    final NotificationTransportType m_transportType;
    /**
     * Exactly one of the agent and the pool is non-null after construction. The agent is created
     * only when getInstance() returns null, and addJobForDelivery depends on this.
     */
    UpdateDeliveryAgent m_updateDeliveryAgent = null;
    SubscriptionUpdateDeliveryPool m_updateDeliveryPool = null;
	/** only one of the above two is ever used. */

    final StandardNotificationConsumerParms m_parms;
	// may be null
    final String m_parmsString;

    /** the parms argument must be a sub-class of
	StandardNotificationConsumerParms if not null or exception thrown */

    AbstractNotificationConsumer(final NotificationTransportType transportType,
				final NotificationConsumerFactory.IParms parms) {
	// A null parms is accepted. m_parms is then null, toString shows "null", and
	// startListeningForProducers uses an empty match-entry array.
	if (parms!=null &&
		!(parms instanceof StandardNotificationConsumerParms) ) {
	    throw new IllegalArgumentException("parms for AbstractNotificationConsumer ctor must be StandardNotificationConsumerParms");
	}

	StandardNotificationConsumerParms sParms =
		(StandardNotificationConsumerParms)parms;
        /* the UpdateDeliveryAgent is only a fallback when no
           delivery pool is available */
        m_updateDeliveryPool = 
            SubscriptionUpdateDeliveryPool.getInstance();
        // The pool is looked up first, so the thread is started only when no pool exists.
        if (m_updateDeliveryPool == null) {
            m_updateDeliveryAgent = new UpdateDeliveryAgent();
        }
        m_subscriptionTable = new SubscriptionTable();
        m_producerTable = new ProducerTable();
        m_synch = new Object();
        m_transportType = transportType;
	m_parms = sParms;
	// Computed once so that toString, which appears in most log messages, does not call
	// parms.toString() each time.
	m_parmsString = m_parms==null? "null" : m_parms.toString();
    }

    AbstractNotificationConsumer(final NotificationTransportType transportType)
	{ this(transportType, null); }

    NotificationConsumerFactory.IParms getParms()
	{ return m_parms; }

    @Override
    public String toString() {
        return ("Notif Consumer<" + m_transportType + ">, "
					+ m_parmsString);
    }

    /**
     * Returns true only if the ProducerTable holds a ServiceItem for this ID at the moment of the
     * call.
     */
    public boolean isSpecificProducerKnown(final ServiceID producerID) {
	boolean ret;
        synchronized(m_synch) {
	    ret = m_producerTable.getServiceItem(producerID)!=null;
        }
	return ret;
    }

    public void dispose()
    throws NotificationException, RemoteException {
        // Only the private agent thread is stopped. The pool obtained from getInstance() is left
        // running, and the subscription and producer tables are not cleared.
        if (m_updateDeliveryAgent!=null) {
            m_updateDeliveryAgent.dispose();
        }
        // Disposes each monitor, then empties the map, so a later startListeningForProducers call
        // creates new monitors.
        synchronized(m_producerMonitors) {
            for (Iterator<Class<?>> it = m_producerMonitors.keySet().iterator(); it.hasNext(); ) {
                ProducerMonitor producerMonitor =
			m_producerMonitors.get(it.next());
                producerMonitor.dispose();
            }
	    m_producerMonitors.clear();
        }
    }

/** this internal method can be used by a sub-class to get a
    class loader to assist in deserializing the topic. Only set if
    the topic's class loader is a URLClassLoader */

    ClassLoader getAltLoader()
	{ return m_topicURLClassLoader; }

    void startListeningForProducers(final Class<?> topicClass) {
        try {
            synchronized(m_producerMonitors) {
		// Every monitor created here receives the same match entries from the parms, or none at
		// all.
		Entry[] entries = m_parms==null?
				NotificationUtil.getEmptyEntryArray() :
				m_parms.getMatchEntries();
		// Shared mode: the first call creates one monitor with a null topic and files it under
		// that call's topic class, and later calls add nothing. For example, topics A then B leave
		// one entry keyed A.
		if (m_parms!=null && m_parms.isUseSharedProducerMonitor()) {
		    if (!m_producerMonitors.isEmpty()) {
			// nothing
		    } else {
                	m_producerMonitors.put(topicClass, new ProducerMonitor(
				m_transportType, null, this, entries) );
	        	m_logger.info("just added producerMonitor to be shared among all topics for:"+
                        		toString());
		    }
		} else {
		    // Per-topic mode: one monitor per distinct topic class, so a repeated call for the
		    // same topic does nothing.
		    if ( m_producerMonitors.get(topicClass)==null ) {
                	m_producerMonitors.put( topicClass, new ProducerMonitor(
			  m_transportType, topicClass, this, entries) );
	        	m_logger.info("just added producerMonitor for topic:"+
        	    			topicClass.toString()+
                        		"for:"+toString());
		    }
		}
            }

	    // The loader is updated even when no new monitor was created, so it follows the most
	    // recent call that got this far.
	    ClassLoader loader = topicClass.getClassLoader();
	    if (loader instanceof URLClassLoader) {
		m_topicURLClassLoader = (URLClassLoader) loader;
	    }
        } catch (RemoteException ex) {
            // Exceptions from monitor creation are logged and not rethrown. The class-loader
            // update above is then skipped.
            m_logger.log(Level.SEVERE, "AbstractNotificationConsumer." +
		"startListeningForProducers: RemoteException in discovery setup for:"+
			toString(), ex);
        } catch (NotificationException ex) {
            m_logger.log(Level.SEVERE, "AbstractNotificationConsumer." +
		"startListeningForProducers: NotificationException in discovery setup for:"+
			toString(), ex);
        }
    } /* end startListeningForProducers() */

    /**----------------------BEGIN SUPPORT FOR SubscriptionBroker Interface
    */

    /** Performs simple checking for subscription parameters. In particular, 
        it ensures that everything other than the producerID and
        updateListener is non-null. 
     */
    void checkSubscribeParameters(Class<?> topic,
            NotificationFilter filter,
            ServiceID producerID,
            INotificationListener notificationListener,
            ISubscriptionUpdateListener updateListener) {

        // Null checks come first, so the later checks can use topic and filter without testing
        // them again.
        if ((topic == null) || (filter == null) || 
                (notificationListener == null)) {
            throw new IllegalArgumentException("NotificationConsumer.subscribe: null parameter not allowed");
        } 

        if ((!NotificationUtil.isTopic(topic))) {
            throw new IllegalArgumentException("NotificationConsumer.subscribe: bad topic");
        } 
	// On a transport that cannot filter, only NO_FILTER is accepted.
	if ( (!getTransportType().canFilter() &&
				!NotificationFilter.NO_FILTER.equals(filter)) ) {
            throw new IllegalArgumentException("NotificationConsumer.subscribe: this version can only support NO_FILTER");
        } 

	// A non-null producerID is rejected when NotificationUtil says particular producers are not
	// allowed.
	if (!NotificationUtil.isParticularProducerAllowed() &&
		producerID!=null) {
            throw new IllegalArgumentException(
	    "NotificationConsumer.subscribe: this version can only support null producerID (any producer)");
	}

        /* the updateListener IS allowed to be null */
    }

    void checkSpecificSubscription(Subscription sub) {
	// A non-specific subscription returns without any check. A specific one must pass three checks
	// in order: the producer is known, it supports the topic, and its attributes match the
	// subscription's entries. Each failure is logged as severe and throws
	// IllegalArgumentException.
	if (sub.isSpecific()) {
	    ServiceID producerID = sub.getProducerID();
            Class<?> topicClass = sub.getTopic();

	    ServiceItem theItem;
	    // Only the lookup runs under the lock. The two checks after it work on the ServiceItem
	    // obtained here.
	    synchronized(m_synch) {
		theItem = m_producerTable.getServiceItem(producerID);
	    }

	    if (theItem==null) {
		String message = "AbstractNotificationConsumer.subscribe: producer "+
			producerID+ " is unknown to:" + toString();
		m_logger.severe(message);
		throw new IllegalArgumentException(message);
	    }

	    if (!NotificationUtil.isSupportedByServiceItem(theItem, topicClass)) {
		String message = "AbstractNotificationProducer.subscribe: producer "+
			producerID+
			"does not support topic: "+topicClass+
			"for:"+
			toString();
		m_logger.severe(message);
		throw new IllegalArgumentException(message);
	    }

	    if (!NotificationUtil.allAttrsMatch(
		sub.getMatchEntries(), theItem.attributeSets)) {
		String message = "AbstractNotificationProducer.subscribe: producer "+
			producerID+
			"does not support all desired attributes for:"+
			toString();
		m_logger.severe(message);
		throw new IllegalArgumentException(message);
	    }
	}
    } /* end checkSpecificSubscription() */

    	/** called to help determine if a given subscription
		should even require a given producer discovered by
		ProducerMonitor. 

		Returns true if
			-this subscription is not sensitive to producer, or
			 it requires the same producer,
			-and all of the subscription's match entries are
			 matched by the producer's attributes
	*/
    boolean subscriptionRequiresProducer(final Subscription subscription,
					 final ServiceItem producer)
    {
		// True when the subscription is non-specific, or when its producerID equals the producer's
		// serviceID. For example, a subscription specific to producer P given a ServiceItem for Q
		// yields false at this point.
		boolean ret = !subscription.isSpecific() ||
			subscription.getProducerID().equals(
				producer.serviceID);
		// The attribute match is evaluated even when ret is already false, and it can only turn
		// true into false.
		ret &= NotificationUtil.allAttrsMatch(subscription.getMatchEntries(),
								producer.attributeSets);
		return ret;
    } /* end subscriptionRequiresProducer() */

    /**----------------------END SUPPORT FOR SubscriptionBroker Interface
    */

    /**----------------------BEGIN SUPPORT FOR NotificationBroker Interface
     */
    
    public void deliverNotification(AbstractNotification notification)
    {
        // Couriers are created while m_synch is held, and listeners are called only after the lock
        // is released, on the caller's thread.
        ArrayList<Subscription.NotificationCourier> couriers = new ArrayList<Subscription.NotificationCourier>();
        Iterator<Subscription> itSubscriptions;
        // This section gets a list of couriers to send out notifications.
	NotificationFilter filter = notification.getFilter();
        synchronized(m_synch)
        {
	    // make sure we've registered with this producer at some point
	    Entry[] availableEntries;
	    // A null result means the sending producer is not in the ProducerTable. The notification
	    // is then dropped without reaching any listener.
	    availableEntries = m_producerTable.getMatchEntries(
				notification.getServiceID());

	    if (availableEntries==null) {
		m_logger.fine("We received a notification from a producer "+
                                  "that we don't think we've registered with.  " + 
				"Topic: "+
                                notification.getMatchTopic()+
                                " Producer: "+
				notification.getServiceID()+
                                "C:"+toString());
                return;
            }
	    // First pass, with the sender's ID. The second pass below passes a null producerID. Each
	    // pass builds its own set, and both results are appended to the same couriers list.
	    itSubscriptions = getIteratorOverDeliveryTargets(
	    		    notification.getMatchTopic(), filter,
	    		    notification.getServiceID(), availableEntries);
            while (itSubscriptions.hasNext())
            {
                Subscription sub = itSubscriptions.next();
                Subscription.NotificationCourier courier = sub.createNotificationCourier();
                couriers.add(courier);
            }

	    itSubscriptions = getIteratorOverDeliveryTargets(
	    		    notification.getMatchTopic(), filter,
				null, availableEntries);
            for (; itSubscriptions.hasNext(); ) {
                Subscription sub = itSubscriptions.next();
                Subscription.NotificationCourier courier = sub.createNotificationCourier();
                couriers.add(courier);
            }
        }
        
	m_logger.fine("Delivering notification ["+notification.getClass().getName()+"] to "+
            couriers.size()+" listeners. (Seq#" +notification.getSeqNo()+")");

        // Each delivery is attempted in turn. A failure is caught and logged at INFO, so one
        // listener's failure does not stop delivery to the rest.
        for ( int i=0; i<couriers.size(); i++)
        {
            Subscription.NotificationCourier courier = couriers.get(i);
            m_logger.finer("Delivering notification ["+notification.getClass().getName()+"] to "+
                courier.getSubscription().getListener()+" (Seq#" +notification.getSeqNo()+")");

            try
            {
                courier.deliver(notification);
            } catch (Throwable th) {
                m_logger.log(Level.INFO,
                    "FAILED delivering notification ["+notification.getClass().getName()+"] to "+
                    courier.getSubscription().getListener()+" (Seq#" +notification.getSeqNo()+")", th);
            }
            
            m_logger.finer("Finished delivering notification ["+notification.getClass().getName()+"] to "+
                courier.getSubscription().getListener()+" (Seq#" +notification.getSeqNo()+")");
        }
        
	m_logger.fine("Finished delivering notification ["+notification.getClass().getName()+"] to "+
            couriers.size()+" listeners. (Seq#" +notification.getSeqNo()+")");
    } /* end deliverNotification()  */

    public void deliverUpdateForOneSubscription(
        Subscription sub, ServiceID producerID,
        SubscriptionUpdateType updateType, Object information)
    {
        ArrayList<Object> couriers = new ArrayList<Object>();

        // createUpdateCourier may return null, and in that case nothing is queued. Unlike
        // deliverUpdate, there is no ProducerTable check here.
        Subscription.UpdateCourier courier = sub.createUpdateCourier();
        if (courier != null) {
            couriers.add(courier);
        }
        if (!couriers.isEmpty()) {
            m_logger.finer("Subscription update:"+updateType+" enqueued for single subscription to:"+
                    sub.getTopic()+"for:"+toString());
            addJobForDelivery(updateType, information, couriers);
        }

    } /* end deliverUpdateForOneSubscription()  */

	/* variant in which we don't have access to the actual producer:
	   need to use the list from the producerTable
	   */

    public void deliverUpdate(Class<?> topic,
				NotificationFilter filter, 
				ServiceID producerID,
                        SubscriptionUpdateType updateType, 
			Object information)
    {
	// Computed only for the log line below.
	String simpleTopic = NotificationUtil.simpleClassName(topic);

	// only logged so the call site shows up; never thrown

	Exception debuggingException = new Exception("harmless - for debugging only");

        ArrayList<Object> couriers = new ArrayList<Object>();
        Iterator<Subscription> itSubscriptions;

        m_logger.log(Level.FINER, "deliverUpdate4 P:"+producerID+
		", T:"+simpleTopic+
		", F:"+filter+
		", type:"+updateType+"for:"+toString(), debuggingException);
        synchronized(m_synch)
        {
	    // make sure we've registered with this producer at some point
	    Entry[] availableEntries;
	    // A null result means the producer is not in the ProducerTable. The update is then dropped
	    // without queuing anything.
	    availableEntries = m_producerTable.getMatchEntries( producerID);
	    if (availableEntries==null) {
		m_logger.fine("We received a subscription update from "+
                                  "a producer we don't think we've registered with.  " +
					"This may be because lease expired.  "+
                                "Topic: "+
				topic+
                                " Producer: "+producerID+
                                "C:"+toString());
		    return;
	    }

	    // First pass, with this producerID. Subscriptions whose createUpdateCourier returns null
	    // are skipped.
	    itSubscriptions = getIteratorOverDeliveryTargets(
	    		    topic, filter, producerID, availableEntries);

            while (itSubscriptions.hasNext())
            {
                Subscription sub = itSubscriptions.next();
                Subscription.UpdateCourier courier = 
			sub.createUpdateCourier();
		if (courier!=null) {
        	    couriers.add(courier);
		    m_logger.finer("Subscription update:"+updateType+
			" enqueued(a) for sub to T:"+
			NotificationUtil.simpleClassName(sub.getTopic())+
                        ", F:"+sub.getFilter()+", P:"+producerID+
				"C:"+toString());
		}
            }

	    // The pass with a null producerID runs only when a filter was given.
	    // deliverUpdate(ServiceID, ...) always passes null, so its updates reach only what the
	    // first pass returned.
	    if (filter!=null) {
	    	itSubscriptions = getIteratorOverDeliveryTargets(
	    	    	    topic, filter, null, availableEntries);
                for (; itSubscriptions.hasNext(); ) {
                    Subscription sub = itSubscriptions.next();
                    Subscription.UpdateCourier courier = 
			sub.createUpdateCourier();
		    if (courier!=null) {
            	        couriers.add(courier);
			m_logger.finer("Subscription update:"+updateType+
					" enqueued(b) for sub to T:"+
				NotificationUtil.simpleClassName(sub.getTopic())+
					", F:"+sub.getFilter()+", P:"+producerID+
					"C:"+toString());
		    }
                }
	    }
        }

        // Delivery is asynchronous. This method returns after queuing, before any listener runs.
        if (!couriers.isEmpty()) {
	    addJobForDelivery(updateType, information, couriers);
        }
    } /* end deliverUpdate4()  */

    public void deliverUpdate(ServiceID producerID,
			 SubscriptionUpdateType updateType,
			 ServiceItem serviceItem)
    {
	// Expects a non-null serviceItem and attributeSets. Makes one deliverUpdate call per
	// TopicEntry whose topic passes isTopic, with the whole ServiceItem as the information. For
	// example, entries [TopicEntry(A), other, TopicEntry(B)] lead to two calls.
	Entry[] entries = serviceItem.attributeSets;
	for (int i=0; i<entries.length; i++) {
	    if ( entries[i] instanceof TopicEntry ) {
		TopicEntry topicEntry = (TopicEntry)entries[i];
		if (NotificationUtil.isTopic( topicEntry.getTopic())) {
		    deliverUpdate(topicEntry.getTopic(), null, producerID,
				updateType, serviceItem);
		}
	    }
	}
    } /* end deliverUpdate3()  */

    /**----------------------END SUPPORT FOR NotificationBroker Interface
    */


    /** first version of subscribe(), delegating to subscribe(Subscription.Parms)
    */
    public Subscription subscribe(Class<?> topicClass,
                                  INotificationListener notificationListener,
                                  ISubscriptionUpdateListener updateListener) {
	// Filter and producerID are left at the Subscription.Parms defaults.
	Subscription.Parms parms = new Subscription.Parms(topicClass, notificationListener);
	parms.setUpdateListener(updateListener);
	return subscribe( parms ) ;
    }

    /** second version of subscribe(), delegating to subscribe(Subscription.Parms)
    */
    public Subscription subscribe(Class<?> topicClass,
                                  NotificationFilter filter,
                                  ServiceID producerID,
				  INotificationListener notificationListener,
				  ISubscriptionUpdateListener updateListener) {
	// Each argument is copied into Parms unchanged. Validation, if any, happens in
	// subscribe(Parms).
	Subscription.Parms parms = new Subscription.Parms(topicClass, notificationListener);
	parms.setFilter(filter);
	parms.setProducerID(producerID);
	parms.setUpdateListener(updateListener);

	return subscribe( parms ) ;
    }

    /**----------------------BEGIN SUPPORT FOR ProducerMonitor.IProducerListener Interface
     */

    void getMatchingTopicsFilters(ServiceItem producer,
				Vector topics,
				Vector filters) {
	// include only topics and filters for which a non-specific exists
	assert producer!=null && topics!=null && filters!=null;
	assert topics.size()==0 && filters.size()==0;
	// Fills the two vectors in parallel, so topics[i] and filters[i] form a pair. A topic appears
	// once for each of its filters that has a matching non-specific subscription. The asserts
	// require empty vectors but are checked only when assertions are enabled.
	Entry[] attributes = producer.attributeSets;
	synchronized (m_synch) {
		Iterator<?> itTopics = m_subscriptionTable.getIteratorOverTopics();
		while (itTopics.hasNext()) {
			// only includes topics this producer supports
			Class<?> topic = (Class<?>)itTopics.next();
			if (NotificationUtil.isSupportedByServiceItem(producer, topic)) {
				// Filters are read only for topics the producer supports, so unsupported topics
				// are never paired with a filter.
				Iterator<?> itFilters = m_subscriptionTable.getIteratorOverFiltersForTopic(topic);
				while (itFilters.hasNext()) {
					NotificationFilter filter = (NotificationFilter)itFilters.next();
					if (m_subscriptionTable.hasMatchingNonSpecificSub(
						topic, filter, attributes)) {
						topics.add(topic);
						filters.add(filter);
					}
				}
			}
		}
	}
    } /* end getMatchingTopicsFilters() */

    /**
     * True when any producer the ProducerTable lists for the subscription's topic matches the
     * desired producer ID (any producer when that ID is null) and all desired match entries.
     */
    public boolean isHot(Subscription subscription) {

	boolean ret = false;

	// may require client to take action based on current state
	ServiceID desiredProducerID = subscription.getProducerID();
	Entry[] desiredEntries = subscription.getMatchEntries();

	synchronized (m_synch)
	{
	    	for (   Iterator<?> itProducers = m_producerTable.getIteratorForTopic(subscription.getTopic());
			itProducers.hasNext(); )
	    	{
			ServiceItem thisProducer = (ServiceItem)itProducers.next();
			// Attributes come from the ProducerTable entry for this producer, not from the
			// ServiceItem's own attributeSets.
			Entry[] availableEntries =
				m_producerTable.getMatchEntries(
					NotificationUtil.getServiceID(thisProducer) );
			boolean thisProducerIDMatch = desiredProducerID==null ||
			   NotificationUtil.getServiceID(thisProducer).equals(desiredProducerID);
			boolean thisProducerAttrMatch = 
		   		NotificationUtil.allAttrsMatch( desiredEntries, availableEntries);

	    		if (thisProducerIDMatch && thisProducerAttrMatch)
	    		{
		    		// The first matching producer ends the loop, so the remaining producers are
		    		// not examined.
		    		ret = true; // note we just quit things
	    			break;
	    		}
		}
	}
	return ret;
    } /* end isHot() */

    /**----------------------END SUPPORT FOR ProducerMonitor.IProducerListener Interface
     */


    /** ---- utility methods ---------------*/

	private void addJobForDelivery(final SubscriptionUpdateType updateType,
                    			final Object info, 
					final ArrayList<Object> couriers) {
		// Depends on the constructor's rule that exactly one of the agent and the pool is
		// non-null.
		if (m_updateDeliveryAgent!=null) {
                    m_updateDeliveryAgent.addJob(updateType, info, couriers);
                } else {
                    m_updateDeliveryPool.addJob(updateType, info, couriers);
                }
	}

	/** get an iterator over all the subscriptions for which this producer
            may get something some day. This is the standard filtered 
            general test used for delivering notifications and updates.
			if producerID is specified, it selects for only
		subscriptions specific to this producer.
	*/
	private Iterator<Subscription> getIteratorOverDeliveryTargets(
			final Class<?> topic, final NotificationFilter filter,
			final ServiceID producerID,
			final Entry[] availableEntries) {

		// Callers hold m_synch while calling this. The Set removes any subscription returned by
		// both lookups within one call.
		Iterator<?> itInitial;
	    	Set<Subscription> returnSet = new HashSet<Subscription>();

	    	// - get specifics and non-specifics
		// warning: the Set will take care of possible duplication
	
	    	// for usual filter
	    	itInitial = m_subscriptionTable.getIteratorOverSubscriptions(
							topic, filter, producerID);
		while (itInitial.hasNext()) {
		    Subscription sub = (Subscription)itInitial.next();
	
	    	    // A subscription is kept only if all of its match entries are satisfied by the
	    	    // producer's available entries.
	    	    if (NotificationUtil.allAttrsMatch( sub.getMatchEntries(), availableEntries)) {
		    	returnSet.add(sub);
		    }
		}
	
                // and now for NO_FILTER
                if (filter!=null && !filter.equals(NotificationFilter.NO_FILTER)) {
		    // For a real filter F, subscriptions stored under NO_FILTER are added as well. When
		    // filter is null or NO_FILTER, only the single lookup above runs.
		    itInitial = m_subscriptionTable.getIteratorOverSubscriptions(
				topic, NotificationFilter.NO_FILTER, producerID);
		    while (itInitial.hasNext()) {
			Subscription sub = (Subscription)itInitial.next();
	
	    	        if (NotificationUtil.allAttrsMatch( sub.getMatchEntries(), availableEntries)) {
	    		    returnSet.add(sub);
	    		}
		    }
                }
	
	        // Iterates a new HashSet, so the order is not defined and later table changes do not
	        // affect it.
	        return returnSet.iterator();
	} /* end getIteratorOverDeliveryTargets() */

	/**
	 * These accessors return the live internal objects. Code that reads the tables through them
	 * should hold the object returned by debugGetSync().
	 */
	SubscriptionTable debugGetSubscriptionTable()
		{ return m_subscriptionTable; }
	ProducerTable debugGetProducerTable()
		{ return m_producerTable; }
	Object debugGetSync()
		{ return m_synch; }


} /* end class AbstractNotificationConsumer */
