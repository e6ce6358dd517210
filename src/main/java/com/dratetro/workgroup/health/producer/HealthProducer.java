package com.dratetro.workgroup.health.producer;

import com.dratetro.workgroup.configuration.ConfigurationService;
import com.dratetro.workgroup.configuration.ConfigurationServiceException;
import com.dratetro.workgroup.configuration.IConfigurationFactory;
import com.dratetro.workgroup.configuration.IConfigurationService;
import com.dratetro.workgroup.health.cleanshutdown.CleanShutdownProducer;
import com.dratetro.workgroup.health.common.HealthException;
import com.dratetro.workgroup.health.common.HealthSummary;
import com.dratetro.workgroup.health.common.HeartBeat;
import com.dratetro.workgroup.health.common.IConfigurableHealthStatusProvider;
import com.dratetro.workgroup.health.common.IHealthStatusProvider;
import com.dratetro.workgroup.health.common.IHealthStatusProviderControlListener;
import com.dratetro.workgroup.health.common.IMutableHealthStatusProvider;
import com.dratetro.workgroup.health.common.ServiceIDItem;
import com.dratetro.workgroup.health.common.SleepNotification;
import com.dratetro.workgroup.health.producer.statusproviders.DiscoveryStatusProvider;
import com.dratetro.workgroup.health.producer.statusproviders.ProcessHealthStatusProvider;
import com.dratetro.workgroup.notification.INotificationProducer;
import com.dratetro.workgroup.notification.NotificationException;
import com.dratetro.workgroup.notification.NotificationProducerFactory;
import com.dratetro.workgroup.notification.NotificationTransportType;
import com.dratetro.workgroup.remoting.AbstractServiceImpl;
import com.dratetro.workgroup.remoting.IRegistrationListener;
import com.dratetro.workgroup.remoting.IServiceRegistrant;
import com.dratetro.workgroup.remoting.ServiceConfigurationParameters;
import com.dratetro.workgroup.remoting.entry.AvidName;
import com.dratetro.workgroup.remoting.entry.HostName;
import com.dratetro.workgroup.remoting.entry.SimpleProductType;
import com.dratetro.workgroup.setup.WorkgroupCapabilityControl;

import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jini.config.ConfigurationException;
import net.jini.core.entry.Entry;
import net.jini.core.lookup.ServiceID;
import net.jini.lookup.entry.Name;

/**
 * HealthProducer is in charge of aggregating all the providers and sending out notification of changes and summaries. All
 * objects using this class need to call <code>stop()</code> when finished with the object or it will hang around.
 */
public final class HealthProducer extends AbstractServiceImpl implements IHealthProducer,
        WorkgroupCapabilityControl.ISleepListener
{
    /**
     * Class wide LOGGER.
     */
    private static final Logger s_Logger = Logger.getLogger(HealthProducer.class.getPackage().getName());

    /**
     * ID of this service.
     */
    private ServiceID m_serviceID;
    private ServiceIDItem m_serviceIDItem;

    /**
     * Thread for running the process..
     */
    private final Thread m_thread = new Thread(new Runnable()
    {
        public void run()
        {
            s_Logger.info(m_thread.getName() + " running ...");
            while (true)
            {
                // Returns true only after stop() has set m_shutDown. While asleep this blocks
                // until woken, so no notifications go out during sleep.
                boolean stop = sleepForAwhile(); // ZZZ
                if (stop)
                {
                    s_Logger.info(m_thread.getName() + " done.");
                    return;
                }

                // A wake can come between the wait and this check. Reading the volatile flag again
                // here avoids one more send after a sleep request.
                if (!m_bSleep)
                {
                    sendNotifications();
                }
            }
        }
    });
    /**
     * Stop the producer? Must make sure sleepForAwhile() returns.
     */
    private boolean m_shutDown;

    /**
    * Should be producer perform work or not? Must make sure sleepForAwhile() returns.
    */
    private volatile boolean m_bSleep;

    /**
     * Whether the notification producer has been initialized.
     */
    private boolean m_npInitialized;

    /**
     * List of health providers.
     */
    private final Vector<IHealthStatusProvider> m_healthProviders = new Vector<IHealthStatusProvider>();

    /**
     * Determine if a service has ever shown up.
     */
    private final Map<IHealthStatusProvider, Boolean> m_seenProvider = new java.util.IdentityHashMap<IHealthStatusProvider,
            Boolean>();

    /**
     * Notifications producer.
     */
    private INotificationProducer m_notificationProducer;

    /**
     * Set when the complete set should be sent on the next round of updates.
     */
    private boolean m_completeSetRequestCount;
    private ConfigurationService m_configurationService;

    /**
     * Object that coalesces items/updates for notifications.
     */
    private HealthProducerInformation m_healthProducerInformation;

    /**
     * synchronize object for access to critical data members.
     */
    private final Object m_synch = new Object();

    /**
     * synchronize object for access to critical data members on the HealthProducerThread.
     */
    private final Object m_hpThreadSynch = new Object();

    /**
     * The process health status provider started by this HealthProducer.
     */
    private IConfigurableHealthStatusProvider m_processHealthStatusProvider;

    /**
     * The remote discovery status provider started by this HealthProducer.
     */
    private IHealthStatusProvider m_discoveryHealthStatusProvider;

    /**
     * Used to build the configuration component name
     */
    private static int s_hpCount = 0;
    private boolean m_healthIsNormal = false;
    private int m_skipCount = 0;

    /**
     * Cache service name so it can be returned after shutdown
     */
    private String m_strServiceName;

    private CleanShutdownProducer m_cleanShutdownProducer = new CleanShutdownProducer();

    public static final String PROPERTY_STATUSPROVIDER_PROCESS_ENABLE =
            "com.dratetro.workgroup.health.statusprovider.process.enable";

    public static final String PROPERTY_STATUSPROVIDER_DISCOVERY_ENABLE =
            "com.dratetro.workgroup.health.statusprovider.discovery.enable";


    /**
     * Create a health producer.
     *
     * @param pdtType the type of the product
     *
     * @throws ConfigurationException if the configuration cannot be parsed.
     */
    public HealthProducer(SimpleProductType pdtType) throws ConfigurationException
    {
        // The counter is read and then bumped without synchronization, so two constructors running
        // at the same time can get the same index and config component name.
        this(s_hpCount, pdtType);
        s_hpCount++;
    }

    /**
     * Create a health producer.
     *
     * @param index   for internal use.  Used to distinguish a health provider this application may create multiple
     *                HealthProducers
     * @param pdtType the type of the product
     *
     * @throws ConfigurationException if the configuration cannot be parsed.
     */
    public HealthProducer(int index, SimpleProductType pdtType) throws ConfigurationException
    {
        // The index becomes the suffix of the configuration component, for example
        // "com.dratetro.workgroup.health.producer0" for the first producer.
        super(new ServiceConfigurationParameters(getConfigComponent(index), getEntries(pdtType), 1L));
        m_thread.setName("HealthProducer Thread");
        m_thread.setDaemon(true);

        // Extract the service ID
        m_serviceID = getServiceConfiguration().getServiceID();
        // The service ID is created once and goes first in every heartbeat, summary and sleep
        // payload so that consumers can tell which producer sent it.
        m_serviceIDItem = new ServiceIDItem(m_serviceID.toString());

        // Initialize ...
        m_shutDown = false;
        m_bSleep = false;
        m_npInitialized = false;
        m_configurationService = null;

        // Create health statuses ...
        m_healthProducerInformation = new HealthProducerInformation();

        // Create the configuration service and add to it
        try
        {
            // If this fails, m_configurationService stays null. addStatusProvider() then skips
            // registering configuration factories, and getConfigServiceRemoteProxy() would hit a
            // null reference.
            m_configurationService = ConfigurationService.getInstance();
        }
        catch (IServiceRegistrant.RegistrationException e)
        {
            s_Logger.warning("Unable to register the configuration service.");
            s_Logger.log(Level.WARNING, "Unable to add configuration factories from IConfigurableStatusProviders.",
                         e);
        }
        catch (ConfigurationServiceException e)
        {
            s_Logger.warning("Unable to get an instance of the ConfigurationService.");
            s_Logger.log(Level.WARNING, "Unable to add configuration factories from IConfigurableStatusProviders.",
                         e);
        }

        // uninitialized variables
        m_completeSetRequestCount = false;

        // add this instance as a registration listener
        addRegistrationListener();

        // Do not initialize the NP until registered is called.
        // add as a listener for power mgmt sleep and wake events
        WorkgroupCapabilityControl.getInstance().addListener(this);

        // Add default status providers ...
        addDefaultStatusProviders();
    }

    /**
     * Add as a listener to be notified of registered/unregister events.
     */
    private final void addRegistrationListener()
    {
        addListener(new IRegistrationListener()
        {
            public void registered(IServiceRegistrant registrant)
            {
                s_Logger.info("HealthProducer registered.");
                HealthProducer.this.registered(registrant);
            }

            public void unregistered(IServiceRegistrant registrant)
            {
                s_Logger.info("HealthProducer unregistered.");
                HealthProducer.this.unregistered(registrant);
            }
        });
    }

    public void sleep(WorkgroupCapabilityControl.SleepListenerRequest sleepListenerRequest)
    {
        s_Logger.info("Processing a sleep request");
        // This is set before providers are told, so the producer thread stops sending on its next
        // check even if a provider's sleep() throws.
        m_bSleep = true; // we have received a sleep

        // Need to send a notification for health that this HealthProducer is asleep
        s_Logger.fine("Starting hibernation");

        s_Logger.finer("Updating health providers with sleep request");
        // Does nothing if registration has not yet created the notification producer.
        sendSleepNotification();

        try
        {
            // Let the existing status providers know we are going to sleep
            synchronized (m_healthProviders)
            {
                Enumeration<IHealthStatusProvider> enumeration = m_healthProviders.elements();
                while (enumeration.hasMoreElements())
                {
                    IHealthStatusProvider statusProvider = enumeration.nextElement();
                    if (statusProvider instanceof IHealthStatusProviderControlListener)
                        ((IHealthStatusProviderControlListener)statusProvider).sleep();
                }
            }
        }
        catch (Exception e)
        {
            // If we have some error instead of information,
            // Log the error, continue to perform the sleep request
            s_Logger.log(Level.WARNING, "Unexpected exception while handling providers.", e);
        }
        catch (Throwable t)
        {
            // If we have some error instead of a remote exception,
            // Log the error, continue to perform the sleep request
            s_Logger.log(Level.SEVERE, "Unexpected error while handling providers.", t);
        }
    }

    /**
     * This is synchronized on this object, unlike sleep(). It shares that monitor with
     * getCompleteSet().
     */
    public synchronized void wake()
    {
        s_Logger.info("Processing a wakeup request");
        m_bSleep = false; // we have received a wake

        s_Logger.finer("Updating health providers with wakeup request");

        // Need to notify the sleeping producer threads about the wakeup request
        synchronized (m_hpThreadSynch)
        {
            // Releases the indefinite wait in sleepForAwhile() so that heartbeats start again at
            // once.
            m_hpThreadSynch.notifyAll();
        }

        // Need to send a notification for health that this HealthProducer is awake
        sendWakeNotification();

        try
        {
            // Let the existing status providers know we are waking up
            synchronized (m_healthProviders)
            {
                Enumeration<IHealthStatusProvider> enumeration = m_healthProviders.elements();
                while (enumeration.hasMoreElements())
                {
                    IHealthStatusProvider statusProvider = enumeration.nextElement();
                    if (statusProvider instanceof IHealthStatusProviderControlListener)
                        ((IHealthStatusProviderControlListener)statusProvider).wake();
                }
            }
        }
        catch (Exception e)
        {
            // If we have some error instead of information,
            // Log the error, continue to perform the wake request
            s_Logger.log(Level.WARNING, "Unexpected exception while handling providers.", e);
        }
        catch (Throwable t)
        {
            // If we have some error instead of a remote exception,
            // Log the error, continue to perform the wake request
            s_Logger.log(Level.SEVERE, "Unexpected error while handling providers.", t);
        }

        s_Logger.fine("End hibernation");
    }

    /**
     * Gets the configuration component String for use with the super constructor.
     *
     * @return String - configuration component
     */
    private static String getConfigComponent(int index)
    {
        return "com.dratetro.workgroup.health.producer" + index;
    }


    /**
     * Gets the entries for use with the super constructor.
     *
     * @param pdtType the type of the product
     *
     * @return Entry[] - entries
     */
    private static Entry[] getEntries(SimpleProductType pdtType)
    {
        List<Entry> entries = new LinkedList<Entry>();
        entries.add(new Name("Health Producer"));
        try
        {
            entries.add(HostName.getLocalHostName());
        }
        catch (UnknownHostException e)
        {
            s_Logger.log(Level.WARNING, "Could not determine local host name", e);
        }
        if (pdtType != null)
        {
            entries.add(pdtType);
        }
        // Entries, in order: a Name, the local HostName if it resolves, and the product type if
        // one is given.
        return entries.toArray(new Entry[entries.size()]);
    }

    /**
     * Provide remoting reference to the configuration service.
     *
     * @return an <code>IConfigurationService</code>
     */
    public IConfigurationService getConfigServiceRemoteProxy()
    {
        return (IConfigurationService)m_configurationService.getRemoteProxy();
    }

    /**
     * Supress/Enable item with key.
     *
     * @param strItemKey - item key
     * @param fSuppress  - true - to suppress, false - to enable
     *
     * @throws RemoteException
     */
    public void suppressHealthStatus(String strItemKey, boolean fSuppress) throws RemoteException
    {
        synchronized (m_synch)
        {
            s_Logger.info("Item's health status being " + (fSuppress ? "suppressed" : "enabled") + ": " + strItemKey);

            m_healthProducerInformation.suppressHealthStatusForItem(strItemKey, fSuppress);

            // This is sent right away, in the caller's thread and not on the producer thread, and
            // it holds only the service ID plus the item if one exists. Before registration there
            // is no notification producer to send through.
            sendSuppressedItemsUpdate(strItemKey);
        }
    } // suppressHealthStatus

    /**
     * Send the suppression state change for a particular item.
     *
     * @param strItemKey - item key
     */
    private void sendSuppressedItemsUpdate(String strItemKey)
    {
        java.util.Vector update = new java.util.Vector();

        // Add the service ID
        update.add(m_serviceIDItem);

        // get the item with updated flags
        Object supItem = m_healthProducerInformation.getItem(strItemKey);
        // An unknown key still sends a heartbeat, but it carries only the service ID.
        if (supItem != null)
        {
            update.add(supItem);
        }

        // Create and send the suppression heartbeat
        s_Logger.finest("Sending suppressed item notification for " + strItemKey);
        sendHeartBeat(update);

    } // sendSuppressedItemsUpdate

    /**
     * Determine if an item is suppressed.
     *
     * @param strItemKey - the item's key
     *
     * @return true or false
     */
    public boolean isSuppressed(String strItemKey)
    {
        return m_healthProducerInformation.isItemSuppressed(strItemKey);
    } // isSuppressed

    /**
     * Return the complete set of health status items from this health producer.
     *
     * @return a <code>Vector</code>
     */
    public java.util.Vector getHealthStatusItems()
    {
        // send summary first ...
        sendSummaryImpl(m_healthProducerInformation.getSummary());

        return m_healthProducerInformation.getCompleteSet(m_serviceIDItem);
    }

    /**
     * Adds the default status providers to this health producer.
     */
    private void addDefaultStatusProviders()
    {
        if (HealthProducerSetup.checkIfHealthProviderEnabled(PROPERTY_STATUSPROVIDER_PROCESS_ENABLE))
            addProcessHealthStatusProvider();

        if (HealthProducerSetup.checkIfHealthProviderEnabled(PROPERTY_STATUSPROVIDER_DISCOVERY_ENABLE))
            addDiscoveryStatusProvider();
    } // addDefaultStatusProviders

    /**
     * Adds the default Discovery status provider.
     */
    private void addDiscoveryStatusProvider()
    {
        try
        {
            // Create the discovery health status provider ...
            DiscoveryStatusProvider dsp = new DiscoveryStatusProvider();
            dsp.start();

            addStatusProvider(dsp);
            m_discoveryHealthStatusProvider = dsp;

        }
        catch (HealthException e)
        {
            s_Logger.log(Level.WARNING,
                         "Unable to create default process status provider. Will not be able to provide"
                         + " discovery status of the current process.", e);
        }
    } // addDiscoveryStatusProvider

    /**
     * Adds the default process status provider.
     */
    private void addProcessHealthStatusProvider()
    {
        try
        {
            ProcessHealthStatusProvider phsp = new ProcessHealthStatusProvider();
            addStatusProvider(phsp);
            m_processHealthStatusProvider = phsp;
        }
        catch (HealthException e)
        {
            s_Logger.log(Level.WARNING, "Unable to create default process status provider. Will not be able to provide"
                                        + " health info about the current process.", e);
        }
    } // addProcessHealthStatusProvider


    /**
     * Flag that the producer is registered. This will start up the producer's thread and set up the Notification
     * Producer.
     *
     * @param registrant
     */
    private void registered(IServiceRegistrant registrant)
    {
        // The notification producer is created only here, so heartbeat and summary sends must not
        // run before registration. The thread is started below for that reason.
        assert this == registrant; // In our constructor we add as a listener, so that should always be true
        try
        {
            m_notificationProducer = NotificationProducerFactory.createProducer(NotificationTransportType.UDP,
                                                                                new Class[]{HeartBeat.class, HealthSummary.class, SleepNotification.class});
            // If creation fails, this stays false and isRunning() reports false. The thread still
            // starts, and its sends go through m_notificationProducer, which is null.
            m_npInitialized = true;
        }
        catch (NotificationException e)
        {
            s_Logger.log(Level.SEVERE, "Error initializing notification producer.", e);
        }

        //Start a clean shutdown producer
        m_cleanShutdownProducer.startProducer(m_serviceID);

        try
        {
            // Let the existing status providers know that we're ready
            synchronized (m_healthProviders)
            {
                Enumeration<IHealthStatusProvider> enumeration = m_healthProviders.elements();
                while (enumeration.hasMoreElements())
                {
                    IHealthStatusProvider statusProvider = enumeration.nextElement();
                    if (statusProvider instanceof IHealthStatusProviderControlListener)
                        ((IHealthStatusProviderControlListener)statusProvider).start();
                }
            }
        }
        catch (Exception e)
        {
            // If we have some error instead of information,
            // Log the error, continue on.
            s_Logger.log(Level.WARNING, "Unexpected exception while handling providers.", e);
        }
        catch (Throwable t)
        {
            // If we have some error instead of a remote exception,
            // Log the error, continue on.
            s_Logger.log(Level.SEVERE, "Unexpected error while handling providers.", t);
        }

        // Turn on the heartbeat ...
        m_thread.start();

        s_Logger.info("Health Producer registered");
    }

    /**
     * Does the Health Producer's NP report started or has the HealthProducer been stopped? Or has it failed to init the
     * NotificationProducer?
     */
    public boolean isRunning()
    {
        // True only when stop() has not been called and the notification producer was created.
        return !(m_shutDown | !m_npInitialized);
    }

    /**
     * stop the producer from running, also dispose of the notification producer.
     */
    public void stop()
    {
        // Tell the producer thread to shut down now
        synchronized (m_hpThreadSynch)
        {
            // The flag is set and notifyAll is called under the same lock sleepForAwhile() waits
            // on, so the producer thread cannot miss the signal.
            m_shutDown = true;
            // Notify all threads (should only be the producer thread) to wake up and ensure they see the shutdown
            s_Logger.info("HealthProducer told to stop.  Notifying all threads");
            m_hpThreadSynch.notifyAll();
        }

        // Join with the producer thread to force it to exit if it hasn't already exited
        try
        {
            s_Logger.fine("Waiting for producer thread to exit.");
            if (m_thread.isAlive())
            {
                // Waiting here ensures no heartbeat is in progress when the notification producer
                // is disposed below.
                m_thread.join();
            }
            s_Logger.info("Producer thread exited normally.");
        }
        catch (InterruptedException e)
        {
            s_Logger.warning(e.toString());
        }

        //Terminate the clean shutdown producer thread.
        m_cleanShutdownProducer.stopProducer();

        // The notification producer is disposed only if registration created it.
        if (m_npInitialized)
        {
            // really a remote method, so it can throw
            try
            {
                s_Logger.fine("Disposing of NotificationProducer.");
                m_notificationProducer.dispose();
            }
            catch (NotificationException e)
            {
                s_Logger.log(Level.WARNING, "Notification Exception on dispose()", e);
            }
            catch (java.rmi.RemoteException e)
            {
                s_Logger.log(Level.WARNING, "Remote Exception on dispose()", e);
            }
        }
    }

    /**
     * Flag that the producer is unregistered.  Stop the providers.
     *
     * @param registrant
     */
    private void unregistered(IServiceRegistrant registrant)
    {
        assert this == registrant; // In our constructor we add as a listener, so that should always be true

        try
        {
            synchronized (m_healthProviders)
            {
                // Let the existing status providers know that we're going down
                Enumeration<IHealthStatusProvider> enumeration = m_healthProviders.elements();
                while (enumeration.hasMoreElements())
                {
                    IHealthStatusProvider statusProvider = enumeration.nextElement();
                    if (statusProvider instanceof IHealthStatusProviderControlListener)
                        ((IHealthStatusProviderControlListener)statusProvider).stop();
                }
            }
        }
        catch (Exception e)
        {
            // If we have some error instead of information,
            // Log the error, continue on.
            s_Logger.log(Level.WARNING, "Unexpected exception while handling providers.", e);
        }
        catch (Throwable t)
        {
            // If we have some error instead of a remote exception,
            // Log the error, continue on.
            s_Logger.log(Level.SEVERE, "Unexpected error while handling providers.", t);
        }

        // Stop the clean shutdown producer
        m_cleanShutdownProducer.stopProducer();

        s_Logger.info("Health Producer unregistered");
    } // unregistered


    /**
     * Add the health status provider.  If the provider is a IConfigurableStatusProvider then add its configuration
     * factory to the configuration service.
     *
     * @param statusProvider the status provider to add.
     */
    public void addStatusProvider(IHealthStatusProvider statusProvider)
    {
        // add to list ...
        synchronized (m_healthProviders)
        {
            m_healthProviders.add(statusProvider);
            // The false value marks the provider as new. The next sendNotifications() round uses
            // it to send a complete set and then sets it to true.
            m_seenProvider.put(statusProvider, false); // First time I've seen this provider.
        }

        // Check if this is a configurable status provider (if we have an configuration
        // service at this point in time).
        if (statusProvider instanceof IConfigurableHealthStatusProvider &&
            m_configurationService != null)
        {
            IConfigurableHealthStatusProvider configurableProvider =
                    (IConfigurableHealthStatusProvider)statusProvider;

            // get the configuration factory
            IConfigurationFactory factory =
                    configurableProvider.getConfigurationFactory();

            try
            {
                // add to the service
                m_configurationService.addAdminUIFactory(factory, configurableProvider);
                s_Logger.info("Added IConfigurableStatusProvider: " +
                              statusProvider.getClass().getName());
            }
            catch (Exception e)
            {
                s_Logger.log(Level.WARNING, "Unable to add configuration factory to configuration service.", e);
            }
        }

        // Provider can perform post initial operations
        if (statusProvider instanceof IHealthStatusProviderControlListener)
            ((IHealthStatusProviderControlListener)statusProvider).start();
    } // addStatusProvider

    /**
     * Remove the health provider and resend the complete set.
     *
     * @param statusProvider the status Provider to remove.
     */
    public void removeStatusProvider(IHealthStatusProvider statusProvider)
    {
        synchronized (m_healthProviders)
        {
            // remove from list ...
            int ix = m_healthProviders.indexOf(statusProvider);
            if (ix >= 0)
            {
                m_healthProviders.removeElementAt(ix);
                m_seenProvider.remove(statusProvider);
            }

            // reset everything ... easiest way to remove it -- will double diff now ...
            java.util.Vector items = collateItemsFromStatusProviders();
            m_healthProducerInformation.processCompleteSet(items);

            // Request a complete set on the next round of updates.
            setCompleteSetRequestCountFlag();
        }

        // Let the provider stop its work
        if (statusProvider instanceof IHealthStatusProviderControlListener)
            ((IHealthStatusProviderControlListener)statusProvider).stop();
    } // removeStatusProvider


    /**
     * Request that the complete item set be resent on the next round of updates. We return immediately from the
     * update request and the producer thread sends the update later.
     *
     * @throws java.rmi.RemoteException if there is an error in remote method call
     */
    public synchronized void getCompleteSet() throws RemoteException
    {
        // notify the producer thread
        // Request the health data be updated and sent
        setCompleteSetRequestCountFlag();
        // This wakes threads waiting on this object's monitor. The producer thread waits on
        // m_hpThreadSynch, so the full set goes out on its next regular round.
        notifyAll();
    }

    /**
     * Flag that the complete set should be sent.
     */
    private void setCompleteSetRequestCountFlag()
    {
        synchronized (m_synch)
        {
            // request a complete set
            m_completeSetRequestCount = true;
        }
    } // setCompleteSetRequestCountFlag

    /**
     * Clear the complete set request flag.
     */
    private void clearCompleteSetRequestCountFlag()
    {
        synchronized (m_synch)
        {

            m_completeSetRequestCount = false;
        }
    } // clearCompleteSetRequestCountFlag

    /**
     * @return true if the <code>getCompleteSet()</code> was called.
     */
    private boolean isCompleteSetRequestCountFlagSet()
    {
        // This local shadows the field. The value is copied under m_synch and returned after the
        // lock is released.
        boolean m_completeSetRequestCount;

        synchronized (m_synch)
        {
            m_completeSetRequestCount = this.m_completeSetRequestCount;
        }

        return m_completeSetRequestCount;
    } // isCompleteSetRequestCountFlagSet

    /**
     * Causes the thread to sleep for a short time. If m_bSleep is true then it will sleep indefinitely and then
     * re-evaluate. If m_bSleep is false, it will sleep for 5 seconds and recheck.
     *
     * @return true if the producer has been told to shut down.
     */
    private boolean sleepForAwhile()
    {
        boolean m_shutDown;

        // wait a total of 5 seconds
        synchronized (m_hpThreadSynch)
        {
            boolean fRun;

            fRun = true;
            try
            {
                // The loop body runs at most once, since fRun is cleared after the first wait. A
                // spurious or early wakeup just ends this wait, and the caller sees shutdown or
                // sleep on its own next check. The shutdown check here stops a late stop() from
                // being missed when it happens before the wait begins.
                while (fRun && !this.m_shutDown)
                {
                    if (m_bSleep)
                    {
                        s_Logger.fine("ZZZ - Producer told to sleep - sleeping indefinitely until woken up.");
                        // Wakes only when wake() or stop() calls notifyAll on m_hpThreadSynch. Any
                        // other wakeup makes the caller check m_bSleep again and call back in.
                        m_hpThreadSynch.wait();
                        s_Logger.fine("ZZZ - Producer has woken up!");
                    }
                    else
                    {
                        // This 5 second wait sets the heartbeat and summary period while awake.
                        // getCompleteSet() notifies this object, not m_hpThreadSynch, so it does
                        // not cut this wait short.
                        m_hpThreadSynch.wait(5000);
                    }
                    fRun = false;
                }
            }
            catch (InterruptedException e)
            {
                s_Logger.log(Level.FINE, "sleep interrupted!", e);
            }

            // The shutdown flag is read while the lock is still held. That way the value returned
            // matches what stop() wrote under the same lock.
            m_shutDown = this.m_shutDown;
        }

        return m_shutDown;
    }

    /**
     * Gather all the items from the health providers and send out any updates and/or complete sets. Summary and summary
     * updates are sent after all heart beats have completed.
     */
    private void sendNotifications()
    {
        java.util.Vector updates = new java.util.Vector();
        boolean structureChanged = false;

        // Add the service ID first
        updates.add(m_serviceIDItem);

        // Collect updates from all providers
        Vector myProviders = null;
        Map<IHealthStatusProvider, Boolean> seenProvider = null;

        synchronized (m_healthProviders)
        {
            // Make a private copy of the health providers, in case others
            //  add or remove providers while we're working
            myProviders = (Vector)m_healthProviders.clone();

            // Make a private copy of the seenProvider set so we can tell who is new.
            seenProvider = new java.util.IdentityHashMap(m_seenProvider);
            // Providers are flagged as seen under the lock, but the copy keeps their old values.
            // The first round after a provider is added uses the copy to trigger a full resend,
            // and later rounds take the normal update path.
            for (java.util.Map.Entry<IHealthStatusProvider, Boolean> entry: m_seenProvider.entrySet())
            {
                // Mark that we'll have seen the provider!
                if (entry.getValue() == false)
                {
                    entry.setValue(true);
                }
            }
        }

        for (int i = 0; i < myProviders.size(); i++)
        {
            // Allow the service to be quickly shutdown
            if (m_shutDown)
                return;

            IHealthStatusProvider hsp = (IHealthStatusProvider)myProviders.get(i);

            Boolean seen = seenProvider.get(hsp);
            // A new provider is not asked for updates this round. Its items arrive through the
            // full collation below.
            if (seen != null && seen == false)
            {
                // This is a new one.  We should notify about the complete set.
                structureChanged = true;
            }
            else if (hsp instanceof IMutableHealthStatusProvider)
            {
                IMutableHealthStatusProvider mhsp = (IMutableHealthStatusProvider)hsp;
                try
                {
                    Vector hspItems = mhsp.getMutableHealthUpdates();
                    // A null update list from a mutable provider means its item structure changed,
                    // so the whole set is rebuilt instead of applying a diff.
                    if (hspItems == null)
                    {
                        structureChanged = true;
                    }
                    else
                    {
                        updates.addAll(hspItems);
                    }
                }
                catch (HealthException e)
                {
                    s_Logger.warning("exception getting items from mutable status provider");
                }
            }
            else if (null != hsp)
            {
                try
                {
                    java.util.Vector hspItems = hsp.getHealthUpdates();
                    if (hspItems != null)
                    {
                        updates.addAll(hspItems);
                    }
                }
                catch (HealthException e)
                {
                    s_Logger.warning("exception getting items from immutable status provider");
                }
            }
        }

        // See if the providers have changed, so we need to send the full set again
        if (structureChanged)
        {
            // Collate items into set of all items
            java.util.Vector items = collateItemsFromStatusProviders();
            // Clear out existing and store new set locally
            m_healthProducerInformation.processCompleteSet(items);
            setCompleteSetRequestCountFlag();
        }

        m_healthProducerInformation.processUpdates(updates);

        // checked if anybody called getCompleteSet().
        if (isCompleteSetRequestCountFlagSet())
        {
            // OK, someone did call getCompleteSet() ... and it's valid, so let them know.
            updates = m_healthProducerInformation.getCompleteSet(m_serviceIDItem);
            clearCompleteSetRequestCountFlag();
        }

        sendHeartBeat(updates);

        // Send out a summary if it's time
        sendSummary();
    }

    /**
     * Collate the items from the health status providers into a vector.
     *
     * @return a <code>Vector</code>.
     */
    private java.util.Vector collateItemsFromStatusProviders()
    {
        java.util.Vector statusItems = new java.util.Vector();

        // Collate items from all providers
        synchronized (m_healthProviders)
        {
            int size = m_healthProviders.size();
            for (int i = 0; i < size; ++i)
            {
                try
                {
                    IHealthStatusProvider healthStatusProvider = m_healthProviders.get(i);
                    java.util.Vector itsItems = healthStatusProvider.getHealthStatusItems();
                    if (itsItems != null)
                    {
                        statusItems.addAll(itsItems);
                    }
                }
                catch (HealthException e)
                {
                    s_Logger.warning("Health Provider didn't return health status items.");
                }
            }
        }

        return statusItems;
    } // collateItemsFromStatusProviders

    /**
     * Creates and sends a <code>HeartBeat</code> notification containing the input payload information.
     *
     * @param statusItems a <code>Vector</code> of payload information.
     */
    private void sendHeartBeat(java.util.Vector statusItems)
    {
        HeartBeat heartbeat = new HeartBeat();

        heartbeat.setPayload(statusItems);

        try
        {
            s_Logger.finer("Sending heart beat notification for " + getServiceName() + " on " + getHostName() + " at " +
                           new java.util.Date());
            if (m_notificationProducer != null) // NP may not initialized yet
                m_notificationProducer.trigger(heartbeat);
        }
        catch (NotificationException e)
        {
            s_Logger.log(Level.SEVERE, "Unable to send heartbeat notification", e);
        }
    } // sendHeartBeat

    /**
     * Creates and sends a <code>SleepNotification</code> notification.
     */
    private void sendSleepNotification()
    {
        // Sleep and wake can arrive before registration. Like heartbeats, these sends check for
        // null first.
        if (m_notificationProducer != null) // NP may not initialized yet
        {
            s_Logger.fine("ZZZ - Sending sleep notification to registered consumers.");
            SleepNotification sleepNotify = buildSleepNotification(true);
            try
            {
                m_notificationProducer.trigger(sleepNotify);
            }
            catch (NotificationException e)
            {
                s_Logger.log(Level.WARNING, "Unable to send sleep notification", e);
            }
        }
    }

    /**
     * Creates and sends a <code>SleepNotification</code> notification.
     */
    private void sendWakeNotification()
    {
        if (m_notificationProducer != null) // NP may not initialized yet
        {
            s_Logger.fine("ZZZ - Sending wake notification to registered consumers.");
            SleepNotification sleepNotify = buildSleepNotification(false);
            try
            {
                m_notificationProducer.trigger(sleepNotify);
            }
            catch (NotificationException e)
            {
                s_Logger.log(Level.WARNING, "Unable to send wake notification", e);
            }
        }
    }

    /**
     * Marshall a <code>SleepNotification</code>.
     *
     * @param fSleep info for the notification.
     */
    private SleepNotification buildSleepNotification(boolean fSleep)
    {
        SleepNotification sleepNotify = new SleepNotification();

        java.util.Vector items = new java.util.Vector();
        items.add(m_serviceIDItem);
        // The payload is the service ID followed by true for sleep or false for wake.
        items.add(Boolean.valueOf(fSleep));
        sleepNotify.setPayload(items);

        return sleepNotify;
    } // buildSleepNotification


    private void sendSummary()
    {
        java.util.Vector summaryData = m_healthProducerInformation.getSummary();

        // While the health stays normal, only every ninth summary is sent.
        boolean healthIsNormal = (summaryData.size() == 1);
        boolean skip = false;
        // Summaries are throttled only while health stays normal on consecutive rounds. A summary
        // of exactly one item counts as normal. With a round every 5 seconds, a steady normal
        // state sends the summary on every ninth round, roughly once per 45 seconds. Any change
        // into or out of normal resets the count so the next summary goes out at once.
        if (healthIsNormal && m_healthIsNormal)
        {
            // The health is normal and was previously normal
            if (++m_skipCount >= 9l)
            {
                // It is time to send
                m_skipCount = 0;
            }
            else
            {
                // Don't send the summary notification this time.
                skip = true;
            }
        }
        else
        {
            m_skipCount = 0;
        }

        // Remember this round's state so the next round can tell whether health was already normal
        // before it.
        m_healthIsNormal = healthIsNormal;

        if (skip)
        {
            s_Logger.fine("Summary notification skipped for " + getServiceName() + " on " + getHostName() + " at " +
                          new java.util.Date());
        }
        else
        {
            sendSummaryImpl(summaryData);
        }
    } // sendSummary


    private void sendSummaryImpl(java.util.Vector summaryData)
    {
        HealthSummary summary = new HealthSummary();
        java.util.Vector summaryItems = new java.util.Vector();

        // Log at FINER since this happens often.
        s_Logger.finer("Sending summary notification for " + getServiceName() + " on " + getHostName() + " at " +
                       new java.util.Date());

        summaryItems.add(m_serviceIDItem);
        // The service ID always comes first, followed by the summary items in order.
        for (java.util.Iterator it = summaryData.iterator();
             it.hasNext(); )
        {
            // get next item
            summaryItems.add(it.next());
        }

        if (s_Logger.isLoggable(Level.FINE))
            s_Logger.finest("summary has " + summaryItems.size() + " items");

        summary.setPayload(summaryItems);

        try
        {
            if (m_notificationProducer != null) // NP may not initialized yet
                m_notificationProducer.trigger(summary);
        }
        catch (NotificationException e)
        {
            s_Logger.log(Level.SEVERE, "Unable to send summary notification", e);
        }
    } // sendSummaryImpl

    private String getHostName()
    {
        // Returns a fixed text once stop() has been called, so logging during shutdown does not
        // read the service configuration.
        if (m_shutDown)
            return "Shutting down";

        net.jini.core.entry.Entry[] entries;

        HostName hostName = null;

        entries = super.getServiceConfiguration().getAttributes();
        for (int i = 0; i < entries.length; ++i)
        {
            if (entries[i] instanceof HostName)
            {
                hostName = (HostName)entries[i];
                break;
            }
        }
        if (hostName != null)
            return hostName.m_hostName;
        // Returns an empty string when no HostName entry is present, for example when the local
        // host name could not be resolved.
        return "";
    }

    private String getServiceName()
    {
        if (m_shutDown)
            return "Shutting down";

        // The name is looked up once and cached, and an empty string is cached when there is no
        // AvidName entry.
        if (m_strServiceName == null)
        {
            net.jini.core.entry.Entry[] entries;

            AvidName avidName = null;

            entries = super.getServiceConfiguration().getAttributes();
            for (int i = 0; i < entries.length; ++i)
            {
                if (entries[i] instanceof AvidName)
                {
                    avidName = (AvidName)entries[i];
                    break;
                }
            }
            if (avidName != null)
                m_strServiceName = avidName.name;
            else
                m_strServiceName = "";
        }
        return m_strServiceName;
    }

    /**
     * Accessor
     *
     * @return ProcessHealthStatusProvider
     */
    public IConfigurableHealthStatusProvider getProcessHealthStatusProvider()
    {
        return m_processHealthStatusProvider;
    }

    /**
     * Accessor
     *
     * @return IHealthStatusProvider
     */
    public IHealthStatusProvider getDiscoveryHealthStatusProvider()
    {
        return m_discoveryHealthStatusProvider;
    }

} // class HealthProducer
