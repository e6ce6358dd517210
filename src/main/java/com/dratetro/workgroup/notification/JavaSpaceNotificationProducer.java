/*
 * Publishes notifications by writing them as entries into a JavaSpace found through Jini lookup,
 * and grants leased topic subscriptions to remote clients. The constructor reads the settings that
 * JavaSpaceNotificationProducerSetup put into the shared Jini configuration, builds a lookup cache
 * with this object as listener, and blocks on m_synch until serviceAdded supplies a space or the
 * connect timeout passes; only then does it register itself. trigger stamps each notification with
 * its class's current sequence number and a service ID, advances the number, and writes the entry
 * only when some subscriber holds a lease for that topic and filter. The methods that touch the
 * space, the topic table or the debug ID all lock m_synch.
 */
package com.dratetro.workgroup.notification;

import com.dratetro.workgroup.remoting.IServiceRegistrant;
import com.dratetro.workgroup.remoting.JiniConfigurationProvider;

import java.util.logging.Logger;

import net.jini.config.Configuration;
import net.jini.core.entry.Entry;
import net.jini.core.lease.Lease;
import net.jini.core.lookup.ServiceID;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceTemplate;
import net.jini.lookup.ServiceDiscoveryEvent;
import net.jini.lookup.ServiceDiscoveryListener;
import net.jini.lookup.ServiceDiscoveryManager;
import net.jini.lookup.entry.Name;
import net.jini.space.JavaSpace;

class JavaSpaceNotificationProducer
    extends AbstractNotificationProducer
    implements INotificationProducer,
               IRemoteJavaSpaceNotificationProducer,
               ServiceDiscoveryListener
{
    /**
     * Returned by getTransportType, which the constructor also hands to the topic table.
     */
    static final NotificationTransportType JAVASPACE = NotificationTransportType.JAVASPACE;

    /**
     * Set by serviceAdded on the discovery thread; volatile together with notifyAll on m_synch
     * lets the constructor's wait loop see it.
     */
    private volatile JavaSpace m_javaSpace;
    /**
     * Always replaced together with m_javaSpace, so after a successful constructor it is non-null.
     */
    private volatile ServiceItem m_javaSpaceItem;
    private volatile String m_javaSpaceName;
    /**
     * Lease length, in milliseconds, given to each notification entry written by trigger.
     */
    private volatile long m_leaseMilliseconds;
    /**
     * Lease length handed to SubscriptionLandlord for client subscriptions.
     */
    private volatile long m_subscriptionLeaseMilliseconds;
    /**
     * Used only as the wait timeout while the constructor looks for the space.
     */
    private int m_connectMilliseconds;
    /**
     * Serves both as the lock for shared state and as the wait/notify monitor between
     * ctorInitialize and serviceAdded.
     */
    private final Object m_synch = new Object();
    private final Logger m_logger =
        Logger.getLogger(this.getClass().getName());
    private final LeasingProducerTopicTable m_topicTable;

    /**
     * When non-null, trigger stamps this ID instead of the configured service ID.
     */
    private ServiceID m_debugMatchServiceID;

    /**
     * Grants subscription leases recorded in m_topicTable; created in ctorInitialize before lookup
     * starts.
     */
    private transient SubscriptionLandlord m_landlord;

    JavaSpaceNotificationProducer(NotificationProducerFactory.Parms pparms)
        throws net.jini.config.ConfigurationException,
               NotificationException
    {
        super(pparms);
        // Any match entry is rejected outright, before the topic table or configuration are
        // touched.
        if (pparms.getMatchEntries().length > 0)
        {
            throw new IllegalArgumentException(
                "JavaSpaceNotificationProducer" +
                " does not support match entries");

        }
        // Must exist before ctorInitialize, which passes it to the landlord.
        m_topicTable = new LeasingProducerTopicTable(
            pparms.getTopicClasses(),
            getTransportType());
        ctorInitialize();
    }

    public void trigger(AbstractNotification notification)
        throws NotificationException
    {
        synchronized (m_synch)
        {
            ServiceID sid;

            sid = m_debugMatchServiceID == null ? getServiceConfiguration().getServiceID()
                                                : m_debugMatchServiceID;
            // The entry carries the number read before the increment below: if the table holds 5,
            // this notification is stamped 5 and the next one 6.
            NotificationUtil.setTemplateFields(
                notification,
                m_topicTable.getSequenceNumber(
                    notification.getClass(),
                    NotificationFilter.NO_FILTER),
                sid);

            // The number advances on every trigger, whether or not an entry is written below.
            m_topicTable.incrementSequenceNumber(
                notification.getClass(),
                NotificationFilter.NO_FILTER);

            // Local copy of the volatile so the write uses one consistent value.
            long leaseMilliseconds = m_leaseMilliseconds;

            // only write the entry when someone holds a lease for this topic/filter
            if (m_topicTable.lesseeExists(
                notification.getMatchTopic(),
                notification.getFilter()))
            {
                String excmsg = null;
                Exception cause = null;
                try
                {
                    // Written under no transaction; the space drops the entry after
                    // leaseMilliseconds.
                    m_javaSpace.write(notification,
                                      null,
                                      leaseMilliseconds);
                }
                catch(net.jini.core.transaction.TransactionException te)
                {
                    excmsg = "trigger: failed to trigger" +
                        " because of transactionException:";
                    cause = te;
                }
                catch(java.rmi.RemoteException rme)
                {
                    excmsg = "trigger: failed to trigger--lost touch"
                        + " with JavaSpace, or unable to serialize";
                    cause = rme;
                }
                catch(Exception ex)
                {
                    excmsg = "trigger: failed to trigger due to"
                        +  " nonstandard exception";
                    cause = ex;
                }
                // Each catch only records a message and cause, so exactly one
                // NotificationException is thrown with the original exception chained.
                if ( null != cause)
                {
                    throw new NotificationException(excmsg, cause);
                }
            }
        }
    } // trigger()

    private void ctorInitialize()
        throws NotificationException
    {
        synchronized(m_synch)
        {
            // read configuration settings

            try
            {
                // Setup.install must already have stored these entries; getEntry without a default
                // throws ConfigurationException for a missing one, which becomes a
                // NotificationException below.
                Configuration cfg = JiniConfigurationProvider.getConfiguration();

                m_javaSpaceName =
                    (String)cfg.getEntry(
                        JavaSpaceNotificationProducerSetup.CONFIGCOMPONENT,
                        JavaSpaceNotificationProducerSetup.CONFIGENTRY_JAVASPACENAME,
                        String.class);

                // Asking for long.class yields a Long, matching the Long that Setup.install
                // stores.
                m_leaseMilliseconds =
                    ((Long)cfg.getEntry(
                        JavaSpaceNotificationProducerSetup.CONFIGCOMPONENT,
                        JavaSpaceNotificationProducerSetup.CONFIGENTRY_ENTRYLEASEMILLISECONDS,
                        long.class)).longValue();

                m_subscriptionLeaseMilliseconds =
                    ((Long)cfg.getEntry(
                        JavaSpaceNotificationProducerSetup.CONFIGCOMPONENT,
                        JavaSpaceNotificationProducerSetup.CONFIGENTRY_SUBSCRIPTIONLEASEMILLISECONDS,
                        long.class)).longValue();
 
                m_connectMilliseconds = ((Integer)
                    cfg.getEntry(
                        JavaSpaceNotificationProducerSetup.CONFIGCOMPONENT,
                        JavaSpaceNotificationProducerSetup.CONFIGENTRY_CONNECTMILLISECONDS,
                        int.class)).intValue();
            }
            catch(net.jini.config.ConfigurationException ce)
            {
                throw new NotificationException(
                    "initialize: configuration exception:" + ce,
                    ce);
            }
 
            m_logger.info(
                "got config settings.  JavaSpace, leaseMS, subleaseMS, connectMS:" +
                    m_javaSpaceName + "," +
                    m_leaseMilliseconds + "," +
                    m_subscriptionLeaseMilliseconds + "," +
                    m_connectMilliseconds);

            // The landlord is ready before lookup begins, so subscriptions can be leased as soon
            // as registration completes.
            m_landlord = new SubscriptionLandlord(
                m_topicTable,
                NotificationUtil.getExporter(this),
                m_subscriptionLeaseMilliseconds);

            ServiceDiscoveryManager sdm =
                NotificationUtil.getServiceDiscoveryManager();
            Name nameEntry = new Name(m_javaSpaceName);

            try
            {
                // Matches any JavaSpace whose attributes include a Name equal to the configured
                // name; passing this as listener makes discoveries arrive in serviceAdded.
                sdm.createLookupCache(
                    new ServiceTemplate(
                        null,
                        new Class[] { JavaSpace.class },
                        new Entry[] { nameEntry }),
                    null,
                    this);
            }
            catch(java.rmi.RemoteException re)
            {
                throw new NotificationException(
                    "initialize: error creating lookup cache:", re);
            }

            // serviceAdded() sets m_javaSpace and notifies
            while (null == m_javaSpace)
            {
                try
                {
                    // wait releases m_synch so serviceAdded can take it; a connect setting of 0
                    // makes Object.wait block until notified.
                    m_synch.wait(m_connectMilliseconds);
                    // A single timed wait decides: if the space is still null on waking, by
                    // timeout or spuriously, initialization fails rather than waiting again.
                    if ( null == m_javaSpace)
                    {
                        throw new NotificationException(
                            "initialize: unable to find JavaSpace:"
                            + m_javaSpaceName + " despite waiting "
                            + m_connectMilliseconds + "milliseconds ."
                            + "  Do you have a JavaSpace (like OutRigger)"
                            + " running locally with this name?"
                            + "  Do you have a Web Server (like Webster)"
                            + " running locally?");
                    }
                }
                catch(InterruptedException ie)
                {
                    throw new NotificationException(
                        "initialize: interrupted during wait", ie);
                }
            }
            // Discovery is ended once a space is held; the lookup cache created above belongs to
            // this manager.
            sdm.terminate();

            //
            // Okay, we have a JavaSpace.
            //
            // Register on Lookup face

            try
            {
                // Registration happens only after a space is held, still inside the lock.
                register();
            }
            catch(IServiceRegistrant.RegistrationException re)
            {
                throw new NotificationException(
                    "initialize: registration exception", re);
            }
        }
    }

    /**
     * Unregisters first, then releases the landlord and the topic table, all under the lock so no
     * trigger runs in between.
     */
    public void dispose()
    {
        synchronized (m_synch)
        {
            unregister();
            m_landlord.dispose();
            m_topicTable.dispose();
        }
    }

    public NotificationTransportType getTransportType()
    {
        return JAVASPACE;
    }

    public long getSequenceNumber(Class topic)
        throws java.rmi.RemoteException,
               NotificationException
    {
        return getSequenceNumber(topic, NotificationFilter.NO_FILTER);
    }

    /**
     * Filters other than NO_FILTER are allowed only when the transport can filter; a negative
     * table value means no lease exists for the topic and filter, reported as an exception.
     */
    public long getSequenceNumber(Class topic,NotificationFilter filter)
        throws java.rmi.RemoteException,
               NotificationException
    {
        long ret;
        synchronized(m_synch)
        {
            if (!getTransportType().canFilter() &&
                !NotificationFilter.NO_FILTER.equals(filter))
            {
                throw new IllegalArgumentException(
                    "filters other than NO_FILTER are not yet supported");
            }

            ret = m_topicTable.getSequenceNumber(topic, filter);
        }
        if (ret < 0)
        {
            throw new NotificationException(
                "Topic " + topic + "and filter: " + filter +
                    " not leased yet in this producer");
        }
        else
        {
            return ret;
        }
    }

    public String getBaseJavaSpaceName()
        throws java.rmi.RemoteException
    {
        synchronized(m_synch)
        {
            return m_javaSpaceName;
        }
    }

    public net.jini.core.lookup.ServiceItem getBaseJavaSpaceItem()
        throws java.rmi.RemoteException,
               NotificationException
    {
        synchronized(m_synch)
        {
            // The assert fires only with assertions enabled; otherwise the item stored by
            // serviceAdded is returned.
            assert m_javaSpaceItem != null :
                "Cannot return base JavaSpaceItem.  Problem with initialize()?";
            return m_javaSpaceItem;
        }
    }

    public long getBaseJavaSpaceLeaseTimeout()
        throws java.rmi.RemoteException,
               NotificationException
    {
        synchronized(m_synch)
        {
            return m_leaseMilliseconds;
        }
    }

    /**
     * Checks arguments and topic support, grants the lease and reads the sequence number under one
     * lock, then packs both into a kit.
     */
    public SubscriptionLeaseKit getLeasedSubscription(Class topic,
                                                      NotificationFilter filter)
        throws java.rmi.RemoteException,
               NotificationException
    {
        if (null == topic || null == filter)
        {
            throw new NotificationException(
                "getLeasedSubscription: topic and filter must both be nonnull");
        }

        Lease retLease;
        long retSeqNo;
        synchronized(m_synch)
        {
            if (!m_topicTable.isSupported(topic))
            {
                throw new NotificationException(
                    "getLeasedSubscription: topic is unsupported by this"
                    + " notification producer");
            }
            retLease = m_landlord.getLease(topic,
                                           new ProducerLeaseData(filter));
            // Read under the same lock as trigger, so this is the number the next trigger will
            // stamp.
            retSeqNo = m_topicTable.getSequenceNumber(topic, filter);
        }
        SubscriptionLeaseKit leaseKit = new SubscriptionLeaseKit();
        leaseKit.m_lease = retLease;
        leaseKit.m_seqNo = retSeqNo;
        return leaseKit;
    }

    //
    // ServiceDiscoveryListener interface
    //

    /**
     * Records a discovered JavaSpace, replacing any previously found one,
     * and wakes up the thread waiting in initialization.
     */
    public void serviceAdded(ServiceDiscoveryEvent event) {
        // The post-event item describes the newly added JavaSpace.
        ServiceItem item = event.getPostEventServiceItem();
        JavaSpace foundJavaSpace = (JavaSpace)item.service;

        synchronized (m_synch)
        {
            if (null != m_javaSpace)
            {
                m_logger.warning("JavaSpaceNotificationProducer: LATER JAVASPACE FOUND--replacing previous");
                logFoundJavaSpace("JavaSpaceNotificationProducer.ServiceAdded: later javaSpace (replaces previous)"
                                  , item);
            }
            else
            {
                logFoundJavaSpace("JavaSpaceNotificationProducer: found first javaspace.",
                                  item);
            }
            // A later discovery replaces the earlier space, so subsequent writes go to the newest
            // one.
            m_javaSpace = foundJavaSpace;
            m_javaSpaceItem = item;
            // Wakes the constructor blocked in m_synch.wait.
            m_synch.notifyAll();
        }
    }

    public void serviceRemoved(ServiceDiscoveryEvent event)
    {
        // Removal is only logged; m_javaSpace and m_javaSpaceItem keep their values.
        ServiceItem item = event.getPreEventServiceItem();
        m_logger.warning("JavaSpaceNotificationProducer.serviceRemoved??");
        logFoundJavaSpace("JavaSpaceNotificationProducer.serviceRemoved"
                          , item);
    }

    public void  serviceChanged(ServiceDiscoveryEvent event)
    {
        m_logger.fine("JavaSpaceNotificationProducer.serviceChanged");
    }

    //
    // debugging stuff
    //

    void debugIncSeqNo(AbstractNotification notification)
        throws NotificationException
    {
        synchronized(m_synch)
        {
            // Same stamping and increment as trigger, but nothing is written and the debug service
            // ID is ignored.
            NotificationUtil.setTemplateFields(
                notification,
                m_topicTable.getSequenceNumber(notification.getClass(),
                                               NotificationFilter.NO_FILTER),
                getServiceConfiguration().getServiceID());
            m_topicTable.incrementSequenceNumber(notification.getClass(),
                                                 NotificationFilter.NO_FILTER);
        }
    }
    void debugSetMatchServiceID(ServiceID sid)
    {
        synchronized(m_synch)
        {
            m_debugMatchServiceID = sid;
        }
    }

    //
    // other utility methods
    //

    private void logFoundJavaSpace(String msg,
                                   ServiceItem item)
    {
        JavaSpace foundJavaSpace = (JavaSpace)item.service;
        m_logger.info(msg);
        m_logger.info("name:" + foundJavaSpace.toString());
        Entry[] attrs = item.attributeSets;
        // Logs the attribute count, then each attribute with its index.
        m_logger.info("number of attrs:" + attrs.length);
        for (int i=0; i<attrs.length; i++)
        {
            m_logger.info("   attr #"
                 + i
                 + "["
                 + attrs[i]
                 + "]");
        }
    } // logFoundJavaSpace()
}
