package com.dratetro.workgroup.remoting;

import com.dratetro.workgroup.configuration.ConfigurationServiceSetup;
import com.dratetro.workgroup.framework.concurrent.AsyncException;
import com.dratetro.workgroup.framework.concurrent.AsyncSerialExecutor;
import com.dratetro.workgroup.framework.concurrent.IAsyncCall;
import com.dratetro.workgroup.framework.concurrent.IAsyncExecutor;
import com.dratetro.workgroup.framework.concurrent.IAsyncListener;
import com.dratetro.workgroup.framework.concurrent.ICallable;
import com.dratetro.workgroup.notification.AbstractNotification;
import com.dratetro.workgroup.notification.INotificationConsumer;
import com.dratetro.workgroup.notification.INotificationListener;
import com.dratetro.workgroup.notification.INotificationProducer;
import com.dratetro.workgroup.notification.ISubscriptionUpdateListener;
import com.dratetro.workgroup.notification.NotificationConsumerFactory;
import com.dratetro.workgroup.notification.NotificationException;
import com.dratetro.workgroup.notification.NotificationProducerFactory;
import com.dratetro.workgroup.notification.NotificationTransportType;
import com.dratetro.workgroup.notification.Subscription;
import com.dratetro.workgroup.notification.SubscriptionUpdateType;
import com.dratetro.workgroup.redundancy.configuration.RedundancyConfigFactory;
import com.dratetro.workgroup.redundancy.election.ElectionResult;
import com.dratetro.workgroup.redundancy.election.ElectionState;
import com.dratetro.workgroup.redundancy.election.RedundancyEvent;
import com.dratetro.workgroup.redundancy.election.RedundancyEventNotification;
import com.dratetro.workgroup.redundancy.election.RedundantServiceEntry;
import com.dratetro.workgroup.remoting.entry.AvidProductInfo;
import com.dratetro.workgroup.remoting.health.RedundantServiceHealthProvider;
import com.dratetro.workgroup.setup.WorkgroupProcessSetup;

import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.server.ExportException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jini.config.ConfigurationException;
import net.jini.core.entry.Entry;
import net.jini.core.lookup.ServiceID;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceTemplate;
import net.jini.export.Exporter;
import net.jini.lookup.JoinManager;
import net.jini.lookup.LookupCache;
import net.jini.lookup.ServiceDiscoveryEvent;
import net.jini.lookup.ServiceDiscoveryListener;
import net.jini.lookup.ServiceDiscoveryManager;

/**
 * Extends the AbstractServiceImpl to take on a role in a redundancy (hot standby) setup.  Members are "united" by a nation name.
 * Members elect a primary - who is thereby the active node in the nation. This base class handles the following:
 *
 * 1) Joining the redundancy nation set  (see the following classes for support at this level and above:
 * {@link RedundantServiceEntry}, {@link ServiceConfigurationParameters}.  Note that you must have an entry of type
 * 'RedundantServiceEntry', and this entry must have the nation name set on it.
 *
 * 2) Electing primary and candidates.
 *
 * Note the redundancy system supports setting the following parameters via system properties:
 *
 * startupDelay: How long to wait before starting/deciding on an election (default 15000 ms).
 * electionStartDelay: How long to wait for hello heartbeats from other nodes (default 5000 ms).
 * duration: How long to wait for a primary to assert itself (default 5000 ms).
 *	If any one of these is not specified, the default value will be used.
 */
public abstract class RedundantAbstractServiceImpl extends AbstractServiceImpl
								   implements IRedundantService, IRedundantServiceManagement, IRedundantStatusHelper
{
	private static final Logger s_logger = Logger.getLogger (RedundantAbstractServiceImpl.class.getPackage ().getName ());

	protected static final int DEFAULT_ELECTION_WEIGHT = 10;

	// Critical section control.
	private final Object m_lock = new Object ();

	// Our unique registration.
    private final RedundantServiceEntry m_entry;
    private RedundantServiceEntry m_savedEntry = null;

    // The pattern used to lookup other nodes.
    private final RedundantServiceEntry m_pattern;

    // Executes asynch calls to update service entry.
    private final IAsyncExecutor m_executor = new AsyncSerialExecutor();

    // Listeners.
    private final DiscoveryListener m_discoveryListener = new DiscoveryListener ();
    private final RedundancyEventListener m_redundancyEventListener = new RedundancyEventListener ();

    // Lookup and notification helpers.
    private ServiceDiscoveryManager m_discoveryManager = null;
	private LookupCache m_discoveryCache = null;
	private RedundantServiceHealthProvider m_healthProvider;
    private INotificationConsumer m_notificationConsumer = null;
    private INotificationProducer m_notificationProducerUDP = null;
    private INotificationProducer m_notificationProducerTCP = null;
    private boolean m_registered = false;
    private Subscription m_subscription = null;

    // Thread to monitor elections.
    private Thread m_electionThread;

    // Current state.
    private ElectionState m_state = ElectionState.STARTING;
    private boolean m_haveElectionProblem = false;
    private int m_configuredWeight = DEFAULT_ELECTION_WEIGHT;
	private final long m_startTime = getCurrentTime();

    // Active members, map of IDs to redundancy events.
    private static class TimeStampedRedundancyEvent
	{
    	private long m_timeStamp;
		private final RedundancyEvent m_event;

		private TimeStampedRedundancyEvent (RedundancyEvent event)
		{
			m_event = event;
			m_timeStamp = getCurrentTime ();
		}

		private RedundantServiceEntry getEntry ()
		{
			return (m_event.getEntry ());
		}

		private long getTimeStamp ()
		{
			return (m_timeStamp);
		}
	}
    private final Map<ServiceID, TimeStampedRedundancyEvent> m_activeMembers =
    							new HashMap<ServiceID, TimeStampedRedundancyEvent> ();

    // Current and latest primary proxy.
    private final ServiceID m_serviceID;
    private ServiceID m_primaryServiceID = null;
    private ServiceID m_savedPrimaryServiceID = null;

    // Clients to update.
    private final Set<IElectionResultsListener> m_electionResultsListeners = new HashSet<IElectionResultsListener> ();

    // Current members.
    private final Map<ServiceID, RedundantServiceEntry> m_members = new HashMap<ServiceID, RedundantServiceEntry> ();
    private final Map<ServiceID, String> m_memberVersions = new HashMap<ServiceID, String> ();

    // True to compare times in received messages with the system clock.
    private final boolean m_wantCompareDates = Boolean.getBoolean ("com.dratetro.workgroup.remoting.redundancy.comparedates");
    private boolean m_initialized = false;
    private long m_worstWaitYet = 0L;

    // Incoming event queue.
    private final List<RedundancyEvent> m_incomingEvents = new LinkedList<RedundancyEvent> ();

	/**
	 * Return the current time in millis.
	 */
	private static final long getCurrentTime ()
	{
		return (System.currentTimeMillis ());
	}	// getCurrentTime()

    /**
     * Implement this method to verify the service is down or unhealthy.
     * throws an exception, or return normally if it is healthy.  This
     * is called when the service itself might be having problems, but
     * we still want to keep our redundancy connectivity alive.
     */
    public abstract void verifyService () throws Exception;

    /**
     * Set if you want the object to be initialized when the object is created.  If you set
     * this to false, then you must explicitly call initialize() later.  This enables you
     * to initialize the object *after* your additional contructor code has completed.
     */
    private static boolean s_initializeServiceOnCreation = true;
	public static void initializeServiceOnCreation (boolean init)
	{
		s_initializeServiceOnCreation = init;
	}

	/**
	 * Construct for ready, but not registered/participating.
	 *
     * @param configParam the configuration parameters for the service.
     * @param outerProxyFactory the outer proxy factory, or null if you want to use the default setting.
	 * @throws ConfigurationException
	 */
    public RedundantAbstractServiceImpl (ServiceConfigurationParameters configParam,
    									 IOuterProxyFactory outerProxyFactory)
    		throws ConfigurationException
    {
        super (configParam);

        m_serviceID = getServiceConfiguration ().getServiceID ();

        if (outerProxyFactory != null)
        {
            setOuterProxyFactory (outerProxyFactory);
        }

        // See if we can find the registration entry.
        Entry[] entry = configParam.getAttributes ();
        RedundantServiceEntry redundantEntry = null;

        for (int i = 0; i < entry.length; i++)
        {
            if (entry[ i ] instanceof RedundantServiceEntry)
            {
                redundantEntry = (RedundantServiceEntry) entry[i];
                break;
            }
        }

        // The entry must name a nation.
        if ((redundantEntry == null) || (redundantEntry.m_nation == null))
        {
            throw (new ConfigurationException ("'RedundantServiceEntry' must be specified with a nation name."));
        }

        // Default the weight if not specified.
        m_entry = redundantEntry;
        m_savedEntry = new RedundantServiceEntry (m_entry);

        // Weight must be set before it is copied into the configured weight below.
        if (m_entry.m_weight == null)
        {
        	setWeight (DEFAULT_ELECTION_WEIGHT);
        }
        m_configuredWeight = m_entry.getWeight ();

        // The start time is the object's creation time and feeds the tie-break in checkElection.
        m_entry.m_startTime = new Long (m_startTime);

        // Populate a pattern for matching other nodes.
        m_pattern = new RedundantServiceEntry (m_entry.m_nation);

        // Set up the election thread.
        m_electionThread = createElectionThread ();

        // With the flag cleared, a subclass must call initialize itself once its own constructor
        // has finished.
        if (s_initializeServiceOnCreation)
        {
        	initialize ();
        }
    }	// RedundantAbstractServiceImpl()

    /**
     * Creates a new, not yet started, election thread.
     */
    private Thread createElectionThread ()
    {
        Thread thread = new Thread ("Election Thread")
        {
			public void run ()
			{
				monitorElections ();
			}
        };
        // A daemon thread does not keep the JVM alive after the service stops.
        thread.setDaemon (true);
        return (thread);
    }	// createElectionThread ()

    /**
     * Initialize the lookup cache and notification consumer.
     */
	public void initialize () throws ConfigurationException
    {
    	// Load our configuration settings for the start/duration times.
    	readConfigurationProperties ();

		// Create the lookup cache.
        try
		{
			m_discoveryManager = new ServiceDiscoveryManager (DiscoveryConfiguration.getDiscoveryManager (), null);

            // The template matches redundant services with our nation name.
            ServiceTemplate searchServiceTemplate =
            	new ServiceTemplate (null, new Class[] { IRedundantService.class }, new Entry[] { m_pattern });
		    m_discoveryCache = m_discoveryManager.createLookupCache (searchServiceTemplate, null, m_discoveryListener);
		}
		catch (IOException e)
		{
			s_logger.log (Level.SEVERE, "Can't create Service Discovery Manager for: " + getClass ().getName () + ", exception:" + e, e);
			throw (new ConfigurationException ("Can't create Service Discovery Manager.", e));
		}

		// Create the notification consumer.
		try
		{
			m_notificationConsumer = NotificationConsumerFactory.createConsumer (NotificationTransportType.UNIVERSAL);
		}
		catch (NotificationException e)
		{
			s_logger.log (Level.SEVERE, "Can't create notification consumer for: " + getClass ().getName () + " exception:" + e, e);
			throw (new ConfigurationException ("Can't create notification consumer.", e));
		}

		// Register for join/leave events.
		addListener (new RegistrationListener ());
    }

	/**
	 * Final method for disposing service resources, some encapsulated in this class.  Since
	 * this is a service, disposing of resources means leaving the nation.
	 */
	public final void disposeRedundantAbstractServiceImpl ()
    {
	    synchronized (m_lock)
	    {
	        // Clean up the notification consumer.
	        if (m_notificationConsumer != null)
	        {
	            try
	            {
	                m_notificationConsumer.dispose ();
	            }
	            catch (NotificationException ne)
	            {
	                s_logger.log (Level.WARNING, "NotificationException disposing notification consumer for " + getClass ().getName (), ne);
	            }
	            catch (RemoteException re)
	            {
	                s_logger.log (Level.WARNING, "RemoteException disposing notification consumer for " + getClass ().getName (), re);
	            }
	            m_notificationConsumer = null;
	        }

	        if (m_discoveryCache != null)
	        {
	        	m_discoveryCache.terminate ();
	        	m_discoveryCache = null;
	        }

	        if (m_discoveryManager != null)
	        {
	        	m_discoveryManager.terminate ();
	        	m_discoveryManager = null;
	        }
	    }
    }	// disposeRedundantAbstractServiceImpl ()

    /**
	 * Registration listener to register and unregister from the redundancy
	 * set when we join/leave.
	 */
	private class RegistrationListener implements IRegistrationListener
	{
		public void registered (IServiceRegistrant registrant)
		{
			registerWithRedundancySet ();
		}

		public void unregistered (IServiceRegistrant registrant)
		{
			unregisterFromRedundancySet ();
		}
	}	// RegistrationListener

	protected void registerWithRedundancySet ()
	{
		assert (!Thread.holdsLock (m_lock));
		try
		{
			synchronized (m_lock)
			{
				// Registration is idempotent; a second call returns before anything is added
				// twice.
				if (m_registered)
				{
					return;
				}
				m_registered = true;

				s_logger.info ("Redundant service registering:" + getClass ().getName ());

				// When we first register, our first member is "known".
				updateMemberList (m_serviceID, m_entry);

				// Recreate the lookup and notification resources released by a previous unregistration.
				if (m_discoveryManager == null)
				{
					m_discoveryManager = new ServiceDiscoveryManager (DiscoveryConfiguration.getDiscoveryManager (), null);
					ServiceTemplate searchServiceTemplate =
						new ServiceTemplate (null, new Class[] { IRedundantService.class }, new Entry[] { m_pattern });
					m_discoveryCache = m_discoveryManager.createLookupCache (searchServiceTemplate, null, m_discoveryListener);
				}
				if (m_notificationConsumer == null)
				{
					m_notificationConsumer = NotificationConsumerFactory.createConsumer (NotificationTransportType.UNIVERSAL);
				}
			}
			// Add the health provider.
			addHealthProvider ();

			// Add the redundancy configuration provider
			addConfigurationProvider ();

			// Make sure we can produce messages, and subscribe to those of the nation.
			addNotificationProducer ();
			addNotificationSubscription ();

			// Start the election thread; a thread that has already run cannot be started again.
			synchronized (m_lock)
			{
				if (m_electionThread.getState () != Thread.State.NEW)
				{
					m_electionThread = createElectionThread ();
				}
				m_electionThread.start ();
			}
		}
		catch (Throwable ex)
		{
			s_logger.log (Level.WARNING, "Error when registering with Redundancy Set for:" + getClass ().getName () , ex);
		}
	}	// registerWithRedundancySet()

	protected void unregisterFromRedundancySet ()
	{
		assert (!Thread.holdsLock (m_lock));
		try
		{
			synchronized (m_lock)
			{
				if (!m_registered)
				{
					return;
				}
				m_registered = false;

				s_logger.info ("Redundant service unregistering:" + getClass ().getName ());

				// Shut down the election thread.
				m_electionThread.interrupt ();

				// Clear membership state.
				m_activeMembers.clear ();
				m_members.clear ();
				m_memberVersions.clear();
			}
			// Remove the notification subscription, and cease producing messages.
			removeNotificationSubscription ();
			removeNotificationProducer ();

			// Remove the health provider.
			removeHealthProvider ();

			// Release the lookup and notification resources.
			disposeRedundantAbstractServiceImpl ();
		}
		catch (Throwable ex)
		{
			s_logger.log (Level.WARNING, "Error when unregistering from Redundancy Set for" + getClass ().getName () , ex);
		}
	}	// unregisterFromRedundancySet ()

	/**
	 * Adds a client that wants to get notification of comings/goings/elections.  UI clients will
	 * want to add themselves here.
	 */
	public void addElectionResultsListener (IElectionResultsListener listener)
	{
		assert (!Thread.holdsLock (m_lock));
		// Call the listener back with the current state, if needed.  Do this
		// after adding the listener to make sure we don't miss anything.
		ElectionState  stateToAnnounce = null;
		ElectionResult resultToAnnounce = null;

		// The listener is added before the state is read so no change between the two steps can be
		// missed.
		synchronized (m_electionResultsListeners)
		{
			m_electionResultsListeners.add (listener);
		}
		synchronized (m_lock)
		{
			if (m_state != ElectionState.STARTING)
			{
				stateToAnnounce = m_state;

				// CANDIDATE_WON is reported even if we were primary before, since the earlier
				// history is not tracked here.
				if (isPrimary ())
				{
					resultToAnnounce  = ElectionResult.CANDIDATE_WON;
				}
				else if (m_primaryServiceID != null)
				{
					resultToAnnounce = ElectionResult.CANDIDATE_LOST;
				}
			}
		}
		// Callbacks run outside both locks so a listener may call back into this object.
		if (stateToAnnounce != null)
		{
			listener.electionProgress (stateToAnnounce);
		}
		if (resultToAnnounce != null)
		{
			listener.electionResult (resultToAnnounce);
		}
    }	// addElectionResultsListener ()

	/**
	 * Removes a client from notication list of listeners.
	 */
	public void removeElectionResultsListener (IElectionResultsListener listener)
    {
		synchronized (m_electionResultsListeners)
		{
			m_electionResultsListeners.remove (listener);
		}
    }	// removeElectionResultsListener ()

    /**
     * Return a safe copy of the redundancy entry for the service.
     */
	public RedundantServiceEntry getRedundantServiceEntry ()
	{
		synchronized (m_lock)
		{
			return (new RedundantServiceEntry (m_entry));
		}
	}	// getRedundantServiceEntry ()

	public String getRedundancySetName ()
	{
		return (m_entry.m_nation);
	}

	/**
	 * Adds the redundant service health provider to the workgroup process setup.
	 */
	private void addHealthProvider ()
	{
		assert (!Thread.holdsLock (m_lock));
		try
		{
			RedundantServiceHealthProvider  healthProvider  = null;

			synchronized (m_lock)
			{
				if (null == m_healthProvider)
				{
					m_healthProvider = healthProvider = new RedundantServiceHealthProvider (this);
				}
			}
			if (null != healthProvider)
			{
				WorkgroupProcessSetup.getInstance ().getHealthProducerSetup ().addStatusProvider (healthProvider);
			}
		}
		catch (Throwable ex)
		{
			s_logger.log (Level.WARNING, "Problem adding health provider for " + getClass ().getName () , ex);
		}
	}	// addHealthProvider ()

	/**
	 * Removes the redundant service health provider from the workgroup process setup.
	 */
	private void removeHealthProvider ()
	{
		assert (!Thread.holdsLock (m_lock));
		try
		{
			RedundantServiceHealthProvider  healthProvider  = null;

			synchronized (m_lock)
			{
				if (m_healthProvider != null)
				{
					healthProvider = m_healthProvider;
					m_healthProvider = null;
				}
			}
			if (null != healthProvider)
			{
				WorkgroupProcessSetup.getInstance ().getHealthProducerSetup ().removeStatusProvider (healthProvider);
			}
		}
		catch (Throwable ex)
		{
			s_logger.log (Level.WARNING, "Problem removing health provider for" + getClass ().getName () , ex);
		}
	}	// removeHealthProvider ()

	/**
	 * Adds the redundancy configuration provider to the configuration service setup.
	 */
	private void addConfigurationProvider ()
	{
		try
		{
			String showStr = System.getProperty ("com.dratetro.workgroup.remoting.redundancy.showconfig", "false");
			if (showStr.equalsIgnoreCase ("true"))
			{
				addRedundancyConfigurationProvider ();
			}
		}
		catch (Throwable ex)
		{
			s_logger.log (Level.WARNING, "Problem adding redundancy configuration provider for " + getClass ().getName () , ex);
		}
	}	// addConfigurationProvider ()

	/**
	 * Subscribes to the redundancy events of our nation.
	 */
	private void addNotificationSubscription ()
	{
		synchronized (m_lock)
		{
			if (m_notificationConsumer != null)
			{
				if (m_subscription == null)
				{
					// Subscribe for updates on our nation and only from registered transports.
			        Subscription.Parms parms = new Subscription.Parms (RedundancyEventNotification.class, m_redundancyEventListener);
			        parms.setMatchEntries (new Entry[] { m_pattern } );
			        parms.setUpdateListener (m_discoveryListener);

					m_subscription = m_notificationConsumer.subscribe (parms);
				}
			}
		}
	}	// addNotificationSubscription ()

	/**
	 * Removes the subscription to the redundancy events.
	 */
	private void removeNotificationSubscription ()
	{
		synchronized (m_lock)
		{
			if (m_subscription != null)
			{
				m_subscription.unsubscribe ();
				m_subscription = null;
			}
		}
	}	// removeNotificationSubscription ()

	private void addNotificationProducer ()
	{
		synchronized (m_lock)
		{
            // Heartbeats default to UDP; "tcp" or "both" select the other transports, and any
            // other value creates no producer.
            String heartbeats = System.getProperty ("com.dratetro.workgroup.remoting.redundancy.election.heartbeats");
            if (heartbeats == null)
            {
            	heartbeats = "udp";
            }
			try
			{
				if ((heartbeats.equalsIgnoreCase ("both") || heartbeats.equalsIgnoreCase ("udp")) &&
					(m_notificationProducerUDP == null))
				{
					// Create producers of notifications, restrict entries to the registration entry (nation), and set this
					// producer to only notify based on that entry.
			        NotificationProducerFactory.Parms parms = new NotificationProducerFactory.Parms (NotificationTransportType.UDP,
																					 				 new Class[] { RedundancyEventNotification.class });

			        parms.setMatchEntries (new Entry[] { m_pattern });
					m_notificationProducerUDP = NotificationProducerFactory.createProducer (parms);
					s_logger.config ("Election: Using UDP for redundancy events for: " + getClass ().getName ());
				}
			}
			catch (NotificationException e)
			{
				s_logger.log (Level.SEVERE, "Could not create UDP Notification Producer for redundancy events for: " + getClass ().getName (), e);
			}

			try
			{
				if ((heartbeats.equalsIgnoreCase ("both") || heartbeats.equalsIgnoreCase ("tcp")) &&
					(m_notificationProducerTCP == null))
				{
					// Create producers of notifications, restrict entries to the registration entry (nation), and set this
					// producer to only notify based on that entry.
			        NotificationProducerFactory.Parms parms = new NotificationProducerFactory.Parms (NotificationTransportType.TCP,
																					 				 new Class[] { RedundancyEventNotification.class });
			        parms.setMatchEntries (new Entry[] { m_pattern });
					m_notificationProducerTCP = NotificationProducerFactory.createProducer (parms);
					s_logger.config ("Election: Using TCP for redundancy events for: " + getClass ().getName ());
				}
			}
			catch (NotificationException e)
			{
				s_logger.log (Level.SEVERE, "Could not create TCP Notification Producer for redundancy events for " + getClass ().getName (), e);
			}
		}
	}	// addNotificationProducer ()

	private void removeNotificationProducer ()
	{
		synchronized (m_lock)
		{
			if (m_notificationProducerUDP != null)
			{
				try
				{
					m_notificationProducerUDP.dispose ();
					// The field is cleared only when dispose succeeds, so a failed producer stays
					// in place and is never recreated.
					m_notificationProducerUDP = null;
				}
				catch (NotificationException e)
				{
					// Ignore.
				}
				catch (RemoteException re)
				{
					// Ignore.
				}
			}
			if (m_notificationProducerTCP != null)
			{
				try
				{
					m_notificationProducerTCP.dispose ();
					m_notificationProducerTCP = null;
				}
				catch (NotificationException e)
				{
					// Ignore.
				}
				catch (RemoteException re)
				{
					// Ignore.
				}
			}
		}
	}	// removeNotificationProducer ()

	private void updateMemberList (ServiceID serviceID, RedundantServiceEntry entry)
	{
		RedundantServiceEntry oldEntry = null;

		synchronized (m_lock)
		{
			oldEntry = m_members.get (serviceID);

			// An equal entry returns early, so an unchanged rediscovery causes no log and no
			// election-time update.
			if (entry.equals (oldEntry))
			{
				return;
			}
			m_members.put (serviceID, entry);
		}
		if (oldEntry == null)
		{
			s_logger.fine ("Election: Service added[" + serviceID + "]: " + entry);
		}
		else
		{
			s_logger.fine ("Election: Service changed[" + serviceID + "]: " + entry);
			// Only another member's change from primary to non-primary moves our election time,
			// and never backwards past now.
			if (!m_serviceID.equals (serviceID) && oldEntry.isPrimary ())
			{
				// Another member was primary and has been demoted.
				if (!entry.isPrimary ())
				{
					s_logger.warning ("Election: Update election time because old primary demoted: " + entry);
					setElectionTime (Math.max (getCurrentTime (), entry.getElectionTime ()));
					updateServiceEntry (true);
				}
			}
		}
	}	// updateMemberList ()

	private void removeMember (ServiceID serviceID, RedundantServiceEntry entry)
	{
		synchronized (m_lock)
		{
			s_logger.fine ("Election: Service removed[" + serviceID + "]: " + entry );
			m_members.remove (serviceID);
			m_activeMembers.remove (serviceID);
			updateElectionOnRemoval(serviceID,entry,true);
		}
	}	// removeMember ()

	/**
	 * Update Election Time or Start Election based on if the lost
	 * service was the primary or not.
	 */
	private void updateElectionOnRemoval(ServiceID serviceID,RedundantServiceEntry entry,boolean serviceRemoved)
	{
	    // Our own removal is ignored; only another member's loss can start an election here.
	    if (!serviceID.equals (m_serviceID))
		{
			if (serviceID.equals (m_primaryServiceID))
			{
				s_logger.warning ("Election: Election started because primary "+(serviceRemoved?"service":"producer")+" removed: " + entry);
				startElection (serviceRemoved?"removeMember:PRIMARY":"removeProducer:PRIMARY");
			}
			else if (entry.isPrimary ())
			{
				// The removed member still claimed to be primary.
				s_logger.warning ("Election: Update election time because old primary "+(serviceRemoved?"service":"producer")+" removed: " + entry);
				setElectionTime (Math.max (getCurrentTime (), entry.getElectionTime ()));
				updateServiceEntry (true);
			}
		}
	}

	private void addMemberVersion (ServiceID serviceID, AvidProductInfo entry)
	{
	    if (null == entry)
	    {
	        return;
	    }
	    String version = entry.getFullVersion();
	    // A missing version or "0" is recorded as a development build.
	    if (null == version || "0".equals(version))
	    {
	        version = "<devbuild>";
	    }
		synchronized (m_lock)
		{
			m_memberVersions.put (serviceID, version);
		}
	}

	private void removeMemberVersion (ServiceID serviceID)
	{
		synchronized (m_lock)
		{
			m_memberVersions.remove (serviceID);
		}
	}

    /////////////////////////////////////////////////////////////////////////
    // Main election logic starts here.

    private long m_electionStartTime = 0;

    // Default settings.
    private long m_startupDelay = 15000;		// 15 seconds
    private long m_electionStartDelay = 5000;	// 5 seconds
    private long m_pollingDuration = 5000;		// 5 seconds
    private long m_votingDuration = 5000;		// 5 seconds

	private void readConfigurationProperties ()
	{
		String str = null;

		// Startup delay.
		try
	    {
	        str = System.getProperty ("com.dratetro.workgroup.remoting.redundancy.election.startupdelay");
	        if (str != null)
	        {
	            // A bad number keeps the previous value and is only logged.
	            m_startupDelay = Integer.parseInt (str);
	        }
	    }
	    catch (NumberFormatException e)
	    {
	        s_logger.severe ("Election: Can't convert 'startupdelay' to a number for " + getClass ().getName () + ":" + str);
	    }
		s_logger.config ("Election: Startup delay set to: " + m_startupDelay);

	    // Timeout delay.
	    try
        {
	        str = System.getProperty ("com.dratetro.workgroup.remoting.redundancy.election.timeout");
	        if (str != null)
	        {
	        	m_electionStartDelay = Integer.parseInt (str);
	        }
        }
        catch (NumberFormatException e)
        {
            s_logger.severe ("Election: Can't convert 'timeout' to a number for" + getClass ().getName () + ": " + str);
        }
	    s_logger.config ("Election: Timeout set to: " + m_electionStartDelay + "for:" + getClass ().getName ());

        // Voting duration.
        try
        {
        	str = System.getProperty ("com.dratetro.workgroup.remoting.redundancy.election.duration");
	        if (str != null)
	        {
	        	m_votingDuration = Integer.parseInt (str);
	        }
        }
        catch (NumberFormatException e)
        {
            s_logger.severe ("Election: Can't convert 'duration' to a number for:" + getClass ().getName () + ": " + str);
        }
        s_logger.config ("Election: Duration set to: " + m_votingDuration + " for: " + getClass ().getName ());

	    if (m_wantCompareDates)
        {
	    	s_logger.warning ("This service will generate warnings if election notifications start to lag:" + getClass ().getName ());
        }

        // Polling lasts as long as voting.
	    m_pollingDuration = m_votingDuration;
	}	// readConfigurationProperties ()

	/**
	 * Election thread loop: processes incoming events and drives the election state machine.
	 */
	private void monitorElections ()
	{
		// Runs until the thread is interrupted.
	    s_logger.info (m_electionThread.getName () + " started for: " + getClass ().getName ());

	    long start = getCurrentTime ();
	    long verifyDelay = 0;
	    ElectionState state = null;

		synchronized (m_lock)
		{
			state = m_state;
			m_initialized = true;
		}

		try
		{
			for (;;)
			{
				ElectionState oldState = state;
				synchronized (m_lock)
				{
					state = m_state;
				}
			    // A changed state is announced to listeners first; events are processed on the
			    // next pass.
			    if (state != oldState)
		        {
			    	updateElectionState (state);
			    }
			    else
			    {
					// Take time to process any redundancy events we've received.  If so, refetch
					// the election state and start from the top.  If no events come in, we
					// only wait 1 second.
					if (processRedundancyEvents (1000))
					{
						synchronized (m_lock)
						{
							state = m_state;
						}
						continue;
					}
			    }

				try
		        {
					boolean isPrimary = false;
					long electionStartTime = 0;

					synchronized (m_lock)
			        {
				        electionStartTime = m_electionStartTime;
			        }

					long now = getCurrentTime ();

					switch (state.getValue ())
		            {
		                case ElectionState.STARTING_VALUE:
		                	// The election starts only after the startup delay has passed and our
		                	// own heartbeats are coming back; until then we keep sending
		                	// heartbeats so we can see ourselves.
		                	if 
		                	(
		                		(now - start > m_startupDelay) &&	// Wait for join...
		                		isSelfActive ()						// Only if we're active!
		                	)
		                	{
		                		startElection("monitorElections:STARTING");
		                	}
		                	else
		                	{
			                	sendRedundancyEvent ();
		                	}
		                	break;

		                case ElectionState.CANDIDATE_VALUE:
	                        checkPrimary ();
		                	break;

	                    case ElectionState.PRIMARY_VALUE:
	                    	// Time spent in verifyService on the previous pass is passed in so a
	                    	// slow check is not mistaken for lost heartbeats.
	                    	checkSelf (verifyDelay);
	                    	isPrimary = true;
	                    	break;

		                case ElectionState.POLLING_VALUE:
		                	if (now > electionStartTime + m_pollingDuration)
			                {
			                	continueElection ();
			                }
			                else
			                {
			                	sendRedundancyEvent ();
			                }
		                	break;

		                case ElectionState.VOTING_VALUE:
		                	// The voting deadline counts from the election start, so it covers
		                	// polling and voting together, e.g. 5000 + 5000 ms means failure at
		                	// 10000 ms after start.
		                	if (now > electionStartTime + m_pollingDuration + m_votingDuration)
		                	{
		                		electionFailed ();
		                		// Resetting the start time makes the node wait a full startup
		                		// delay again in STARTING before it retries.
		                		start = getCurrentTime ();
		                	}
		                	else
		                	{
				                checkElection ();
			                }
		                	break;

		                default:
		                	break;
		            }

					// Primary check itself.
					if (isPrimary)
					{
						now = getCurrentTime ();
						// If verifyService throws, the heartbeat below is skipped; other members
						// then time us out and start a new election.
						verifyService ();
						verifyDelay = getCurrentTime () - now;

						// When the service is verified successfully, then send our heartbeat.
						sendRedundancyEvent ();
					}
		        }
		        catch (Throwable ex)
		        {
		            s_logger.log (Level.WARNING, "Exception in " + m_electionThread.getName () + "for:" + getClass ().getName (), ex);
		        }
			}
		}
	    catch (InterruptedException ie)
	    {
	        s_logger.info (m_electionThread.getName () + " terminated for:" + getClass ().getName ());
	    }
	}	// monitorElections ()

	private void electionFailed ()
	{
		s_logger.warning ("Election: No primary asserted itself during election!  For:" + getClass ().getName ());

		synchronized (m_lock)
		{
			setState (ElectionState.STARTING);
			setHaveElectionProblem(true);
		}
	}	// electionFailed ()

    /**
     * Method to start election.
     */
	private void startElection (String calledFrom)
	{
        synchronized (m_lock)
        {
        	// Don't sabotage an election already in progress here.
        	if (m_state == ElectionState.POLLING)
        	{
        		return;
        	}

        	// Restart election timer, change state and notifiy everyone.
        	m_electionStartTime = getCurrentTime ();
        	setState (ElectionState.POLLING);
        	setElectionTime (m_electionStartTime);

        	// Enter election with a "not primary" setting.
        	m_entry.m_isPrimary = new Boolean (false);
        	if (m_primaryServiceID != null)
        	{
	        	// The former primary is kept so endElection can report PRIMARY_WON or PRIMARY_LOST
	        	// instead of CANDIDATE results.
	        	m_savedPrimaryServiceID = m_primaryServiceID;
    	    	setPrimaryServiceID (null);	// We're not primary anymore - we're polling.
        	}
        }

        s_logger.fine ("Election[" + calledFrom + "]: Started or joined an election for:" + getClass ().getName ());
        sendRedundancyEvent ();
	}	// startElection ()

	/**
	 * Moves on to the voting phase once the polling phase is done.
	 */
	private void continueElection ()
	{
        setState (ElectionState.VOTING);
        sendRedundancyEvent ();
	}	// continueElection ()

    /**
     * Method to end election.
     */
	private void endElection ()
	{
        ElectionResult result = null;

		synchronized (m_lock)
        {
            setHaveElectionProblem(false);
            boolean elected = m_serviceID.equals (m_primaryServiceID);
			setState (elected ? ElectionState.PRIMARY : ElectionState.CANDIDATE);
        	m_entry.m_isPrimary = new Boolean (elected);

			// The outcome is reported relative to whether we were primary before this election.
			if (m_serviceID.equals (m_savedPrimaryServiceID))
			{
				result = (elected ? ElectionResult.PRIMARY_WON : ElectionResult.PRIMARY_LOST);
			}
			else
			{
				result = (elected ? ElectionResult.CANDIDATE_WON : ElectionResult.CANDIDATE_LOST);
			}
        }
		updateElectionResult (result);

        // isPrimary takes the lock again; the answer can differ from the result if another thread
        // changed the primary meanwhile.
        s_logger.fine ("Election completed " + (isPrimary () ? "and I won!  For:" : "and I lost! For:") + getClass ().getName ());

        sendRedundancyEvent ();
		updateServiceEntry (false);
	}	// endElection ()

    /**
     * Method to examine election results when in voting phase.
     */
    private void checkElection ()
    {
        synchronized (m_lock)
        {
        	// Only members whose latest event is more recent than the start of our election take part.  This guards
        	// against someone having died and being unable to udpate their status in a timely manner.
            for (Iterator<ServiceID> it = m_activeMembers.keySet ().iterator (); it.hasNext ();)
            {
            	ServiceID serviceID = it.next ();
                if (serviceID.equals (m_serviceID))
                {
                	// Skip yourself.
                    continue;
                }
                TimeStampedRedundancyEvent event = m_activeMembers.get (serviceID);
                // Members with no event since our election started are treated as absent; a member
                // that died therefore cannot block us from winning.
                if ((event == null) || (event.getTimeStamp () <= m_electionStartTime))
                {
                	// Not here or stale is like they haven't yet voted.
                	continue;

                }

                RedundantServiceEntry entry = event.getEntry ();
                // Ordering is weight first (higher wins), then earlier start time, then lower
                // service ID; any member that beats us on this order makes us return and keep
                // waiting.
                if (m_entry.getWeight () < entry.getWeight ())
                {
                    s_logger.finest ("Election: My weight is lower! For:" + getClass ().getName ());
                    return;
                }
                else if ((m_entry.getWeight () == entry.getWeight ()) && (m_entry.getStartTime () > entry.getStartTime ()))
                {
                    s_logger.finest ("Election: My start time is later! For:" + getClass ().getName ());
                    return;
                }
                else if ((m_entry.getWeight () == entry.getWeight ()) &&
                	(m_entry.getStartTime () == entry.getStartTime ()) &&
                    isOurServiceIDLower(serviceID))
                {
                    s_logger.finest ("Election: My service ID is smaller!  For:" + getClass ().getName ());
                    return;
                }
            }

            // If we made it here - it must be us.
            s_logger.fine ("Election: I should be primary!  For: " + getClass ().getName ());
            // Reached only when no fresh member outranks us, including when we are the only active
            // member.
            setPrimaryServiceID (m_serviceID);	// We are king!
        }
        // Vote time is done - finish off the election.
        endElection ();
    }	// checkElection ()

    /**
     * For use by checkElection.  Returns true if the service ID passed in
     * is lower than ours, in which case the other service wins the tie.
     */
    private boolean isOurServiceIDLower(ServiceID otherServiceID)
    {
        boolean fResult = false;
        ServiceID ourServiceID = m_serviceID;
        // Compares the signed 64-bit halves of the ID, high half first, so the lower ID wins ties
        // on weight and start time on every node alike.
        if (otherServiceID.getMostSignificantBits() < ourServiceID.getMostSignificantBits())
        {
            // Other guy's got lower high bits - we're beat.
            fResult = true;
        }
        else if (otherServiceID.getMostSignificantBits() > ourServiceID.getMostSignificantBits())
        {
            // Other guy's got higher high bits.
            fResult = false;
        }
        else
        {
            // They're the same...
            if (otherServiceID.getLeastSignificantBits() < ourServiceID.getLeastSignificantBits())
            {
                // Other guy's got lower low bits - we're beat.
                fResult = true;
            }
            else
            {
                // We're the low one.
                fResult = false;
            }
        }
        return (fResult);
	}	// isOurServiceIDLower ()

	/**
	 * Method to check if there is a current primary in the set.  Start an election
	 * if there isn't, since we're very likely in this state without one.
	 */
	private void checkPrimary ()
	{
	    String startReason = null;
		synchronized (m_lock)
		{
			long now = getCurrentTime ();

			if (m_primaryServiceID == null)
			{
				/// Whoa...  No Primary?
			    startReason = "checkPrimary:NOPRIMARY";
			}
			else
			{
				TimeStampedRedundancyEvent event = m_activeMembers.get (m_primaryServiceID);
				if (event == null)
				{
					// No primary at all?  $#! PANIC!
				    startReason = "checkPrimary:TIMEOUT:2";
		        }
		        else if (now - event.getTimeStamp () > m_electionStartDelay)
		        {
					// Primary doesn't appear to be turning in it's data.  Its in trouble, check for a new primary.
			        s_logger.severe ("Election: Election started because haven't heard from primary: " + event.getEntry () + " for: " + getClass ().getName ());
			        startReason = "checkPrimary:TIMEOUT:1";
		        }
	            else if (event.getEntry ().getWeight () < getWeight ())
	            {
		            // The primary has lower weight than us.  Start an election.
			        s_logger.fine ("Election: Started an election because our weight is higher than primary: " + getWeight () + " for: " + getClass ().getName ());
			        startReason = "checkPrimary:WEIGHT";
	            }
	        }
		}
		// Kick off an election if needed.
		if (startReason != null)
		{
			startElection (startReason);
		}
	}	// checkPrimary ()

	/**
	 * Checks to see that we are timely streaming our own messages on the transport.  If so, it "restores"
	 * our weight (returns it to the originally-configured value if needed).  If not, we assume transmission
	 * problems and set the weight to 0.
	 */
	private void checkSelf (long verify)
	{
		synchronized (m_lock)
		{
			// Subtracting the verify time pushes "now" back, e.g. with a 5000 ms limit and a 2000
			// ms verify, a heartbeat 6000 ms old still counts as fresh.
			long now = getCurrentTime () - verify; // Discount the time spent verifying the service.
			TimeStampedRedundancyEvent event = m_activeMembers.get (m_serviceID);
			if ((event == null) || (now - event.getTimeStamp () > m_electionStartDelay))
			{
				// Weight drops to 0 only once, so a silent primary starts one election rather than
				// one per pass; the weight is restored when our heartbeats come back.
				if (m_entry.getWeight () > 0)
				{
					s_logger.severe ("Election: Setting weight to 0, because no longer getting our own notifications for: " + getClass ().getName () + ":" + (event == null ? null : event.getEntry ().toString ()));
					// Zero weight makes every other fresh member outrank us in the coming vote.
					m_entry.m_weight = new Integer (0);
					m_worstWaitYet = 0;
					startElection ("checkSelf:TIMEOUT");
				}
			}
			else
			{
				if (m_entry.getWeight () != m_configuredWeight)
				{
					m_entry.m_weight = new Integer (m_configuredWeight);
					updateServiceEntry (false);
				}
			}
		}
	}	// checkSelf ()

	/**
	 * Returns true if we have recently received our own redundancy event.
	 */
	private boolean isSelfActive ()
	{
		synchronized (m_lock)
		{
			long now = getCurrentTime ();
			TimeStampedRedundancyEvent event = m_activeMembers.get (m_serviceID);

			// Uses a strict less-than, while checkSelf uses greater-than, so an age of exactly the
			// limit counts as not active here and as still fresh there.
			return ((event != null) && (now - event.getTimeStamp () < m_electionStartDelay));
		}
	}	// isSelfActive ()

	private void updateServiceEntry (boolean force)
	{
        synchronized (m_lock)
		{
            // Read before the saved election time is overwritten, so the max below can keep the
            // older published time.
            long previousElectionTime = m_savedEntry.getElectionTime ();
        	// Without force, the saved election time is synced to the current one so a change in
        	// election time alone does not trigger a republish; only other fields do.
        	if ( !force && (null!=m_savedEntry.m_electionTime) )
            {
        		// updating weight is not made by voting, so don't touch the electionTime
        		m_savedEntry.m_electionTime = m_entry.m_electionTime;
            }

        	if (!m_savedEntry.equals (m_entry))
			{
				// The published election time never moves backwards relative to what was last
				// published.
				setElectionTime (Math.max (previousElectionTime, m_entry.getElectionTime ()));
				updateServiceEntryImpl (false);
				// Delayed compensating sending of the same non-null entry - to
				//  make sure that anyone who missed the first send will have
				//   received it (eventually), even if their receiver got re-setup.
				s_timer.schedule (new TimerTask ()
                {
				    public void run ()
                    {
				        updateServiceEntryImpl (true);
                    }
                }, REDUNDANT_ENTRY_RESEND_MILLIS);
			}
            else
            {
                s_logger.fine ("Election: Skip sending the same redundant entry " +
                        m_entry + " vs. " + m_savedEntry);
            }
		}
	}	// updateServiceEntry ()

    private void updateServiceEntryImpl (boolean isResend)
    {
        synchronized (m_lock)
        {
			// Update our registration.
		    final RedundantServiceEntry entry = new RedundantServiceEntry (m_entry);

			s_logger.info ("Election: updateServiceEntry[" + m_serviceID + "]: " + (isResend?"(resend) " : "") + entry + ", was: " + m_savedEntry);

			m_savedEntry = entry;

	        // Launch the entry mod async.
			IAsyncCall asyncCall = m_executor.begin (new ICallable ()
			{
				public Object call ()
				{
					JoinManager joinManager = getJoinManager ();
					if (joinManager != null)
					{
						// Every RedundantServiceEntry matching our nation pattern is replaced by
						// the new copy.
						joinManager.modifyAttributes (  new Entry [] { m_pattern }, new Entry[] { entry } );
					}
		            else
		            {
		                s_logger.warning ("Election: updateServiceEntry: JoinManager is NULL!" + entry);
		            }
		            WorkgroupProcessSetup.getInstance().updateRedundantProcessEntry();
					return (null);
				}
	        }, null);

			// Log the outcome of the asynchronous update.
			try
            {
	            asyncCall.setListener (new IAsyncListener ()
	            {
	            	public void threw (IAsyncCall call)
	            	{
	            		try
                        {
	            			s_logger.log (Level.SEVERE, "Failed to modify redundancy entry: " + entry, call.getException ());
                        }
                        catch (AsyncException e)
                        {
                        	s_logger.log (Level.SEVERE, "Failed to modify redundancy entry, and failed to retrieve exception: " + entry, e);
                        }
                    }

                    public void returned (IAsyncCall call)
	                {
	                    s_logger.finest (
	                    			"succeeded at submitting a job to modify the redundancy entry " +
	                    				entry);
	                }
	            });
            }
            catch (AsyncException e)
            {
            	s_logger.log (Level.WARNING, "Unexpected failure to attach a listener to the redundant service entry updater, so the result of the update is unknown.  Value was " + entry, e);
            }
    	}
	}	// updateServiceEntryImpl ()

	private void sendRedundancyEvent ()
	{
	    RedundancyEvent event = null;
		synchronized (m_lock)
		{
	    	m_entry.m_isPrimary = new Boolean (m_state == ElectionState.PRIMARY);
	    	RedundantServiceEntry entry = new RedundantServiceEntry (m_entry);
	    	// The copy carries uptime (now minus our start) rather than the absolute start time,
	    	// so clock offsets between hosts do not skew the tie-break; the receiver converts it
	    	// back on arrival.
	    	entry.m_startTime = new Long (getCurrentTime () - m_startTime);
	    	event = new RedundancyEvent (m_serviceID, m_state, entry);
	    	AbstractNotification notification = new RedundancyEventNotification (event);
	    	try
	    	{
	    		if (m_notificationProducerUDP != null)
	    		{
	    			m_notificationProducerUDP.trigger (notification);
	    		}
	    	}
	    	catch (NotificationException nse)
	    	{
	    		s_logger.log (Level.SEVERE, "Could not send UDP redundancy event:" + event, nse);
	    	}
	    	try
	    	{
	    		if (m_notificationProducerTCP != null)
	    		{
			    	s_logger.info ("sending (queueing) TCP redundancy event:" + event);
	    			m_notificationProducerTCP.trigger (notification);
	    		}
	    	}
	    	catch (NotificationException nse)
	    	{
	    		s_logger.log (Level.SEVERE, "Could not send TCP redundancy event: " + event, nse);
	    	}
	    	// Log the event with our live entry.
	    	event = new RedundancyEvent (m_serviceID, m_state, m_entry);
	    }
		s_logger.finest ("Election: Send redundancy event: " + event);
	}	// sendRedundancyEvent ()

    private void updateElectionState (ElectionState state)
    {
        assert (!Thread.holdsLock (m_lock));
        try
        {
            List<IElectionResultsListener> listeners = null;

            synchronized (m_electionResultsListeners)
            {
                listeners = new ArrayList<IElectionResultsListener> (m_electionResultsListeners);
            }
            for (IElectionResultsListener listener : listeners)
            {
                listener.electionProgress(state);
            }
        }
        catch (RuntimeException rte)
        {
            s_logger.log(Level.SEVERE, "Throwing runtime exception out of updateElectionState", rte);
            // Exceptions are logged and rethrown to the election loop, which logs them and carries
            // on.
            throw rte;
        }
        catch (Error e)
        {
            s_logger.log(Level.SEVERE, "Throwing error out of updateElectionState", e);
            throw e;
        }
    }	// updateElectionState ()

	private void updateElectionResult (ElectionResult result)
    {
        assert (!Thread.holdsLock (m_lock));
		List<IElectionResultsListener> listeners = null;

		synchronized (m_electionResultsListeners)
		{
			listeners = new ArrayList<IElectionResultsListener> (m_electionResultsListeners);
		}

		for (IElectionResultsListener listener : listeners)
		{
			listener.electionResult(result);
		}
    }	// updateElectionResult ()

	/**
	 * Looks for any outstanding redundancy events in the queue, and processes them.
	 * If m_incomingEvents is empty, wait for a specified amount of time for an event
	 * to be notified.  Return whether or not an event came in.
	 */
    private boolean processRedundancyEvents (long waitMillis) throws InterruptedException
	{
		List<RedundancyEvent> newEvents = new ArrayList<RedundancyEvent> ();

		synchronized (m_incomingEvents)
		{
			if (waitMillis > 0)
			{
				if (m_incomingEvents.isEmpty ())
				{
					// The wait releases the queue monitor; it can end early on notifyAll from the
					// listener or spuriously, which the empty check below covers.
					m_incomingEvents.wait (waitMillis);	// Wait for an event or the timeout
				}
			}
			if (m_incomingEvents.isEmpty ())
			{
				return (false);
			}
			// Events are copied out and the queue cleared under its own monitor, then processed
			// outside it, so the notification thread is never blocked by election work.
			newEvents.addAll (m_incomingEvents);
			m_incomingEvents.clear ();
		}

		for (RedundancyEvent event : newEvents)
		{
			processRedundancyEvent (event);
		}

		return (!newEvents.isEmpty ());
	}	// processRedundancyEvents ()

	private void processRedundancyEvent (RedundancyEvent event)
	{
		ServiceID serviceID = event.getServiceID ();
		RedundantServiceEntry entry = event.getEntry ();

		if (!m_entry.m_nation.equals(entry.m_nation))
		{
			s_logger.warning("ignore message from wrong nation:"+m_entry.m_nation+" is not "+entry.m_nation);
			return;
		}

		ElectionState eventState = event.getState ();
		ElectionState state = null;
		long electionStartTime = 0;

		synchronized (m_lock)
		{
            if (m_wantCompareDates && m_initialized && serviceID.equals (m_serviceID))
            {
            	m_worstWaitYet = checkStale (event, m_worstWaitYet);
            }
			// The timestamp is recorded even during STARTING, so isSelfActive and checkSelf can
			// see our own heartbeats before any election has begun.
			m_activeMembers.put (serviceID, new TimeStampedRedundancyEvent (event));
			// Events are dropped after recording while STARTING, so a node still in its startup
			// delay never adopts a primary or joins an election from others' messages.
			if (m_state == ElectionState.STARTING)
			{
			    // if we are in starting state, we should ignore those incoming message,
			    // otherwise there is a race condition that a newly joined service may
			    // elect the same primary as its old version, this is good for this service
			    // but may be bad for other services that dependent it.
				s_logger.finest ("Election: Ignoring redundancy event during startup idle period: " + event);
				return;
			}
			state = m_state;
			electionStartTime = m_electionStartTime;
		}

		s_logger.finest ("Election: Received redundancy event: " + event);

		// Ignore self.
		if (serviceID.equals (m_serviceID))
	    {
	        return;
	    }
        switch (eventState.getValue ())
        {
            case ElectionState.PRIMARY_VALUE:
	    		// While polling, a primary claim is ignored, because every member has just cleared
	    		// its primary flag and the vote decides the outcome.
	    		if (state != ElectionState.POLLING)
	    		{
			    	ServiceID primaryServiceID = getPrimaryServiceID ();
			    	// If we are not the primary we adopt the sender as primary, unless it already
			    	// is, so repeated heartbeats from the same primary do not re-end the election.
			    	if (!m_serviceID.equals (primaryServiceID))
			    	{
			    		if (!serviceID.equals (primaryServiceID))
			    		{
			    			s_logger.info ("Election: New primary found: " + entry);
	    	    			setPrimaryServiceID (serviceID);
	    	    			endElection ();
			    		}
	    	    	}
	    			else
	    			{
			    		s_logger.severe ("Election: I think I'm primary: " + m_entry);
			    		s_logger.severe ("Election: And so does: " + entry);
	    				// Two nodes claiming primary forces a fresh election; the problem flag is
	    				// set after startElection so the flag survives into the new POLLING state.
	    				startElection("processRedundancyEvent:CONFLICT");
	    				setHaveElectionProblem (true);
	    			}
	    		}
	        	break;

            case ElectionState.POLLING_VALUE:
		        // Another member is polling: join in, unless we're already in an election
		        //  or our own election window hasn't passed yet.
		    	if (state != ElectionState.POLLING)
		    	{
            		if (state != ElectionState.VOTING)
            		{
            			// A polling member is joined only if our own last election window (polling
            			// plus voting) has fully passed, e.g. with 5000 and 5000 ms, not before
            			// 10000 ms after our last start, which stops stale poll messages from
            			// restarting a finished election.
            			if (getCurrentTime () > (electionStartTime + m_pollingDuration + m_votingDuration))
            			{
                            startElection("processRedundancyEvent:JOIN");
                        }
            		}
                }
			    break;

            case ElectionState.VOTING_VALUE:
			    // They tell us there is a voting session to join - continue with our polling to join theirs.
			    if (state == ElectionState.POLLING)
			    {
			    	continueElection ();
			    }
			    break;

            default:
            	break;
        }
    }	// processRedundancyEvent ()

	/**
	 * Verify the time the event was generated is plausible.
	 */
	private long checkStale (RedundancyEvent event, long worstSoFar)
    {
    	long ret = worstSoFar;
    	long eventCreatedTime = event.getCreationTime ();
    	if (eventCreatedTime > 0)
    	{
	    	long lag = System.currentTimeMillis () - eventCreatedTime;
	    	if (lag > worstSoFar)
	    	{
				// New worst, or next place.
	    		ret = worstSoFar;
	    		if (lag > m_electionStartDelay / 2)
	    		{
		    		s_logger.warning ("dangerously-lagging election notification delivery for event:" + event
					+ ", lag ms:" + lag +
					", for: " + getClass ().getName ());
				}
			}
			else if (lag < -100)
			{
				s_logger.warning ("Election notification claims it was created more than 100 MS (" + (-lag) +
				" MS) after we received it!!  " +
				"Check your time synchronization, and be sure time isn't being set by more than one thing!  " +
				"Detected for:" + getClass ().getName ());
			}
	    }

    	return (ret);
	}

    /////////////////////////////////////////////////////////////////////////
    // Election state accessors

 	/**
	 * Returns whether we're the primary.
	 */
	@Override
	public boolean isPrimary ()
	{
		synchronized (m_lock)
		{
			// During an election the primary ID is null, so a former primary still counts as
			// primary until a result is set.
			return (
				m_serviceID.equals (m_primaryServiceID) ||
				( m_primaryServiceID == null &&
				  m_serviceID.equals (m_savedPrimaryServiceID)));
		}
    }	// isPrimary ()

    /**
     * Returns if the weight is different from configured, or if the
     * last election ran into a problem.
     */
	@Override
    public boolean haveElectionProblem ()
    {
        synchronized (m_lock)
        {
            // A weight that differs from the configured one, such as the 0 set by checkSelf, also
            // counts as a problem.
            return (m_haveElectionProblem || (m_entry.getWeight() != m_configuredWeight));
        }
    }

    private void setHaveElectionProblem ( boolean fHaveElectionProblem )
    {
        synchronized (m_lock)
        {
            m_haveElectionProblem = fHaveElectionProblem;
        }
    }

    /**
     * Returns the ServiceID of the primary - null if there is none.
     */
	@Override
	public ServiceID getPrimaryServiceID ()
	{
		synchronized (m_lock)
		{
			return (m_primaryServiceID);
		}
    }	// getPrimaryServiceID ()

    /**
     * Sets the ServiceID of the primary - null if none.
     */
	private void setPrimaryServiceID (ServiceID primaryServiceID)
    {
        synchronized (m_lock)
        {
            m_primaryServiceID = primaryServiceID;
        }
    }	// setPrimaryServiceID ()


  	/**
	 * Sets the current the election state.
	 */
	private void setState (ElectionState state)
	{
		synchronized (m_lock)
		{
			m_state = state;
		}
    }	// setState ()

	/**
	 * Gets if an election is in progress.
	 */
	@Override
	public boolean isElectionInProgress ()
	{
		synchronized (m_lock)
		{
			return ((m_state == ElectionState.POLLING) || (m_state == ElectionState.VOTING));
		}
	}	// isElectionInProgress ()

	/**
	 * Retrieve the current population.
	 */
	@Override
	public int getPopulation ()
	{
		synchronized (m_lock)
		{
			return (m_members.size ());
		}
	}	// getPopulation ()

	/**
	 * Gets the current election weight.
	 */
	@Override
	public int getWeight ()
	{
		synchronized (m_lock)
        {
            return (m_entry.getWeight ());
        }
	}	// getWeight ()

	/**
	 * Sets our guy's weight (needed for testing/service support)!
	 */
	@Override
    public void setWeight (int weight)
	{
		synchronized (m_lock)
        {
			m_configuredWeight = weight;
			// Sets both the configured and the live weight, so checkSelf treats the new value as
			// the one to restore.
			m_entry.m_weight = weight;
        }
	}	// setWeight ()

	/**
	 * Gets the current election time.
	 */
	@Override
	public long getElectionTime ()
	{
		synchronized (m_lock)
        {
            return (m_entry.getElectionTime ());
        }
	}	// getElectionTime ()

    /**
     * Return our saved election time from the last election.
     * This does not get updated every alive ping.
     * Will be null if we have never had an election...
     */
	@Override
    public Long getTimeOfLastElection()
	{
	    synchronized (m_lock)
        {
            return (m_entry.m_electionTime);
        }
    }   // getTimeOfLastElection ()

	/**
	 * Sets the current the election time.
	 */
	private void setElectionTime (long lElectionTime)
    {
        synchronized (m_lock)
		{
        	m_entry.m_electionTime = new Long (lElectionTime);
		}
    }	// setElectionTime ()

	///////////////////////////////////////////////////////////////////////////
	// Internal class used to keep our member's data timely.

	/**
	 * Used to monitor members coming/leaving and changing data.
	 */
	private final class DiscoveryListener implements ServiceDiscoveryListener, ISubscriptionUpdateListener
	{
		private void updateService (ServiceItem item, boolean removed)
		{
			boolean isMember = false;
			AvidProductInfo info = null;
			for (Entry entry : item.attributeSets)
			{
				if (entry instanceof RedundantServiceEntry)
				{
					RedundantServiceEntry redundantEntry = (RedundantServiceEntry) entry;
					// Only entries of our own nation count; others in the same item are skipped.
					if (m_pattern.m_nation.equals (redundantEntry.m_nation))
					{
						isMember = true;
						if (removed)
						{
							removeMember (item.serviceID, redundantEntry);
						}
						else
						{
							updateMemberList (item.serviceID, redundantEntry);
						}
					}
				}
				else if (entry instanceof AvidProductInfo)
				{
					info = (AvidProductInfo)entry;
				}
			}
			// On removal the version is dropped even if no matching nation entry was found.
			if (removed)
			{
				removeMemberVersion (item.serviceID);
			}
			else if (isMember)
			{
				addMemberVersion (item.serviceID, info);
			}
		}

		@Override
		public void serviceAdded (ServiceDiscoveryEvent event)
		{
			ServiceItem item = event.getPostEventServiceItem ();
			updateService (item, false);
			s_logger.info ("ServiceAdded:" + getClass ().getName () +
					(item.serviceID.equals (m_serviceID) ? "--me" : "--not me:") +
					item.serviceID);
		}

		@Override
		public void serviceRemoved (ServiceDiscoveryEvent event)
		{
			ServiceItem item = event.getPreEventServiceItem ();
			updateService (item, true);
			s_logger.info ("ServiceRemoved:" + getClass ().getName () +
					(item.serviceID.equals (m_serviceID) ? "--me" : "--not me") +
					item.serviceID);
		}

		@Override
		public void serviceChanged (ServiceDiscoveryEvent event)
		{
			ServiceItem item = event.getPostEventServiceItem ();
			updateService (item, false);
		}

		@Override
        public void subscriptionEventOccurred (SubscriptionUpdateType type, Subscription subscription, Object information)
        {
			if (information instanceof ServiceItem)
			{
				ServiceItem item = (ServiceItem) information;
				s_logger.info ("Election: subscriptionEventOccurred for:" + getClass ().getName () +
						(item.serviceID.equals (m_serviceID) ? "--me[":"--not me[") + item.serviceID + "]: " + type);
				if (type == SubscriptionUpdateType.PRODUCER_UNAVAILABLE)
				{
					// A producer going away is handled like a removal but keeps the member in the
					// member lists.
					for (Entry entry : item.attributeSets)
					{
						if (entry instanceof RedundantServiceEntry)
						{
							RedundantServiceEntry redundantEntry = (RedundantServiceEntry) entry;
							if (m_pattern.m_nation.equals (redundantEntry.m_nation))
							{
								updateElectionOnRemoval(item.serviceID,redundantEntry,false);
							}
							// Only the first RedundantServiceEntry of the item is considered,
							// whatever its nation.
							break;
						}
					}
				}
			}
        }
	}	// DiscoveryListener class

	private final static int REDUNDANT_ENTRY_RESEND_MILLIS =
	    Integer.getInteger ("com.dratetro.workgroup.remoting.redundancy.entryResendMillis", 30000);

	// Timer used to re-send the latest redundant entry after a delay.
	private static final Timer s_timer = new Timer ("Redundant entry re-send", true);

	/**
	 * Used to monitor incoming redundancy events.
	 */
	private final class RedundancyEventListener implements INotificationListener
	{
		@Override
        public void triggered (Subscription subscription, AbstractNotification notification)
	    {
	    	if (notification instanceof RedundancyEventNotification)
	    	{
                RedundancyEvent event = (RedundancyEvent) notification.getPayload ();

                // The entry carries the sender's uptime; convert it back to a start time.
                RedundantServiceEntry entry = event.getEntry () ;
                // Rebuilds a local start time from the sender's uptime, e.g. an uptime of 40000 ms
                // received at local time 1000000 gives a start time of 960000. This mutates the
                // received entry before it is queued, so every later comparison sees local-clock
                // start times.
                entry.m_startTime = new Long (getCurrentTime () - entry.getStartTime ());

	            synchronized (m_incomingEvents)
	            {
	                m_incomingEvents.add (event);
	            	m_incomingEvents.notifyAll ();
	        	}
	    	}
	    }	// triggered ()
	}	// RedundancyEventListener class

	////////////////////////////////////////////////////////////////////////////////////////////////////
	// IRedundantServiceManagement implementation.
	////////////////////////////////////////////////////////////////////////////////////////////////////

	public int getRedundancyWeight ()
	{
        return (getWeight ());
	}

	public void setRedundancyWeight (int weight)
	{
		setWeight (weight);
	}

	public void setRedundancySetName (String name)
	{
		// Changing the nation name at runtime is not supported.
	}

	public void startElection ()
	{
	    startElection("configuration:REMOTE");
	}

	public Map getRedundancySetMembers ()
	{
        Map map;
        synchronized ( m_lock )
        {
            map = new HashMap( m_members );
        }
        return (map);
	}

	public Map<ServiceID, String> getRedundancySetVersions ()
	{
        Map<ServiceID, String> map;
        synchronized ( m_lock )
        {
            map = new HashMap<ServiceID, String>( m_memberVersions );
        }
        return (map);
	}

	public void addRedundancyConfigurationProvider () throws ConfigurationServiceSetup.InstallException, ConfigurationException
	{
		final IRedundantServiceManagement proxy;

		// IRedundantServiceManagement is a remote interface: get its proxy.
		Exporter exporter = getServiceConfiguration().getNewExporter();
		try
		{
			proxy = (IRedundantServiceManagement)exporter.export( this );
		}
		catch (ExportException e)
		{
			throw (new ConfigurationServiceSetup.InstallException ("RedundantAbstractServiceImpl couldn't export proxy for IRedundantServiceManagement.", e));
		}

		// Call Configuration service to add a RedundancyConfigurationProvider.
		ConfigurationServiceSetup.getInstance ().addConfigurationFactory ( new RedundancyConfigFactory (proxy), null);
	}	// addRedundancyConfigurationProvider ()

	public void removeRedundancyConfigurationProvider ()
	{
	}	// removeRedundancyConfigurationProvider ()
}	// RedundantAbstractServiceImpl class
