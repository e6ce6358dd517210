package com.dratetro.workgroup.health.consumer;

import com.dratetro.workgroup.health.common.HealthException;
import com.dratetro.workgroup.health.common.HealthLevelItem;
import com.dratetro.workgroup.health.common.HealthSummary;
import com.dratetro.workgroup.health.common.HeartBeat;
import com.dratetro.workgroup.health.common.ServiceIDItem;
import com.dratetro.workgroup.health.common.SleepNotification;
import com.dratetro.workgroup.health.producer.IHealthProducer;
import com.dratetro.workgroup.notification.AbstractNotification;
import com.dratetro.workgroup.notification.INotificationConsumer;
import com.dratetro.workgroup.notification.INotificationListener;
import com.dratetro.workgroup.notification.ISubscriptionUpdateListener;
import com.dratetro.workgroup.notification.NotificationConsumerFactory;
import com.dratetro.workgroup.notification.NotificationException;
import com.dratetro.workgroup.notification.NotificationTransportType;
import com.dratetro.workgroup.notification.Subscription;
import com.dratetro.workgroup.notification.SubscriptionUpdateType;
import com.dratetro.workgroup.remoting.DiscoveryConfiguration;
import com.dratetro.workgroup.remoting.entry.AvidName;
import com.dratetro.workgroup.remoting.entry.AvidProductInfo;
import com.dratetro.workgroup.remoting.entry.HostName;
import com.dratetro.workgroup.remoting.entry.SimpleProductType;

import java.io.IOException;
import java.rmi.RMISecurityManager;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jini.config.ConfigurationException;
import net.jini.core.entry.Entry;
import net.jini.core.lookup.ServiceID;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceTemplate;
import net.jini.lookup.ServiceDiscoveryEvent;
import net.jini.lookup.ServiceDiscoveryListener;
import net.jini.lookup.ServiceDiscoveryManager;
import net.jini.lookup.entry.Location;

/**
 * HealthConsumer provides a simple way to monitor health status from producers.
 * 
 * The HealthConsumer is a singleton, but it can watch multiple producers and
 * allow switching between the producers to select where to gather health
 * status.
 * 
 * Users need to call the register method once before they can submit requests
 * to get the health status items or descriptions for particular producers using
 * the service ID. The singleton design pattern is followed and there will be
 * one instance of this class for a process, because multiple instances will
 * take up more resources.
 * 
 * The default behavior for this class is to subscribe to all notifications: SUMMARY 
 * and HEARTBEAT. Some clients may want a particular class of notifications, so the
 * registry method is overloaded to specify initial subscriptions using the static
 * variables Summary and Heartbeat.  It can be set to ALL initially, but turning off
 * some can reduce network traffic from UDP. 
 * 
 */
public final class HealthConsumer {

    /**
     * Convenience reference to the package logger.
     */
    private static final Logger s_logger =
        Logger.getLogger(HealthConsumer.class.getPackage().getName());
	
	/**
	 * Bit flags tested with '&' in initNotificationSubscriptions and updateListenersHealthUpdate.
	 * SUBSCRIBE_ALL is SUBSCRIBE_SUMMARY | SUBSCRIBE_HEARTBEAT, so a new kind must take the next
	 * free bit (4) and ALL must be widened to match.
	 */
	public static final int SUBSCRIBE_SUMMARY 		= 1;
	public static final int SUBSCRIBE_HEARTBEAT		= 2;
	public static final int SUBSCRIBE_ALL			= 3;

	/**
	 * NO_CONSUMER_RESET is used to indicate that the consumer should not try to
	 * reset its subscriptions when it detects that it's not getting heartbeats 
	 * or summary messages.
	 * 
	 * This is appropriate when using local producers ONLY.
	 * This is appropriate for unit tests.
	 */
	public static final int NO_CONSUMER_RESET = -1;
	
	/**
	 * IMMEDIATE_CONSUMER_RESET is used to indicate that the consumer should reset 
	 * its subscriptions immediately when it detects that it's getting close to ceasing to get 
	 * heartbeats or summary messages.
	 * 
	 * This is appropriate when the consumer is subscribing to remote services.
	 */
	public static final int IMMEDIATE_CONSUMER_RESET = NO_CONSUMER_RESET + 1;


    // constants 
    private static final long MS_PER_SECOND = 1000;
    /**
     * 60 * 1000 = 60000 ms. MS_PER_HOUR below is 60 * 60000 = 3600000 ms. Both are used only by
     * getHMSM.
     */
    private static final long MS_PER_MINUTE = (60 * MS_PER_SECOND);
    private static final long MS_PER_HOUR   = (60 * MS_PER_MINUTE);

    
	/**
	 * Threshold time limit for when the health producer should be considered unresponsive
	 */
	private static final long UNRESPONSIVE_MS = 2*1000*60;
	/**
	 * Threshold time limit for determining that the health producer is nearly unresponsive
	 */
	private static final long ALMOST_UNRESPONSIVE_MS = UNRESPONSIVE_MS - 5000;
	
	/**
	 *  This will be true if we want to recreate the consumer on reset or false
	 *  if we want to reset the consumer's subscriptions.
	 *  
	 *  If use the -Dcom.avid.workgroup.health.consumer.recreateconsumeronreset=true
	 *  on the command line, we will recreate the consumer.
	 */
	private static final boolean RECREATE_CONSUMER_ON_RESET = Boolean.getBoolean("com.dratetro.workgroup.health.consumer.recreateconsumeronreset");	
	
    // Singleton instance
    private static HealthConsumer s_consumerInstance;
    
    /**
     * Attribute filters for consumer subscriptions
     */
    private static net.jini.core.entry.Entry[]  s_attributeFilterSet    = null;
    
    /**
     * Specify a filtering set of attributes for the consumer's service
     * discovery and notification subscriptions.  
     * 
     * OPTIONAL
     * 
     * This method must be used with the first call to getInstance.
     * 
     * @param   attributeFilterSet  attributes for filtering service discovery and subscriptions
     * 
     * @throws Exception
     */
    public   static void            setAttributeFilterSet(   Entry[]                   attributeFilterSet  )   throws Exception
    {
        // Read only by the constructor, so setting it after the first getInstance has no effect on
        // the singleton already built.
        s_attributeFilterSet = attributeFilterSet;
        
    } // end setAttributeFilterSet method
    
    /**
     * Get singleton instance of health consumer.
     * 
     * @return HealthConsumer	Instance of health consumer
     * @throws HealthException	
     */
    public static synchronized HealthConsumer getInstance()
		throws HealthException
    {
		// The defaults disable resets (-1). The 0 passed as the period is the value of
		// IMMEDIATE_CONSUMER_RESET and is ignored, because no checker thread is created when
		// resets are disabled.
		return getInstance(NO_CONSUMER_RESET, IMMEDIATE_CONSUMER_RESET);
    }

    /**
     * Get singleton instance of health consumer. The overloaded version
     * allows specifying an interval for resetting the subscriptions if
     * we don't receive any Summary notification within a certain time
     * period. If that time interval is set as 0 or negative, do not
     * create a SummaryReceiptChecker.
     * If 0 is passed for secondsBeforeSubscriptionReset, a ResetNeededChecker
     * is created to check for the resetneeded flag and reset the subscriptions.
     * 
     * @param	secondsBeforeSubscriptionReset	Max time between Summary receipt
     * @param	secondsBetweenResetChecks	Time to sleep between checks in seconds (must be positive).
     * @return HealthConsumer	Instance of health consumer
     * @throws HealthException	
     */
    public static synchronized HealthConsumer getInstance(int secondsBeforeSubscriptionReset,
														  int secondsBetweenResetChecks)
		throws HealthException
    {
		// Parameters take effect only on the first call. Later calls return the existing instance
		// whatever reset settings they pass.
		if (s_consumerInstance == null) 
		{
			s_consumerInstance = new HealthConsumer(secondsBeforeSubscriptionReset,
													secondsBetweenResetChecks);
		}
		
		return s_consumerInstance;
    }
    
    /**
     * Maps consumer health levels to workgroup health level.
     * 
     * presently, maps:
     * 0 -> 0
     * 1 -> 1
     * 2 -> 2
     * 4 -> 0
     * 3 -> 1
     * 5 -> 0
     * 
     * @param healthLevel 	consumer health level to map
     * @return	mapped health level
     */
    private static int getTranslatedGlobalStatus(int healthLevel)
    {
    	// Levels 3 and 4 are the values this class writes itself: 3 in getHealthLevel for
    	// unresponsive, 4 in handleSleepNotification for asleep. Asleep (4) and 5 count as normal,
    	// and unresponsive (3) counts as a warning.
    	if ( 0 == healthLevel )
    	{
    		return 0;
    	}
    	if ( 1 == healthLevel )
    	{
    		return 1;
    	}
    	if ( 2 == healthLevel )
    	{
    		return 2;
    	}
    	if ( 4 == healthLevel )
    	{
    		return 0;
    	}
    	if ( 3 == healthLevel )
    	{
    		return 1;
    	}
    	if ( 5 == healthLevel )
    	{
    		return 0;
    	}
    	
    	// this shouldn't happen, but force to return critical if map fails
    	s_logger.log(Level.WARNING, "Attempted to map an unknown consumer health " +
    								"level to workgroup health level.  Returned critical.");
    	// Any unlisted level falls through to the worst value, so a new level never lowers the
    	// workgroup status by accident.
    	return 2;
    }
    
    /* 
     * Follows the JiniClient style of tracking the producers and notification producers
     */
    private final HashMap m_healthProducerSvcItems 	     = new HashMap();
    /**
     * All of these maps are keyed by the producer's ServiceID string and must be read and written
     * under m_synch. serviceRemoved clears every one of them for the same key.
     */
    private final HashMap m_notificationProducerSvcIDs 	 = new HashMap();
    private final HashMap m_healthProducerHealthLevels   = new HashMap();
    private final HashMap m_healthProducerMinorLevels    = new HashMap();
    private final HashMap m_lastNotificationReceiptTimes = new HashMap();
    
    /**
     * Entries are added only when a HealthSummary arrives. A producer that never sends one is
     * never checked by SummaryReceiptChecker.
     */
    private final HashMap<String, Date> m_lastSummaryReceiptTimes = new HashMap<String, Date>();

    
    /**
     * This flag is neither volatile nor guarded by m_synch, so register and unregister are only
     * consistent when called from one thread.
     */
    private boolean                    	m_bRegistered;

    /**
     * Initial set of subscriptions. Required in case we need to resubscribe
     * for notification from producers in the case of Heartbeat or Summary.
     */
    private int m_nInitialSubscriptions;
    
    /*
     * Keep track of when this HealthConsumer started.
     * 
     * Keep track of when its subscriptions were last reset.
     * 
     * Keep track of how many times its subscriptions were reset.
     */
    private final Date m_dateStarted = new Date();
    /**
     * Written by SummaryReceiptChecker under m_synch. Null means no reset has happened since
     * start.
     */
    private Date m_dateLastSubscriptionReset;
    private int m_numSubscriptionResets; 

	/* Notification engine */
    private INotificationConsumer      	m_notificationConsumer  = null;
    /**
     * Replaced by each initNotificationSubscriptions and nulled by
     * tearDownNotificationSubscriptions. selectSource and the listener also null or recreate the
     * heartbeat one, so any of them may be null.
     */
    private Subscription		   	   	m_heartbeatSubscription;
    private Subscription           	   	m_summarySubscription;
    private Subscription        		m_sleepNotificationSubscription;
    
    /** Used for protecting the changes to the HashMaps that are dynamically created
     */
    private final Object 				m_synch = new Object();

	/* Discovery manager */
	private ServiceDiscoveryManager    m_discoveryManager;

	/* Manages the health information */
	private String					    m_selectedHealthSourceSvcID;
	
	/**
	 * Holds the status items of the selected producer only. selectSource clears it on every
	 * switch.
	 */
	private HealthInformation		    m_healthInformation;
	
	/**
	 * Stays null until the delay thread finishes, about 30 s after construction. Until then no
	 * required hosts are known and isRequiredHostMissing returns false.
	 */
	private SystemConfigurationManager  m_sysConfigManager;
	
	// used to prevent concurrent access to required hosts structures
	private final Object  			m_reqHostsSynch = new Object();

	/*
	 * Contains a Hashtable of discovered hosts, with the count of occurrences
	 */
	private		Hashtable			m_discoveredHosts  	= new Hashtable();
	/**
	 * Keys are stored upper-cased, so host comparisons ignore case. Both tables are guarded by
	 * m_reqHostsSynch, not m_synch.
	 */
	private		Hashtable			m_requiredHosts		= new Hashtable();

	/*
	 * Determines how long to wait between each subscription reset.      
	 * If this value is 0, we'll create a ResetNeededChecker to look for a flag that is set
	 * when services start to get close to being unresponsive 
	 */
	private final int  					m_secondsBeforeSubscriptionReset;

	/*
	 * This thread monitors the incoming summary notifications,
	 * and if any exceed a specific time interval, then resets all the subscriptions
	 * from this health consumer to all health producers.
	 */
	private SummaryReceiptChecker   m_summaryReceiptChecker = null;

	/*
	 * ResetNeeded checker - created when m_secondsBeforeSubscriptionReset == 0.
	 * Once this checker finds that it needs to reset subscriptions, it schedules a 
	 * reset on its own thread.
	 */
	private	ResetNeededChecker		m_resetNeededChecker	= null;

	/*
	 * The time that we last decided to reset immediately.
	 * Only accessed when it m_secondsBeforeSubscriptionReset == 0.
	 * Initialized to our starting time.		
	 */
	private			long	m_timeLastReset;

	/*
	 * Flag used to indicate that a reset is needed if a producer is close to completely 
	 * stopping its broadcast.
	 * Only accessed when it m_secondsBeforeSubscriptionReset == 0.
	 * For debugging purposes, we also keep track of the service ID for the service  
	 * getting close to unresponsive that caused the resetNeeded flag to be set.  					
	 */
	private			boolean	m_resetNeeded				= false;
	/**
	 * Kept only so the ResetNeededChecker log can name the service that caused the reset.
	 */
	private			String	m_resetNeededServiceID		= null;

    /**
     * Used to restrict subscriptions (and service discovery to get producers)
     */
    private final Entry[]					m_attributeFilterSet;

	/**
	 * Constructor is private to limit instances. Use the getInstance method to
	 * create a HealthConsumer instance.
	 * @param secondsBeforeSubscriptionReset Max number of seconds between Summary receipt
	 * @param secondsBetweenResetChecks
	 * @throws	HealthException
	 */
    private HealthConsumer(int secondsBeforeSubscriptionReset, 
    					   int secondsBetweenResetChecks)
		throws HealthException
    {
    	// check to see if we've been set a security manager
        if (System.getSecurityManager() == null)
		{
			// no, we haven't so set our own security manager 
			// to prevent a problem with downloading code
            System.setSecurityManager(new RMISecurityManager());
		}

        // Copied once, so changes to the static filter after construction are not seen.
        m_attributeFilterSet = s_attributeFilterSet;

        // Taken so the fields set here are visible to the checker threads started inside this
        // block, which read them under the same lock.
        synchronized (m_synch)
        {
        	// make sure we reset the following 2 values on each startup
        	m_dateLastSubscriptionReset = null;
        	m_numSubscriptionResets     = 0;
        	
        	// Starting from the creation time means the first immediate reset can happen no
        	// earlier than ALMOST_UNRESPONSIVE_MS (115 s) after start.
        	m_timeLastReset = m_dateStarted.getTime();
        	
        	// Three modes. A positive value starts the summary-timeout checker. Zero starts the
        	// reset-needed checker. A negative value stores -1 and starts no thread.
        	if (secondsBeforeSubscriptionReset > 0) 
        	{
        		m_secondsBeforeSubscriptionReset = secondsBeforeSubscriptionReset;
        		// The checker starts before register creates the consumer. Until the first summary
        		// arrives its map is empty, so it never resets.
        		m_summaryReceiptChecker = new SummaryReceiptChecker(m_secondsBeforeSubscriptionReset,
        															secondsBetweenResetChecks);
        		m_summaryReceiptChecker.start(); 
        		
                s_logger.info("This version of the HealthConsumer resets its subscriptions with " +
                			  "tolerance in seconds:" + secondsBeforeSubscriptionReset + " and " +
                			  "secondsBetweenResetChecks:" + secondsBetweenResetChecks);
        		
        	} 
        	else 
        	{
        		// With 0, isUnresponsive triggers resets as soon as a producer has been silent for
        		// 115 s.
        		if (secondsBeforeSubscriptionReset == IMMEDIATE_CONSUMER_RESET)
        		{
        			m_secondsBeforeSubscriptionReset = IMMEDIATE_CONSUMER_RESET;	
        			
                	// A zero or negative secondsBetweenResetChecks gives Thread.sleep a period of
                	// 0 or a negative value. A negative value makes sleep throw, which the loop
                	// catches and logs on every pass.
                	m_resetNeededChecker = new ResetNeededChecker(secondsBetweenResetChecks);
                	m_resetNeededChecker.start();

                	s_logger.info("this version of the HealthConsumer " +
                				  "resets its subscriptions as soon as " +
                				  "some producer gets close to being unresponsive " +
                				  "with secondsBetweenResetChecks:" + secondsBetweenResetChecks);				
        		}
        		else
        		{
        			// don't reset the subscriptions
        			m_secondsBeforeSubscriptionReset = NO_CONSUMER_RESET;
       				s_logger.info("This version of the HealthConsumer does not reset its subscriptions");
        		}
        	} // if-else
        	
            // Built under the lock because selectSource and the notification listener read it
            // while holding m_synch.
            m_healthInformation  		 = new HealthInformation();
            m_selectedHealthSourceSvcID  = null;
		}	// end synchronized

		// minimize startup delays by initializing required hosts support on another thread.
        Thread	requiredHostsSupportThread  =
		        new Thread("Host Discovery Delay")
			{ public void run()
				{	try
					{	
						// Runs as a daemon so that it cannot keep the JVM alive.
						s_logger.info( "starting host discovery delay thread." );

						// give host discovery time before checking for missing required hosts
						final long  sleepTimeMS = 1000 * 30;
						
						// Discovery events arriving in these 30 s fill m_discoveredHosts first.
						// When the required list is later set, hosts already found are not
						// reported as missing.
						Thread.sleep( sleepTimeMS );
						
						// done sleeping
					}
					catch( InterruptedException  canceled )
					{	s_logger.info( "host discovery delay thread interrupted." );
						// Even on interrupt, the finally block below still runs
						// initRequiredHostsSupport before this return completes.
						return;
					}
					finally
					{	// initialize support for required hosts missing detection
						s_logger.info("awake after delay, time to init required hosts support...");
						// Runs on this thread for both a normal wake-up and an interrupt.
						initRequiredHostsSupport();
					}
				} 
			};
		// Make the actual timing thread a daemon thread so that it doesn't
		// prevent the JVM from shutting down.
        requiredHostsSupportThread.setDaemon( true );
		
		requiredHostsSupportThread.start();
        
        m_bRegistered   = false;
    } // end private constructor for HealthConsumer
    
    
    /**
     * initRequiredHostsSupport creates the objects used to report
     * missing required hosts.
     *
     */
    private void initRequiredHostsSupport()
    {
		// create system configuration
		m_sysConfigManager = new SystemConfigurationManager();
    	// add listener for Required Hosts changes
    	m_sysConfigManager.addRequiredHostsChangeListener(
    		new IRequiredHostsChangeListener()
    			{ public void requiredHostsChanged(  final String[]  requiredHosts  )
    				{	synchronized( m_reqHostsSynch )
    					{	final Hashtable	previous	= new Hashtable( m_requiredHosts );
    						
    						// Rebuilt from scratch, so a host dropped from the list stops counting
    						// as missing in isRequiredHostMissing.
    						m_requiredHosts.clear();
    						
    						for ( int  i = 0;  i < requiredHosts.length;  i++ )
    					    {	final String	strUpper	= requiredHosts[i].toUpperCase();
    					    	
    					    	// Host names are upper-cased here and in handleHostFound so that
    					    	// the comparison ignores case.
    					    	m_requiredHosts.put( strUpper, strUpper );
    					    	
    					    	// new required host that is not currently discovered?
    					    	if ( ! previous.containsKey( strUpper )
    					    			&& ! m_discoveredHosts.containsKey( strUpper ) )
    					    	{	updateListenersRequiredHostMissing( strUpper,
		    					    			                        true );
    					    	}
    					    	
    					    	// After the loop, only the hosts that were previously required but
    					    	// are no longer required remain in previous.
    					    	previous.remove( strUpper );
    					    }
    					    
    					    // any hosts removed?
    					    final Enumeration	e	= previous.keys();
    					    
    					    while( e.hasMoreElements() )
							{	final String	key	= (String) e.nextElement();
								
								// A host that is no longer required is reported as not missing,
								// whether or not it was ever discovered.
								updateListenersRequiredHostMissing( key,
											                        false );
							}
    					    
    					}	// synchronized( m_reqHostsSynch )

    				}	// requiredHostsChanged
    			} );	// addRequiredHostsChangeListener
    	
    } // end initRequiredHostsSupport
	
    /**
     * Registers with the discovery manager for service discovery of health
     * producers. Also subscribes to the notification producers for
     * notifications.
     * 
     * Default initial subscriptions are ALL
     * 
     * @throws HealthException	Indicates failure to register
     */
    public void register()
	    throws HealthException
    {
    	// Registers for summaries and heartbeats. The sleep subscription is always added
    	// regardless.
    	register(SUBSCRIBE_ALL);
    }
    
    /**
     * Registers with the discovery manager for service discovery of health
     * producers. Also subscribes to the notification producers for
     * the requested types of notifications.
     * 
	 * @param nIntialSubscriptions
     * @throws HealthException
     */
    public void register(int nIntialSubscriptions)
	    throws HealthException
    {
    	/*
    	 * Keep track of our initial subscriptions. 
    	 * 
    	 * If we renew our subscriptions, we'll return to the initial state. 
    	 */
    	m_nInitialSubscriptions = nIntialSubscriptions;
    	
        // The subscription mask above is stored on every call, but discovery and subscriptions are
        // set up only once. A later call with a different mask affects only future resets.
        if (!m_bRegistered)
        {
            // Set before setup, so if an exception is thrown below, later calls to register do
            // nothing.
            m_bRegistered = true;
            
            /*
             * Create the ServiceTemplate for service discovery
             */
            ServiceTemplate serviceTemplate = new ServiceTemplate(null,
                    new Class[] { IHealthProducer.class },
                    m_attributeFilterSet);

            // The m_sdl listener may start delivering serviceAdded events on discovery threads as
            // soon as the cache is created.
            try
            {
                // The second argument is null, so the discovery manager uses its own default lease
                // renewal manager.
                m_discoveryManager = new ServiceDiscoveryManager(       
                							DiscoveryConfiguration.getDiscoveryManager(),null);	
                
                /* 
                 * Subscribe to the service attributes we are managing 
                 */
                m_discoveryManager.createLookupCache( serviceTemplate, null, m_sdl ); 
            } 
            catch (ConfigurationException e)
            {
                s_logger.log(Level.SEVERE, "Configuration exception while getting the DiscoveryManager", e);
                // The notification consumer is not yet created, so if this throws, unregister
                // skips dispose.
                throw new HealthException("DiscoveryManager could not be created!", e);
            } 
            catch (IOException e)
            {
                // The IOException comes from creating the lookup cache.
                s_logger.log(Level.SEVERE, "IOException while creating LookUpCache", e);
                throw new HealthException("DiscoveryManager could not create LookUpCache!", e);
            }
            
			/*
			 * Create the NotificationConsumer and subscribe
			 */
            initNotificationSubscriptions(nIntialSubscriptions, 
						      			  true);	// create consumer when we do this the 1st time.
            
            // Logged at fine level only after both discovery and subscriptions have been set up.
            s_logger.fine("Health Consumer set up to subscribe to notifications from health sources");
        } // if (!m_bRegistered)
    } // end register

	
    /**
     * initialize notification subscriptions, recreating the consumer if
     * the second argument is true.
     * 
     * @param nInitialSubscriptions specifies the notification subscriptions to make
     * @param createConsumer true if we should create the notification consumer
     *            (for the first time or again after tearing down the old consumer).
     *            false if we should just add subscriptions to the existing consumer.
     * 
     * @throws HealthException
     */
    private void initNotificationSubscriptions(	int 	nInitialSubscriptions, 
    											boolean createConsumer)
		throws HealthException
    {
    	// If false, the consumer already in m_notificationConsumer is reused. If it was disposed,
    	// subscribe will fail and the error is only logged below.
    	if ( createConsumer )
    	{	
	        /*
	         * Create the NotificationConsumer
	         */
	        try
	        {
	            // UDP transport, so notifications can be lost. This is why the reset checkers
	            // exist.
	            m_notificationConsumer = NotificationConsumerFactory.createConsumer(NotificationTransportType.UDP);
	        } 
	        catch (NotificationException e)
	        {
	            // Only a failure to create the consumer is thrown. Failures to subscribe below are
	            // logged and swallowed.
	            throw new HealthException("Error initializing notification consumer! Details: " + e.toString(), e);
	        }
    	}	// end if we are supposed to create the consumer.
    	
		// Each subscribe happens in sequence. A failure part way through leaves the earlier
		// subscriptions active and the later fields unchanged.
		try
		{
		    // For example, a mask of 3 subscribes to both; a mask of 1 subscribes to summaries
		    // only.
		    if ((nInitialSubscriptions & SUBSCRIBE_HEARTBEAT) > 0)
		    {
		        s_logger.info("Subscribing for HeartBeat notifications" );
	
		        // All topics share m_nl, which tells them apart by subs.getTopic().
		        Subscription.Parms parms = new Subscription.Parms(HeartBeat.class, m_nl);
		        // Without filter entries the subscription matches every producer of that topic.
		        if ( m_attributeFilterSet != null )
		        {
		            parms.setMatchEntries(m_attributeFilterSet);
		        } // end if
		
		        // No update listener is set here. Only the per-producer heartbeat subscription
		        // created in triggered sets m_sul.
		        parms.setUpdateListener(null);
		
		        // This subscription has no producer ID, so it receives heartbeats from every
		        // producer. The listener ignores those that are not from the selected source.
		        m_heartbeatSubscription = m_notificationConsumer.subscribe(parms);
		    } // end if
			
		    // Summaries drive the health levels and m_lastSummaryReceiptTimes, so without this bit
		    // SummaryReceiptChecker has nothing to watch.
		    if ((nInitialSubscriptions & SUBSCRIBE_SUMMARY) > 0)
		    {
		        // Logged at info level, like the other subscriptions in this method.
		        s_logger.info( "Subscribing for HealthSummary notifications" );
		        // Summaries go to the same m_nl listener as the other topics.
		        Subscription.Parms parms = new Subscription.Parms(HealthSummary.class, m_nl);
		
		        // Uses the same filter entries as the heartbeat subscription.
		        if ( m_attributeFilterSet != null )
		        {
		            parms.setMatchEntries(m_attributeFilterSet);
		        } // end if
		
		        // No update listener is needed for summaries.
		        parms.setUpdateListener(null);
		
		        // The returned subscription is kept so that teardown and unregister can cancel it.
		        m_summarySubscription = m_notificationConsumer.subscribe(parms);
		    } // end if
					
			/*
			 * Always subscribe to sleep notifications
			 */
	        s_logger.info( "Subscribing for SleepNotification notifications" );
	        // Sleep and wake messages set health levels 4 and 0 in handleSleepNotification and
	        // handleWakeNotification.
	        Subscription.Parms parms = new Subscription.Parms(SleepNotification.class, m_nl);
	
	        // Uses the same filter entries as the other subscriptions.
	        if (m_attributeFilterSet != null) 
	        {
	            parms.setMatchEntries(m_attributeFilterSet);
	        } // end if
	
	        // No update listener is needed for sleep notifications.
	        parms.setUpdateListener(null);
	
	        // The returned subscription is kept so that teardown and unregister can cancel it.
	        m_sleepNotificationSubscription = m_notificationConsumer.subscribe(parms);
	        
	    } // try
		catch (Throwable t)
		{
			// catch any errors/exceptions from the notification framework
			s_logger.log(Level.SEVERE, "initNotificationSubscriptions fails!",
						 t);
		}
    }

    /**
     * Tear down all subscriptions, and dispose of the notification consumer
     * if requested.
     * 
     * @param destroyConsumer true if we're tearing down the consumer (rather than
     *                 just the subscriptions).
     */
    private void tearDownNotificationSubscriptions(boolean destroyConsumer)
    {
    	// These local copies let the unsubscribe calls run outside m_synch.
    	Subscription  heartbeatSubscription 			= null;
    	Subscription  summarySubscription 				= null;
    	Subscription  sleepNotificationSubscription		= null;
    	
    	/*
    	 * populate local reference variables and null the object variables
    	 * within a synchronized section; then shutdown the subscriptions
    	 * outside the synchronized block to minimize potential for a deadlock.
    	 */
    	synchronized (m_synch)
    	{
    		// Each field is copied and then nulled while the lock is held, so no other thread can
    		// unsubscribe the same subscription a second time.
    		heartbeatSubscription 		= m_heartbeatSubscription;
    		summarySubscription 		= m_summarySubscription;
    		sleepNotificationSubscription = m_sleepNotificationSubscription;
    		
    		m_heartbeatSubscription 	= null;
    		m_summarySubscription 		= null;
    		m_sleepNotificationSubscription = null;
    	}
		// Unsubscribe calls are made without the lock, because the notification framework may call
		// back into m_nl, which takes m_synch.
		if ( null != heartbeatSubscription )
        {
            // This runs outside the lock, as explained above.
            heartbeatSubscription.unsubscribe();
        }
        // Each subscription is cancelled only if it was set.
        if ( null != summarySubscription )
        {
            // Runs outside the lock.
            summarySubscription.unsubscribe();
        }
        // The sleep subscription is cancelled the same way.
        if ( null != sleepNotificationSubscription )
        {
            // Runs outside the lock.
            sleepNotificationSubscription.unsubscribe();
        }
        
        // The consumer reference is left in place after dispose. It is replaced only when
        // initNotificationSubscriptions is called with true.
        if ( destroyConsumer && m_notificationConsumer != null )
        {
            // Failures to dispose are logged and not rethrown, so a reset always goes on to
            // resubscribe.
            try
            {
                // Runs outside m_synch.
                m_notificationConsumer.dispose();
                
                // Logged at warning level so that consumer recreation shows up in default logs.
                s_logger.warning( "disposed HealthConsumer's notification consumer" );
            } 
            catch (RemoteException e)
            {
                // The remote exception is logged and the reset continues.
                s_logger.log(Level.SEVERE, "remote exception disposing notification consumer!", e);
            }
            catch (NotificationException e)
            {
                // The notification exception is logged and the reset continues.
                s_logger.log(Level.SEVERE, "notification exception disposing notification consumer!", e);
            }
        } // end if
    } // end tearDownNotificationSubscriptions
    
    /**
     * Unregisters the HealthConsumer from the discovery manager
     * 
     * @throws HealthException
     */
    public void unregister() throws HealthException
    {
    	// Only the summary checker is interrupted. A ResetNeededChecker, if one was started, keeps
    	// running.
    	s_logger.fine("Beginning to unregister HealthConsumer");
    	// The checker is interrupted even when the consumer was never registered.
    	if ( m_summaryReceiptChecker != null )
    	{
    		// halt the summary receipt checker's thread
    		m_summaryReceiptChecker.interrupt();
    	}
    	
        // Does nothing unless register succeeded in setting the flag. These field accesses are not
        // under m_synch.
        if (m_bRegistered)
        {
            // Cleared first so that register can run again afterward.
            m_bRegistered = false;
            
            // Only the heartbeat field is nulled. The summary and sleep fields keep references to
            // subscriptions that are already cancelled.
            if (m_heartbeatSubscription != null)
            {
                // Cancels the heartbeat subscription.
                m_heartbeatSubscription.unsubscribe();
                // Nulled so that triggered may resubscribe if notifications still arrive.
                m_heartbeatSubscription = null;
            }
            
            // The field is not nulled after this, so a later teardown may unsubscribe it a second
            // time.
            if (m_summarySubscription != null)
            {
                // Cancels the summary subscription.
                m_summarySubscription.unsubscribe();
            }
			
            // The field is not nulled after this either.
            if (m_sleepNotificationSubscription != null) 
            {
                // Cancels the sleep subscription.
                m_sleepNotificationSubscription.unsubscribe();
            } // end if

			// The manager is still null if unregister runs within 30 s of construction.
			if ( m_sysConfigManager != null )
			{
				// Stops the configuration manager's listener updates.
				m_sysConfigManager.terminate();
			}
			
            // A throw here skips the discovery termination below, leaving the lookup cache
            // running.
            try
            {
                // The consumer was created in register, so it is non-null whenever the flag was
                // set and setup succeeded.
                if (m_notificationConsumer != null)
                {
                    m_notificationConsumer.dispose();
                }
            } 
            catch (NotificationException e)
            {
                // The exception is wrapped as a HealthException for the caller.
                throw new HealthException("Error uninitializing notification consumer! Details : " + e.toString(), e);
            } 
            catch (RemoteException e)
            {
                // The remote exception is wrapped the same way.
                throw new HealthException("Remote Exception while uninitializing notification consumer! Details : " + e.toString(), e);
            }

            // Logged at fine level once the consumer is disposed.
            s_logger.fine("Health Consumer unsubscribed from notifications from health services");

            // Terminating discovery stops all m_sdl callbacks.
            if (m_discoveryManager != null) 
            {
                // Ends discovery for the lookup cache created in register.
                m_discoveryManager.terminate();
                // Nulled so the terminate call happens only once.
                m_discoveryManager = null;
            } // end if
        } // end if
    } // end unregister
    
    /**
     * Returns a copy of the health producer service items
     * 
     * @return Vector
     */
    public Vector getHealthProducers()
    {
        // The copy is taken under the lock, so callers can iterate it while discovery changes the
        // map.
        Vector healthProducers;
        
        // Dynamic objects need to be locked to protect from changes
    	synchronized( m_synch )
    	{
    		// This is a shallow copy. The ServiceItem objects themselves are shared with the map.
    		healthProducers = new Vector( m_healthProducerSvcItems.values() );
    	}

        
        // The returned Vector is detached from the map.
        return healthProducers;
    } // end getHealthProducers
    
    /**
     * int	Returns the workgroup level status 
     *     		
     *         The health is determined based on the precedence critical,
     *            warning, normal with critical taking precedence over warning
     *            and then normal. 
     *         
     *         NORMAL = 0
     *         WARNING = 1
     *         CRITICAL = 2
     * 
     * @return int	of the global status - will be the worst status
     */
    public int getWorkgroupHealthStatus()
    {
    	// Starts at normal, which is also the result when no producers are known.
    	int wkgpHealthStatus = 0;
    	// A missing required host forces critical (2) without looking at any producer.
    	if (isRequiredHostMissing())
    	{
    		// 2 is critical.
    		return 2;
    	}
    	
    	// m_synch is held throughout because getHealthLevel and isUnresponsive read the shared
    	// maps.
    	synchronized( m_synch )
    	{
	    	// Declared outside the loop and reused for each producer.
	    	String svcID;
	    	// Holds the translated status of the current producer.
	    	int healthStatus;
	    	// Iterates all discovered producers, not just the selected one.
	    	Iterator it = m_healthProducerSvcItems.keySet().iterator();
	    	// Stops early once the worst value has been reached.
	    	while (it.hasNext()) 
	    	{
	    		// Keys are ServiceID strings.
	    		svcID = (String)it.next();
	    		// An unresponsive producer gets level 3, which maps to warning (1).
	    		healthStatus = getTranslatedGlobalStatus(getHealthLevel(svcID));
	    		// Keeps the worst status seen so far.
	    		if (healthStatus > wkgpHealthStatus) 
	    		{
	    			// Updated whenever a worse status is found.
	    			wkgpHealthStatus = healthStatus;
	    		} // end if
	    		// If the health status returned here is determined to be critical 
	    		// then we will break and return it
	    		if (wkgpHealthStatus == 2) 
	    		{
	    			// 2 is the maximum, so no later producer can change the result.
	    			break;
	    		} // end if
	    	} // end while
	    	// Returned while still holding the lock.
	    	return wkgpHealthStatus;
    	}	// end synchronized
    } // end getWorkgroupHealthStatus
    
    /**
     * Returns {major, minor} for the whole workgroup. A missing required host yields {2, 0}.
     */
    public int[] getWorkgroupMajorMinorStatus()
    {
    	// Starts at {0, 0}, which is also the result when no producers are known.
    	int[] rv = new int[2];
    	// Major level.
    	rv[0] = 0;
    	// Minor level.
    	rv[1] = 0;
    	
    	// Missing hosts take precedence over every producer.
    	if (isRequiredHostMissing())
    	{
    		// The minor level stays 0.
    		rv[0] = 2;
    		// Returns without looking at any producer.
    		return rv;
    	}
    	
    	// Held so the maps stay consistent while all producers are scanned.
    	synchronized( m_synch )
    	{
	    	// Declared outside the loop and reused for each producer.
	    	String svcID;
	    	// Holds the {major, minor} pair of the current producer.
	    	int[] status;
	    	// Iterates all discovered producers.
	    	Iterator it = m_healthProducerSvcItems.keySet().iterator();
	    	// Every producer is checked, since a worse minor level may come later.
	    	while (it.hasNext()) 
	    	{
	    		// Keys are ServiceID strings.
	    		svcID = (String)it.next();
	    		// The array is a fresh copy, so the remapping below does not touch the stored
	    		// levels.
	    		status = getMajorMinorLevel(svcID);
	    		
	    		// This is the same mapping as getTranslatedGlobalStatus: asleep (4) and 5 become
	    		// normal, and unresponsive (3) becomes a warning, all with minor level 0. Example:
	    		// {3, 7} becomes {1, 0}.
	    		if(status[0] == 4 || status[0] == 5)	{	status[0] = 0;	status[1] = 0;	}
	    		else if(status[0] == 3)					{	status[0] = 1; 	status[1] = 0;	}
	    		
	    		// A higher major level wins together with its own minor level, even if that minor
	    		// is lower.
	    		if (status[0] > rv[0]) 	// keep the "worst" major
	    		{	
	    			// Takes the new worst major level.
	    			rv[0] = status[0]; 
	    			// The minor level always comes with the major level it belongs to.
	    			rv[1] = status[1]; // carry the minor as well.
	    		}
	    		else if(status[0] == rv[0] && status[1] > rv[1]) // if equal, keep the "worst" minor 
	    		{
	    			// With equal major levels the higher minor wins. Example: {1, 2} and {1, 5}
	    			// give {1, 5}.
	    			rv[1] = status[1];
	    		}
	    	} // end while
    	}	// end synchronized
    	// Returned after the lock has been released.
    	return rv;
    } // end getWorkgroupMajorMinorStatus
    
    /**
     * Switches the producer whose detailed items are kept. A null svcID clears the selection.
     * Either way the heartbeat subscription is cancelled.
     */
    public void selectSource( final String svcID )
    {
    	// Looked up under the lock below.
    	ServiceItem     svcItem;
    
    	// Holds the complete item set fetched from the producer.
    	Vector  items;
    	
    	// The remote call to getCompleteSet below is made while m_synch is held, so every other
    	// locked operation waits for it.
    	synchronized( m_synch )
    	{
	        // The old producer's items are dropped before the new ones are loaded.
	        m_healthInformation.clear();
	        // The next HealthSummary from this producer recreates a heartbeat subscription tied to
	        // it, in the listener.
	        m_selectedHealthSourceSvcID = svcID;
	        
	        // Null if the ID is unknown or null. In that case the information stays empty.
	        svcItem  = (ServiceItem) m_healthProducerSvcItems.get(svcID);
	        
	        // Both branches cancel the subscription.
	        if (svcID != null)
	        {
	            // Dont listen anymore to heartbeats from the other producer
	            if (m_heartbeatSubscription != null)
	            {
	                // Cancels the heartbeat subscription.
	                m_heartbeatSubscription.unsubscribe();
	                // Null signals the listener to subscribe again for the new producer.
	                m_heartbeatSubscription = null;
	            }
	        }
	        else
	        {         
	            // The same cancellation applies when the selection is cleared.
	            if (m_heartbeatSubscription != null)
	            {
	                // Cancels the heartbeat subscription.
	                m_heartbeatSubscription.unsubscribe();
	                // Nulled, as above.
	                m_heartbeatSubscription = null;
	            }       
	        }
	        
	        // An unknown or null ID skips loading any items.
	        if (svcItem != null)
	        {
		        // Null means the remote call failed. The information then stays empty until
		        // heartbeats arrive.
		        items = getCompleteSet(svcItem);
		        // Items are applied only when the remote call succeeded.
		        if (items != null)
		        {
	                // A failed update is logged and leaves whatever state update reached.
	                try
		            {
	                    // Loads the complete item set into the health information.
	                    m_healthInformation.update(items);
	                } catch (HealthException e)
		            {
	                    // The exception is logged and not rethrown.
	                    s_logger.log(Level.WARNING, "Error processing status item set", e);
	                }
		        } // end if
	        } // end if
    	}	// end synchronized
    }
    
    /**
     * A null serviceID throws NullPointerException at the equals call. Switching to a different ID
     * triggers a remote fetch through selectSource.
     */
    public Vector getStatusItems(String serviceID)
    {
    	// Read under the lock below.
    	Vector	statusItems;
    	
    	// Logged at fine level.
    	s_logger.fine( "Getting status items for :: " + serviceID );
    	
    	// Held so the selection and the items read from it stay consistent.
    	synchronized( m_synch )
    	{
	        // This is a reentrant call. selectSource takes m_synch again, which this thread
	        // already holds.
	        if (!(serviceID.equals(m_selectedHealthSourceSvcID)))
	            this.selectSource(serviceID);
		
	        // Returns the items of the now-selected producer.
	        statusItems = m_healthInformation.getStatusItems();
    	}
        
        // Returned after the lock has been released.
        return statusItems;
    }
    
    /**
     * Asks the producer directly, without changing the selection. Returns null for an unknown ID
     * or a remote failure.
     */
    public Vector getStatusItemsSync(String serviceID)
    {
    	// Stays null unless the remote call succeeds.
    	Vector		statusItems	= null;
    	// Looked up under the lock below.
    	ServiceItem svcItem;
    	
    	
    	// The remote call is made while m_synch is held.
    	synchronized( m_synch )
    	{
	        // An unknown ID yields null.
	        svcItem  = (ServiceItem) m_healthProducerSvcItems.get(serviceID);
	          
	        // Nothing is fetched for an unknown producer.
	        if (svcItem != null)
	        {
			    // The service proxy from discovery.
			    IHealthProducer hp = (IHealthProducer)svcItem.service;
		         
			    // A remote failure is logged and the result stays null.
			    try 
			    {
			         // This is the remote call.
			         statusItems = hp.getHealthStatusItems();
			    } 
			    catch (RemoteException e)
			    {
			         // Only the exception's text is logged, without the stack trace.
			         s_logger.warning("Remote Exception while trying to retrieve status items! Details : " + e.toString());
			    }
	        } // end if
	    } 
        
    	// Null if the producer is unknown or the call failed.
    	return statusItems;
    }
    
    
    /**
     * Gets the health status of the specified service 
     * 
     * @param svcID
     * @return int representing the health status
     */
    public int getHealthLevel(String svcID)
    {
    	// Set under the lock below.
    	int healthLevel;
    	
    	// Held because isUnresponsive reads the shared maps and may set reset state.
    	synchronized( m_synch )
    	{
    		// A level is present once a producer is discovered, starting at 0 in serviceAdded.
    		Integer hlo = (Integer) m_healthProducerHealthLevels.get(svcID ); 
    	
	       // An unknown producer is reported as normal (0).
	       if ( hlo == null )
	       {
	    	       // Logged at fine level.
	    	       s_logger.fine( "HL for " + svcID + " is null, returning HealthLevel.NORMAL" );
	    	       // Returned without checking responsiveness.
	    	       return 0;
	       }
	       
	        // hlo is never null at this point.
	        healthLevel = (hlo != null) ? hlo.intValue() : 0;
	        // Calling this has side effects. With immediate reset mode it may start a subscription
	        // reset thread.
	        if (isUnresponsive(svcID))
	        {
	            // 3 is the unresponsive level and replaces the reported level.
	            healthLevel = 3;
	        } // end if
    	}	// end synchronized

    	// Returned after the lock has been released.
    	return healthLevel;
    } // end getHealthLevel
    
    /**
     * Holds IDs already logged as unresponsive, so each transition is logged once. It is only
     * touched under m_synch inside getMajorMinorLevel.
     */
    ArrayList<String> unresponsiveSvcList = new ArrayList<String>();
    
    /**
     * returns the {major,minor} health status of the specified service 
     * 
     * @param svcID service identifier
     * @return int[2] representing the health status
     */
    public int[] getMajorMinorLevel(String svcID)
    {
    	// Set under the lock below.
    	int[]		rv;
    	
    	// Held because isUnresponsive and the shared maps are read here.
    	synchronized( m_synch )
    	{
    		// A fresh array for every call.
    		rv = new int[2];
    		// Null for an unknown producer.
    		Integer major = (Integer)m_healthProducerHealthLevels.get(svcID);
    		// Null for an unknown producer.
    		Integer minor = (Integer)m_healthProducerMinorLevels.get(svcID);
    	
	        // Missing values default to normal.
	        if ( major == null )
	        {
	        	 // Logged at fine level.
	        	 s_logger.fine("major health level for "+svcID+" is null");
	        	 // An unknown producer is reported as {0, 0}, unless the check below says
	        	 // otherwise.
	        	 major = new Integer(0);	// flesh out a Normal response.
	        }
	        // A missing minor level is treated the same way.
	        if ( minor == null )
	        {
	        	 // Logged at fine level.
	        	 s_logger.fine("minor health level for "+svcID+" is null");
	        	 // A missing minor level defaults to 0.
	        	 minor = new Integer(0);	// flesh out a Normal response
	        }
	       
	        // May start a reset, as in getHealthLevel.
	        if (isUnresponsive(svcID))
	        {
	        	// The warning is logged only on the transition to unresponsive.
	        	if( !unresponsiveSvcList.contains(svcID) ) 
	        	{
	        		// Logged once per transition.
	        		s_logger.warning( "Remote Service [" + this.getServiceDescription(svcID) +"]" +
	        				          " determined to be Unresponsive." );
	        		// Remembered so the warning is not repeated.
	        		unresponsiveSvcList.add(svcID);
	        	}
	            // 3 is unresponsive.
	            major = 3;	// no minor notion for this status
	            // An unresponsive producer has no minor level.
	            minor = 0;	// clear it
	       }
	       else { 
		       // The recovery message is logged only once, when the producer comes back.
		       if( unresponsiveSvcList.contains(svcID) ) 
	    	   {
	        		// Logged at info level.
	        		s_logger.info( "Remote Service [" + this.getServiceDescription(svcID) +"]" +
	        						" determined to be Responsive again after previously" +
	        						" being unresponsive." );
		       }
		       // Removing an absent ID is harmless.
		       unresponsiveSvcList.remove(svcID);
	       }
	        
	        // The Integer values are unboxed into the array.
	        rv[0] = major;
	        // The minor level goes in the second slot.
	        rv[1] = minor;
    	}
    	
    	// Returned after the lock has been released.
    	return rv;
    }// end getMajorMinorLevel
    
    /**
     * Gets the location of the specified service
     * 
     * @param svcID
     * @return Location
     */
    public Location getLocation(String svcID)
    {
        // Looked up under the lock below.
        ServiceItem svcItem;
    	
        // Stays null if the producer is unknown or has no Location entry.
        Location    location	= null;
        
    	// Only the lookup is locked. The attribute scan runs on the item without the lock.
    	synchronized( m_synch )
    	{
    		// Null for an unknown producer.
    		svcItem = (ServiceItem) m_healthProducerSvcItems.get(svcID);
    	}
    	
        // Nothing is scanned for an unknown producer.
        if ( svcItem != null )
        {
        	// Assumed non-null. A ServiceItem with null attributeSets would throw here.
        	final net.jini.core.entry.Entry[]	entryArr	= svcItem.attributeSets;
        	// The number of attribute entries.
        	final int							max			= entryArr.length;
        	// Index into the entries.
        	int									i			= 0;
        	
        	// The first Location entry wins.
        	while( i < max )
        	{
        		// Checks each entry's type.
        		if ( entryArr[i] instanceof Location )
        		{
        			// The first match is taken.
        			location	= (Location)entryArr[i];
        			
        			// Stops at the first Location found.
        			break;
        		}
        		
        		// Moves on to the next entry.
        		i++;
        	}
        }
        
        // Null if no Location was found.
        return location;
    } // end getLocation
    
    /**
     * Returns true if the complete set is up-to-date, false otherwise
     * 
     * @return boolean
     */
    public boolean hasFreshCompleteSet()
    {
        // Reads without m_synch.
        return m_healthInformation.hasFreshCompleteSet();
    }
    

    /**
     * Returns the first HostName entry's value, or "" if there is none or it is empty. Callers use
     * "" to skip host tracking.
     */
    private String  getHostName( ServiceItem service )
	{   
		// Null attribute sets give "".
		if (service.attributeSets != null)
		{
			// Scans the entries in order.
			for (int  i = 0;  i < service.attributeSets.length;  i++)
			{
				// Only the first HostName entry is considered. If it is empty, later ones are not
				// checked.
				if (service.attributeSets[i] instanceof HostName)
				{
					// Cast of the matching entry.
					HostName hostName = (HostName)service.attributeSets[i];
					// A null or empty name counts as no host.
					if (hostName != null && hostName.m_hostName != null && hostName.m_hostName.length() != 0)
					{
						// The host name as reported by the service.
						return hostName.m_hostName;
					}
					else
					{
						// An empty first HostName entry ends the search.
						return "";
					}										
				}
			}
		}
		
		// No HostName entry was found.
		return "";
	}


	/**
	 * Unlike getHostName, this keeps the last AvidName entry, not the first.
	 */
	private String	getServiceName(  ServiceItem  service )
	{	
		// Stays null if no AvidName entry exists.
		AvidName  avidName	= null;
		
		// Null attribute sets leave the name null.
		if ( service.attributeSets != null )
		{	for ( int  i = 0;  i < service.attributeSets.length;  i++ )
			{	if ( service.attributeSets[i] instanceof AvidName )
				{	avidName	= (AvidName) service.attributeSets[i];
				}
			}
		}
		// Only used for log text.
		if ( avidName != null )
		{
			// The name of the last AvidName entry.
			return avidName.name;
		}
		else
		{
			// No AvidName entry was found.
			return "";
		}
	} // end getServiceName(ServiceItem)


	/**
	 * Builds log text of the form: product display names, then "[product info]", then
	 * "[serviceID]".
	 */
	private String  getServiceDescription( final ServiceItem  svcItem )
	{
        // A null item gets a placeholder instead of an exception.
        if (svcItem == null)
		{
			// Placeholder text for logs.
			return "<<NULL SERVICEITEM>>";
		}
        
		// Accumulates the description.
		final StringBuffer	sb				= new StringBuffer();
		// Assumes non-null attributeSets.
		final int			nEntryCount		= svcItem.attributeSets.length;
		
		// Entries are appended in attribute order.
		for (int i = 0; i < nEntryCount; ++i)
		{
			// Product types contribute their display name.
			if (svcItem.attributeSets[i] instanceof SimpleProductType)
			{
				// Cast of the matching entry.
				SimpleProductType  spt = (SimpleProductType) svcItem.attributeSets[i];
				
				// Appended without brackets.
				sb.append(spt.getDisplayName());
			} 
			else if (svcItem.attributeSets[i] instanceof AvidProductInfo)
			{
				// Product info entries contribute their toString text.
				AvidProductInfo	api	= (AvidProductInfo) svcItem.attributeSets[i];
				
				// Appended in brackets.
				sb.append("[" + api.toString() + "]" );
			} 
		}
	    
		// The service ID is always appended last.
		sb.append( "[" + svcItem.serviceID.toString() + "]" );
	    
		// The complete description.
		return sb.toString();
	} // end getServiceDescription(ServiceItem)


	/* (not Javadoc)
	 * Convenience method for getting more useful service descriptions
	 * given a serviceID. Tries to look up the serviceItem and describe it. 
	 * 
	 * @param	id	Service ID of the health producer
	 * @return	the description of the service with the specified ID, if known; the ID otherwise.
	 */
    private String	getServiceDescription( final String  id )
    {	
    	// A null ID gets a placeholder.
    	if ( id == null )
    	{
    		// Placeholder text for logs.
    		return "<<NULL SERVICEID>>";
    	}
    	
    	// Looked up under the lock below.
    	ServiceItem	item;
    	
    	// The lock is reentrant, so callers already holding m_synch, such as the listener, can use
    	// this method.
    	synchronized( m_synch )
    	{	item	= (ServiceItem) m_healthProducerSvcItems.get( id );
		}
    	
    	// An unknown ID falls back to the ID itself.
    	if (item == null)
    	{
    		// Removed producers are still logged by ID.
    		return id;		// default it to the serviceID!!
    	}
    	
    	// Delegates to the ServiceItem overload.
    	return getServiceDescription( item );
    }
    
    /**
     * Compares the required hosts with the hosts discovered so far.
     * 
     * @return boolean true if at least one required host is missing.
     */
    private boolean isRequiredHostMissing()
    {
    	// Returns false before required hosts are initialized or when the required list is empty.
    	synchronized( m_reqHostsSynch )
    	{	Enumeration  e	= m_requiredHosts.keys();
    		
			// Stops at the first missing host.
			while (e.hasMoreElements())
			{
				// The keys are already upper-case, so this conversion changes nothing.
				String  strUpperHostName	= ((String)e.nextElement()).toUpperCase();
						    
				// did we discover this host?
				if ( !m_discoveredHosts.containsKey(strUpperHostName) )
				{	// no - we didn't
					// One missing host is enough.
					return true;
				} 
			}
    	}	// end synchronized( m_reqHostsSynch )
        
		// Every required host has been discovered.
		return false;
    }

    /**
     * Requests the health status items from the producer.
     * 
     * @param       svcItem     service item of the interest
     * @return      the status items, or null if the request failed
     */
    private Vector  getCompleteSet( final ServiceItem  svcItem )
    {
        // Called from selectSource while m_synch is held, so this remote call blocks other locked
        // operations.
        final IHealthProducer  producer;
        // Stays null on failure.
        Vector                 items    = null;
        
        // The service proxy from discovery.
        producer = (IHealthProducer) svcItem.service;
        // A remote failure is logged and the method returns null.
        try 
        {
            // This is the remote call.
            items = producer.getHealthStatusItems();
        } 
        catch (RemoteException re)
        {
            // Only the exception's text is logged.
            s_logger.severe("Remote Exception while requesting the complete set from health producer! "
                    + getServiceDescription(svcItem)
                    + " Details : " + re.toString());
        }
        
        // Null if the call failed.
        return items;
    }
    

    /**
     * Checks to see if the producer is missing
     * 
     * @param svcID
     * @return true if the service is unresponsive
     */
    private boolean isUnresponsive(String svcID)
    {
    	// Callers hold m_synch. The maps and the reset fields below are read and written without
    	// further locking.
    	boolean toReturn;
    	
		// Logged at finer level.
		s_logger.log(Level.FINER, "Checking for unresponsive state for service: {0}", svcID);
		
		// Only producers with a level can be unresponsive.
		Integer healthLevel = (Integer) m_healthProducerHealthLevels.get(svcID);
		// An unknown producer is never unresponsive.
		if ( healthLevel == null )
		{
			// No level has been recorded.
			toReturn = false; 
		}
		else if ( healthLevel.intValue() == 4 )
		{
			// A sleeping producer (4) is expected to be silent.
			toReturn = false;
		}
		else if (m_lastNotificationReceiptTimes.containsKey(svcID) == false)
		{
			// A producer discovered but never heard from is not marked unresponsive, however long
			// it stays silent.
			toReturn = false;
		}
		else
		{
			// The current time, used for the reset interval below.
			Date  now = new Date();
			// Present because of the containsKey check above.
			NotificationHeartBeatTimeInfo hbTimeInfo = 
			(NotificationHeartBeatTimeInfo) m_lastNotificationReceiptTimes.get(svcID);
			
			// first, if supposed to reset when getting nearly unresponsive and the producer is
			// nearly unresponsive, then reset!
			if ((m_secondsBeforeSubscriptionReset == IMMEDIATE_CONSUMER_RESET) &&
					hbTimeInfo.isAlmostUnresponsive()) {
					
				// if we've been running > ALMOST_UNRESPONSIVE_MS longer than
				// the last time we reset our subscriptions...
				if (now.getTime() - m_timeLastReset >= ALMOST_UNRESPONSIVE_MS ) {
					
					// set the last reset time to now
					m_timeLastReset = (new Date()).getTime();
					// The flag is cleared, since this path performs the reset itself.
					m_resetNeeded   = false;
					
					// do the reset on another thread
					resetSubscriptionsOnNewThread("service:" + getServiceDescription(svcID)
								+ " was close to being unresponsive; resetting subscriptions");
					
					// pretend that this service isn't unresponsive (since we're resetting)
					return false;
				}

				// we got close to unresponsive too soon after the last reset;
				// set the ResetNeeded flag to tell the ResetNeededChecker to reset when it looks
				m_resetNeeded = true;
				
				// keep track of the service ID that started this
				m_resetNeededServiceID = svcID;
			}

			// do the normal check (for absolute unresponsiveness)
			boolean fIsUnresponsive = hbTimeInfo.isUnresponsive();
			// The diagnostic lookup runs only when FINE logging is enabled, yet its result is
			// logged at warning level.
			if (fIsUnresponsive && s_logger.isLoggable(Level.FINE))
			{
				// Loop index for the attribute scan.
				int i;
				/*
				 * do a little digging to identify the unresponsive service...
				 */
				ServiceItem svcItem = (ServiceItem) m_healthProducerSvcItems.get(svcID);
				// Set if an AvidName entry is found.
				AvidName	avidName	= null;
				// Set if a HostName entry is found.
				HostName	hostName	= null;
				
				// Assumes the producer is still in m_healthProducerSvcItems. This holds under
				// m_synch because serviceRemoved clears both maps together.
				for ( i = 0;  i < svcItem.attributeSets.length;  i++ )
				{
					// Keeps the last AvidName entry found.
					if (svcItem.attributeSets[i] instanceof AvidName)
					{
						// Cast of the matching entry.
						avidName = (AvidName) svcItem.attributeSets[i];
					}
					else if (svcItem.attributeSets[i] instanceof HostName)
					{
						// Cast of the matching entry.
						hostName = (HostName) svcItem.attributeSets[i];
					} // end if-else
				} // end for
				
				// Builds the warning text.
				StringBuffer	sb		= new StringBuffer();
				
				// The fixed prefix of the warning.
				sb.append("Found unresponsive service.  ");
			
				// The name is left out if there is none.
				if ( avidName != null )
				{
					// The name of the service.
					sb.append( avidName.toString() );
				}
				// Appended even when one or both parts are missing.
				sb.append(" on ");
							
				// The host is left out if there is none.
				if ( hostName != null )
				{
					// The host of the service.
					sb.append( hostName.m_hostName );
				}

				// Logged at warning level.
				s_logger.warning(sb.toString());
			}
			// Unresponsive means no notification of any type for at least 120 s.
			toReturn = fIsUnresponsive;
		} // else all of the other cases for resets
		// The single exit for all non-reset cases.
		return( toReturn );
    } // end isUnresponsive
    
    /**
	  * Recreate our subscriptions on a new thread. This method is used by
	  * isUnresponsive and the ResetNeededChecker.
	  * This way, neither blocks the other.
	  * 
	  * @param logString an explanation of why we're resetting subscriptions.
	  */
    private void  resetSubscriptionsOnNewThread(final String logString)
    {
	   	// A new thread is started per call. Two quick calls can run teardown and init
	   	// concurrently. The callers' 115 s spacing limits this.
	   	final Thread t = new Thread()
	   	{
	   		// Runs without m_synch. The teardown takes the lock only briefly.
	   		public void run()
	   		{
	   			// release Notification framework resources, destroying consumer as needed. 
	   			tearDownNotificationSubscriptions(RECREATE_CONSUMER_ON_RESET);
	            
		        // If the consumer was disposed and could not be recreated, init throws and this
		        // logs it.
		        try
		        {
		        	// restore the subscriptions.  If we destroyed the consumer,
		        	// recreate it.
		            initNotificationSubscriptions(m_nInitialSubscriptions, RECREATE_CONSUMER_ON_RESET);
		        } 
		        catch (HealthException  e)
		        {
		            // The error is logged and the thread ends.
		            s_logger.log(Level.SEVERE,
		                         "failed to recreate notification consumer",
		                         e);
		        } 
		        
		        // The reason is logged after the reset, whether or not it succeeded.
		        s_logger.log(Level.WARNING, logString);
	   		}
	   	};
	   	// The name marks these threads in thread dumps.
	   	t.setName("subscription reset due to unresponsive producer");
	   	// A daemon thread, so a reset in progress does not block JVM exit.
	   	t.setDaemon(true);
	   	// Starts the reset.
	   	t.start();
   } // end resetSubscriptionsOnNewThread

   	
    /**
     * Holds the last receipt time of any notification type for one producer. It is only accessed
     * under m_synch.
     */
    private class NotificationHeartBeatTimeInfo
    {
    	/*
    	 *  date when we last received a notification from the producer
    	 */
    	private Date m_dateLastKnownHeartBeat;
    	
    	/**
    	 * Created on the first notification from a producer.
    	 */
    	private NotificationHeartBeatTimeInfo(Date date)
    	{
    		// The receipt time.
    		m_dateLastKnownHeartBeat = date;
    	}
    	
    	/**
    	 * Will the service now be considered unresponsive because we haven't
    	 * received any notification from it recently
    	 * 
    	 * @return boolean
    	 */
    	public boolean isUnresponsive()
    	{
			// The current time, compared with the last receipt.
			Date now = new Date();
			// Uses wall-clock time, so a clock change can shift this difference.
			long lDiff = now.getTime() - m_dateLastKnownHeartBeat.getTime();
           
			// UNRESPONSIVE_MS is 2*1000*60 = 120000 ms, so for example 120 s of silence is
			// unresponsive.
			return(lDiff >= UNRESPONSIVE_MS);
    	}
    	 
	    /**	Was the current time less than 5 seconds before missing the 2 minute limit for
	      *     unresponsiveness based on our last known heartbeat notification time?
	      *     
	      *     return true if so, otherwise false.
	      */
	     public boolean isAlmostUnresponsive()
	     {
	         // The current time, compared with the last receipt.
	         final Date	now		= new Date();
	         // Time since the last notification.
	         final long	lDiff	= now.getTime() - m_dateLastKnownHeartBeat.getTime();
	         
	         // ALMOST_UNRESPONSIVE_MS is 120000 - 5000 = 115000 ms. This is always true whenever
	         // isUnresponsive is true.
	         return lDiff >= ALMOST_UNRESPONSIVE_MS;
	     }

    	/**
    	 * Called for every notification type, including sleep notifications.
    	 */
    	private void updateHBTime(Date date)
    	{
    		// Replaces the stored receipt time.
    		m_dateLastKnownHeartBeat = date;
    	}
    } // end class NotificationHeartBeatTimeInfo


   /*******************************************************
	*  Runs until interrupted.
	*  We check for the resetNeeded flag every m_sleepMS;
	*  if we see the resetNeeded flag and the last reset was long enough ago,
	*  we schedule a reset
	****************************************************
	*/
	private class ResetNeededChecker extends Thread
	{
	     /**
	      * The check period, which also serves as the minimum spacing between resets.
	      */
	     private final long   m_sleepMS;
	
		/**
		 * period is in seconds. For example, 10 gives 10000 ms.
		 */
		ResetNeededChecker(int  period)
		{
        	// Converts seconds to milliseconds.
        	m_sleepMS = MS_PER_SECOND * period;
        	// A daemon, so it does not keep the JVM alive.
        	setDaemon(true);
        	// The name marks it in thread dumps.
        	this.setName("ResetNeededChecker");
		}
		
		/**
		 * Check resetNeeded flag to see if we should reset the subscriptions;
		 * initiate that reset if we're past the last reset time + period.
		 * 
		 * Note: the time of the last reset is only updated by the 
		 *       producer health checks.
		 */
		public void run()
		{	
			// Only an interrupt ends the loop. Every other Throwable is logged and the loop
			// continues.
			while ( true )
			{	try
				{	Thread.sleep( m_sleepMS );
				
					// Held because m_resetNeeded and m_timeLastReset are written by isUnresponsive
					// under the same lock.
					synchronized( m_synch )
                	{	if ( m_resetNeeded )
						{	final Date		tempDate		= new Date();
						
							// The current time.
							final long		msNow			= tempDate.getTime();
							// m_timeLastReset is not updated here, so after this reset
							// isUnresponsive may start another one once 115 s have passed since
							// its last reset.
							final long		delta			= msNow - m_timeLastReset;
					
							// is the period since the last reset longer than our sleep time?
							if ( delta > m_sleepMS )
							{	// yes it is...
								// Reset now!
								
								/*
								 * The reset is done on another thread so that our checking
								 * is not blocked by a reset attempt that takes a while.
								 */
								m_resetNeeded		= false;
								
								// Called under m_synch, but the reset itself runs on a new thread.
								resetSubscriptionsOnNewThread(	"resetting subscriptions due to resetNeeded detection " +
																"with last needy service:" + getServiceDescription(m_resetNeededServiceID));
							}
						} // end if
					}	// end synchronized
				} // try
				catch ( InterruptedException  e )
				{
					// Logged at info level.
					s_logger.info("ResetNeededChecker exiting" );
					
					// Leaves the loop.
					break;
				} // end catch-InterruptedException
				catch ( Throwable t )
				{	// make sure the ResetNeededChecker keeps running
					// The error is logged and the next pass continues.
					s_logger.log(Level.SEVERE,
								"ResetNeededChecker got unexpected throwable; " +
								"continuing anyway!",
								t);
				} // end catch-Throwable
			} // end while
	
		} // end run method
		    
	} // end ResetNeededChecker class

   /*******************************************************
	*  Runs until interrupted.
	*  We check for summary notifications every m_sleepMS;
	*  if notifications haven't been received from a source within
	*  m_timeoutMS, then resubscribe to recover
	****************************************************
	*/
	private class SummaryReceiptChecker extends Thread
	{
		/**
		 * The maximum allowed gap between summaries from any producer.
		 */
		private final long	m_timeoutMS;
		/**
		 * The time between checks.
		 */
		private final long	m_sleepMS;

		/**
		 * Both arguments are seconds. For example, (300, 30) checks every 30 s for a gap of more
		 * than 300000 ms.
		 */
		SummaryReceiptChecker( int timeout, int period )
		{
        	// Converts seconds to milliseconds.
        	m_timeoutMS = MS_PER_SECOND * timeout;
        	// Converts seconds to milliseconds.
        	m_sleepMS   = MS_PER_SECOND * period;
        	// A daemon, so it does not keep the JVM alive.
        	setDaemon(true);
        	// The name marks it in thread dumps.
        	setName("SummaryReceiptChecker");
		}

		/**
		 * An interrupt, or any other Throwable, ends the thread for good. There is no retry loop
		 * around it.
		 */
		public void run()
		{
			// Any Throwable below ends this thread.
			try
			{
				// Runs until it is interrupted.
				while (true)
				{
					// A zero or negative period makes this loop busy or throw. A negative value
					// throws IllegalArgumentException, which the Throwable handler catches and
					// logs before the thread exits.
					Thread.sleep(m_sleepMS);

					// get time of day that we begin to check the receipt times.
					final Date 		now = new Date();

					// initially, we have not determined the need to reset. 
					boolean			doReset = false;
					
					// Values copied out under the lock for the log message below.
					Date			datePrevSubscriptionReset	= null;
					// The number of resets so far.
					int				numSubscriptionResets       = 0;
					// Keeps the last producer scanned when no reset happens.
					String			producerID					= "<<UNKNOWN>>";
					// The last receipt time scanned.
					Date			lastReceivedDate         	= null;
					// The number of producers tracked.
					int				numProducers                = 0;
					
					// Held for the scan and the time update, but not for the reset.
					synchronized( m_synch )
					{	numProducers = m_lastSummaryReceiptTimes.size();
						
						// scan to determine if any summary receipt times exceed the time limit specified
						for ( final Map.Entry<String, Date>	entry	:
								m_lastSummaryReceiptTimes.entrySet() )
						{	// for each notification producer, get the last received date
							// Records which producer is being checked.
							producerID		= entry.getKey();
							// Its last summary time.
							lastReceivedDate		= entry.getValue();
		
							// does the latest receipt time exceed the limit?
							if ( ( now.getTime() - lastReceivedDate.getTime() ) > m_timeoutMS )
							{	// Remember the previous date of subscription reset.
								// Saved before being overwritten, for the log.
								datePrevSubscriptionReset	= m_dateLastSubscriptionReset;
				
								// Remember the time of the most current reset...
								m_dateLastSubscriptionReset	= now;
				
								// Keep track of how many resets of subscriptions
								// since we started...
								++m_numSubscriptionResets;
				
								// Copied so the log shows this reset's number.
								numSubscriptionResets		= m_numSubscriptionResets;
								// One late producer is enough to reset every subscription.
								doReset						= true;
				
								// Stops at the first late producer.
								break;
							}	// end if latest receipt time exceeds the limit
						}	// end for each producer summary receipt time
								
						// Each producer gets a full new timeout window after the reset. A producer
						// that stays silent triggers a reset again after each timeout.
						if ( doReset )
						{	// set all summary receipt times to now so that all entries are the same.
							// All entries are set to the current time.
							for ( final Map.Entry<String, Date>	entry	:
									m_lastSummaryReceiptTimes.entrySet() )
							{	entry.setValue( now ); 
							}
						}
					}	// end synchronized
					
					// Marks the end of the check, before any reset.
					final Date	after	= new Date();
			
					// The reset runs outside m_synch, on this thread.
					if ( doReset )
					{
						// release Notification framework resources, destroying consumer as needed. 
						tearDownNotificationSubscriptions(RECREATE_CONSUMER_ON_RESET);
				
						// Failures to recreate are logged and the loop continues.
						try
						{
							// restore the subscriptions.
							// If we destroyed the consumer, recreate it.
							initNotificationSubscriptions(m_nInitialSubscriptions,
																RECREATE_CONSUMER_ON_RESET);
						} 
						catch (Exception  e)
						{
							// The error is logged and the loop continues.
							s_logger.log(Level.SEVERE,
										 "failed to recreate consumer",
										 e);
						}
				
						// The elapsed time reported includes only the check, because after was
						// taken before the reset.
						s_logger.warning(	"for producer:" +
											producerID +
											
											", last received date:" +
											lastReceivedDate +
											
											" is more than:" +
											getHMSM(m_timeoutMS) +
											
											" before now.  It took " +
											getHMSM( after.getTime() - now.getTime() ) +
											" to check #producers:" +
											numProducers +
											" and to reset all subscriptions.  " +
											"This is reset #" +
											numSubscriptionResets +
											" and the last reset before this one was at:" +
											datePrevSubscriptionReset + 
											".  This Health Consumer started at:" +
											m_dateStarted +
											" and has been running:" +
											getHMSM(now.getTime() - m_dateStarted.getTime())
								 );
					}
					else
					{
						// Logged at finer level.
						s_logger.finer(	"no subscription reset needed for #producers:" +
										numProducers +
									   	"; time to check:" +
									   	getHMSM(after.getTime() - now.getTime() ) );
					}
				} // end while
			} // end try
			catch ( InterruptedException e )
			{
				// Logged at info level.
				s_logger.info("SummaryReceiptChecker exiting");
			} // end catch-InterruptedException
			catch (Throwable t)
			{
				// Logged at severe level as the thread exits.
				s_logger.log(Level.SEVERE,
							 "SummaryReceiptChecker exiting unexpectedly!",
							 t);
			}
		} // end run method
	} // end SummaryReceiptChecker class

	/* InterestListener
	 * 
	 * Controls what happens when the notification consumer gets notifications 
	 * from the producers to which it subscribes
	 */
    private INotificationListener m_nl = new INotificationListener()
	{
        // Used to calculate notifications per second for summary debugging
        private long    m_lSummaryNotificationCount;
        // Set when the listener is created, so the rate is averaged over the whole time since
        // then.
        private Date    m_startTime = new Date();
        // Callbacks are serialized on m_synch. The payload starts with a ServiceIDItem, and item 1
        // depends on the topic.
        public void triggered(Subscription subs, AbstractNotification not)
        {
            // Every update happens under m_synch, so the checkers see a consistent state.
            synchronized (m_synch)
            {
            	// Holds the payload.
            	Vector      items            = null;
                // Set for summaries.
                HealthLevelItem healthLevelItem;
                
                // Assumed to be a Vector with at least one element. Any other payload throws in
                // the caller's thread.
                items           = (Vector) not.getPayload();
                // The first item always identifies the producer.
                ServiceIDItem   serviceIDItem = (ServiceIDItem) items.get(0);
                // The producer's ID string.
                String          svcID = serviceIDItem.getServiceID();
                
                // Notifications from producers not yet discovered, or filtered out, are dropped.
                ServiceItem svcItem = (ServiceItem) m_healthProducerSvcItems.get( svcID );
                // An unknown producer ends the handling here.
                if (svcItem == null)
                {
                    // We've encountered asynchronous removal of service
                    //   from HealthConsumer
                    s_logger.fine("The healthproducer " + 
                    				getServiceDescription(svcID) + " has been removed!");
                    // No times or levels are recorded for this producer.
                    return;
                }
                
                // Verbose logging messages
                if ( s_logger.isLoggable( Level.FINE ) )
                {      	
                    // Logged at fine level.
                    s_logger.fine("Notification received from " 
                                      + getHostName(svcItem)
                                      + " - "
                                      + getServiceName(svcItem)
                                      + " at " + (new Date().toString()));
                } // end if

                // The receipt time used for both the liveness and the summary maps.
                Date timeReceived = new Date();
                
            	/*
            	 *  update our last known notification receipt "time stamp"; used
            	 *  for health determination for all notification types.
            	 */
            	updateNotificationReceipt(	svcID,
            								timeReceived );
            	
                // Check the message type, and take whatever action is necessary
                if ( subs.getTopic() == SleepNotification.class )
                {
                    // Logged at fine level.
                    s_logger.fine( "ZZZ - Sleep notification triggered." );
                    
                    // Item 1 is the sleep flag. True means asleep and false means awake.
                    Boolean isSleep = (Boolean)items.get(1);
                    // Unboxed here. A null flag would throw.
                    if (isSleep.booleanValue())
                    {
                        // Sets levels {4, 0}.
                        handleSleepNotification(svcID);
                    } // end if
                    else
                    {
                        // Sets levels {0, 0}.
                        handleWakeNotification(svcID);
                    } // end if-else
                } 
                else if ( subs.getTopic() == HealthSummary.class )
                {
                	// update time this producer last broadcast all health server statuses...
                	m_lastSummaryReceiptTimes.put(svcID, new Date(timeReceived.getTime()));
                	
					// Item 1 holds the levels.
					healthLevelItem = (HealthLevelItem)items.get(1);
					
                    // The count includes summaries from every producer.
                    m_lSummaryNotificationCount++;
                    // The rate is computed only when FINE logging is enabled.
                    if (s_logger.isLoggable(Level.FINE))
                    {
                        // Display the number of summary notifications per second
                        Date	timeElapsed		= new Date( timeReceived.getTime() - m_startTime.getTime() );
                        // Elapsed time is in milliseconds. For example, 50 summaries in 10000 ms
                        // gives 1000*50/10000 = 5.0 per second. Zero elapsed time gives infinity
                        // or NaN, with no exception.
                        float	summaryRate		= 1000.0f * ((float) m_lSummaryNotificationCount / timeElapsed.getTime());
                        
                        // Logged at fine level.
                        s_logger.fine("Received " + m_lSummaryNotificationCount + 
                                          " summary notifications in " + 
                                          (timeElapsed.getTime()/1000) + 
                                          " seconds [" + summaryRate + 
                                          " notifications/s]");

                        // Record to the log file
                        s_logger.fine("Summary notification received from " +  
                                          getServiceDescription(svcItem) + 
                                          " hs : " +  
                                          healthLevelItem.getHealthLevel() + 
                                          " num items : " + items.size());

                    } // end if
                    
                	// Overwrites the sleep (4) level too, so a summary from a sleeping producer
                	// marks it awake.
                	m_healthProducerHealthLevels.put(svcID,
                								     new Integer(healthLevelItem.getHealthLevel()));						
                	// The minor level is stored alongside the major level.
                	m_healthProducerMinorLevels.put(svcID,
										      	    new Integer(healthLevelItem.getMinorHealthLevel()));

                    // Remember the notification producer for this producer
                    ServiceID npSvcID = (ServiceID) m_notificationProducerSvcIDs.get(svcID);

                    // Did we already have a notification producer for this producer?
                    if (npSvcID == null)
                    {
                    	// The first producer ID seen is kept, and later ones are ignored.
                    	m_notificationProducerSvcIDs.put(svcID, not.getServiceID());
                    } // end if

                    // Subscribe for heartbeat if this is the selected producer
                    //   and we don't have a heartbeat subscription
                    if ( (svcID.equals(m_selectedHealthSourceSvcID )) && (m_heartbeatSubscription == null) )
                    {
                        // Re-subscribes for heartbeats from this one producer after selectSource
                        // cancelled the general subscription.
                        Subscription.Parms parms = new Subscription.Parms(HeartBeat.class, m_nl);
                        // Uses the same filter entries as the other subscriptions.
                        if (m_attributeFilterSet != null)
                        {
                            // Restricts discovery matches to these attributes.
                            parms.setMatchEntries(m_attributeFilterSet);
                        } // end if
                        // The update listener does nothing.
                        parms.setUpdateListener(m_sul);
                        // Ties the heartbeat subscription to the producer that sent this summary.
                        parms.setProducerID(not.getServiceID());
                                                    
                        // Called under m_synch.
                        m_heartbeatSubscription = m_notificationConsumer.subscribe(parms);
                    } // end if
                    // Listeners registered with the SUMMARY bit receive this update.
                    updateListenersHealthUpdate(svcItem, items, SUBSCRIBE_SUMMARY );
                } 
                else if ( subs.getTopic() == HeartBeat.class)
                {
                    // Logged only when FINE logging is enabled.
                    if ( s_logger.isLoggable( Level.FINE ) )
                    {
                        // Logged at fine level.
                        s_logger.fine("Heartbeat notification received from " + 
                                          getServiceDescription(svcItem));
                    }
                    
                    // Only concerned with the selected service
                    if ( svcID.equals(m_selectedHealthSourceSvcID ) )
                    {
                        // Heartbeats update only the selected producer's items.
                        try
                        {
                            // Applies the change set to the health information.
                            m_healthInformation.update(items);
                        } catch (HealthException e)
                        {
                            // If the updates could not be applied,
                            // request the complete set
                            ServiceItem serviceItem = (ServiceItem) m_healthProducerSvcItems.get( m_selectedHealthSourceSvcID );
                            // Asks for a full resend. This is asynchronous, and the data arrives
                            // later through notifications.
                            requestCompleteSet(serviceItem);
                        }  // end catch

                        // Heartbeats from producers that are not selected are not forwarded to
                        // listeners.
                        updateListenersHealthUpdate(svcItem, items, SUBSCRIBE_HEARTBEAT );
                    }
                } // end if-else
            } // end synchronized
        } 

        /*
         * Handle a wake notification
         */
        private void handleWakeNotification(String svcID) 
        {
            // Logged at fine level.
            s_logger.fine("Processing wake notification for service " + getServiceDescription(svcID));

            // Mark as normal since we have a wake
            m_healthProducerHealthLevels.put(svcID, 
                                             new Integer(0));

			// The minor level is cleared as well.
			m_healthProducerMinorLevels.put(svcID,
										    new Integer(0));
            
        } // end handleWakeNotification
        
        /*
         * Handle a sleep notification
         */
        private void handleSleepNotification(String svcID) 
        {
            // Logged at info level.
            s_logger.info("Processing sleep notification for service " + getServiceDescription( svcID ) );
            
            // 4 makes isUnresponsive return false and is shown as normal.
            m_healthProducerHealthLevels.put(svcID,
										     new Integer(4));
			// The minor level is cleared.
			m_healthProducerMinorLevels.put(svcID,
										    new Integer(0) );
        } // end handleSleepNotification

		/*
		 * Update our map of notification receipt times which are used to determine
		 * health level (unresponsive).  Store it in a NotificationHeartBeatTimeInfo
		 * structure, as that is our most recent heartbeat...
		 */
		private void updateNotificationReceipt(String  svcID, 
											   Date    date)
        {
	    	// Reentrant, since triggered already holds m_synch.
	    	synchronized (m_synch)
            {
				// Logged at finer level.
				s_logger.finer( "Updating notification receipt time" );
				
	            // The first notification from a producer creates its entry.
	            if (!m_lastNotificationReceiptTimes.containsKey(svcID))
	            {
	                // Logged at fine level.
	                s_logger.fine( "New producer - adding to notification receipt time table:" + getServiceDescription( svcID ) );
	                // Starts tracking this producer's liveness.
	                m_lastNotificationReceiptTimes.put(svcID,
	                                                   new NotificationHeartBeatTimeInfo(date));
	            } 
	            else
	            {
	                // Present because of the containsKey check.
	                NotificationHeartBeatTimeInfo hbTimeInfo = (NotificationHeartBeatTimeInfo)
	                m_lastNotificationReceiptTimes.get(svcID);
	            
					// Logged at fine level.
					s_logger.fine( "Updating notification receipt time for: " + getServiceDescription( svcID ) );
						
	                // Updates the existing entry in place.
	                hbTimeInfo.updateHBTime(date);
	            }
            }
        } // end updateNotificationReceipt

        // Throws NullPointerException if svcItem is null. The caller looks it up by the selected
        // ID, which it has already verified.
        private void requestCompleteSet( final ServiceItem  svcItem )
        {
            // The health producer proxy.
            final IHealthProducer  producer;
            
            // The service proxy from discovery.
            producer = (IHealthProducer) svcItem.service;
            // A remote failure is logged.
            try 
            {
                // This remote call is made while m_synch is held.
                producer.getCompleteSet();
                // result will be caught up with asynchronously
            } 
            catch (RemoteException  re)
            {
                // Logged at severe level with the stack trace.
                s_logger.log(Level.SEVERE,
                          "Remote Exception while requesting the complete set from health producer! " + 
                          getServiceDescription(svcItem) +
                          " Details : " + re.toString(),
                          re);
            }
        } // end requestCompleteSet
        
    }; // end NotificationListener
    
	/* SubscriptionUpdateListener
	 * 
	 * Does nothing; used for the heartbeat subscription
	 */
    private ISubscriptionUpdateListener m_sul = new ISubscriptionUpdateListener()
    {
        // Intentionally empty. Subscription update events for the heartbeat subscription are
        // ignored.
        public void subscriptionEventOccurred(SubscriptionUpdateType updateType,
                                              Subscription subscription,
                                              Object information )
        {
        }
    };
    
    /* ServiceDiscoveryListener
     * 
     * Controls what happens when the discovery manager adds, removes, or changes a service
     */
    private ServiceDiscoveryListener m_sdl = new ServiceDiscoveryListener()
    {	
        /* Control what to do when a service gets added (eg. new server, or statup)
         * 		Add the item to our list
         */ 
        public void serviceAdded(ServiceDiscoveryEvent ev)
        {
            // The item as it is after the event.
            ServiceItem svcItem =  ev.getPostEventServiceItem();
            // The string form is the key used in every map.
            String		svcID   = svcItem.serviceID.toString();

            // The check is for FINE, but the message is logged at info level.
            if ( s_logger.isLoggable( Level.FINE ) )
            {	s_logger.info( "-----=====-----> Service Added: " +
                    			getServiceDescription( svcItem ) );
            } // end if
            
            // A filter that throws is skipped, so only an explicit false rejects the service.
            if ( !checkFilters( svcItem ) )
            {	s_logger.info( "Service rejected by HealthConsumerFilter(s)." );
                // A rejected service is never added, so its notifications are dropped in
                // triggered.
                return;
            } // end if
            
            // Held while the producer is added to the maps.
            synchronized( m_synch )
            {
	            // Re-discovery resets the stored levels to normal until the next summary.
	            m_healthProducerSvcItems.put(svcID, svcItem);
	            // Starts at normal.
	            m_healthProducerHealthLevels.put(svcID,	new Integer(0));
	            // Starts at normal.
	            m_healthProducerMinorLevels.put(svcID, new Integer(0));
            }
            
            // Do we care about the services existence wrt to required hosts?
            updateHostsFound( svcItem );
            
            // Listeners are told outside this method's lock. The update method takes the lock
            // itself.
            updateListenersHealthSourceAdded(svcItem);
        } // end serviceAdded(ServiceDiscoveryEvent)

        
        /* Control what to do when a service gets removed (eg. server shutdown)
         * 		Delete the item from our list
         */
        public void serviceRemoved( ServiceDiscoveryEvent ev )
        {
            // The item as it was before the event.
            ServiceItem svcItem = ev.getPreEventServiceItem();
            // The key used in every map.
            String		svcID   = svcItem.serviceID.toString();

            // The check is for FINE, but the message is logged at info level.
            if ( s_logger.isLoggable( Level.FINE ) )
            {	s_logger.info( "<-----xxxxx----- Service Removed: " + getServiceDescription( svcItem ) );
            } // end if
            
            // Held so every map is cleared together.
            synchronized( m_synch )
            {
	            // Remove both the producer and the notification producer
	            m_notificationProducerSvcIDs.remove(svcID);

	            // Removing the item first means later notifications from this producer are
	            // dropped.
	            m_healthProducerSvcItems.remove(svcID);
	            // Removes the major level.
	            m_healthProducerHealthLevels.remove(svcID);
	            // Removes the minor level.
	            m_healthProducerMinorLevels.remove( svcID );
	            // Remove our knowledge of the times we last heard from that producer
	            m_lastNotificationReceiptTimes.remove( svcID );
	            // Removing this entry stops SummaryReceiptChecker from resetting over a departed
	            // producer.
	            m_lastSummaryReceiptTimes.remove( svcID );
            }
            
            // Do we care about the removal of this host wrt required hosts?
            updateHostsRemoved( svcItem );

            // Listeners are told after the maps are cleared.
            updateListenersHealthSourceRemoved(svcItem);
        } // end serviceRemoved( ServiceDiscoveryEvent )

        
        /* Control what to do when a service changes
         * 		For now, just replace the reference
         */
        public void serviceChanged(ServiceDiscoveryEvent ev)
        {
            // Only known producers are updated. A changed item that was never added is ignored and
            // is not run through the filters.
            ServiceItem svcItem = ev.getPostEventServiceItem();
            
			// A null item ends the handling.
			if ( svcItem == null )
			{
				// Logged at severe level.
				s_logger.severe( "ServiceChanged got null serviceItem!" );
				
				// Nothing is changed.
				return;
			}

            // The ID of the changed service.
            net.jini.core.lookup.ServiceID id = svcItem.serviceID;
            
            // A null ID ends the handling.
            if ( id == null )
			{
				// Logged at severe level.
				s_logger.severe( "ServiceChanged got null service id!" );
				
				// Nothing is changed.
				return;
			}
            
            // The check is for FINE, but the message is logged at info level.
            if ( s_logger.isLoggable( Level.FINE ) )
            {	s_logger.info( "<-----ccccc----- Service Changed: " + getServiceDescription( svcItem ) );
            } // end if
            
            // Held while the item is replaced.
            synchronized( m_synch )
            {
	            // If we have the producer in our list (as a producer), then
	            // replace it
	            if (m_healthProducerSvcItems.containsKey(id.toString()))
	            {
	                // Host names are not recounted here, so if a service's HostName changes, the
	                // host counts go stale.
	                m_healthProducerSvcItems.put(id.toString(), svcItem);
	            } // end if 
            }
        } // end serviceChanged
        
        
        /*
         * If we find a service with a hostname that we don't already
         * know about then add it to the list of hosts found.
         */
		private void   updateHostsFound( final ServiceItem  svcItem )
		{
			// An empty name means the host is not counted.
			final String    strHostName    = getHostName( svcItem );

			// Only named hosts are counted.
			if ( strHostName.length() > 0 )
			{
				// Increments the count for this host.
				handleHostFound( strHostName );
			} // end if
		}
		
		
		private void  handleHostFound(  final String  strHostName )
		{
			// Called outside m_synch. updateListenersRequiredHostMissing takes m_synch while this
			// holds m_reqHostsSynch, so this lock order must be kept.
			synchronized( m_reqHostsSynch )
			{	final String	strUpperHostName	= strHostName.toUpperCase();
				
				// have we discovered this host?
				if ( !m_discoveredHosts.containsKey( strUpperHostName ) )
				{	// no - we haven't
					// add this host to what we know
					m_discoveredHosts.put( strUpperHostName, new Integer(1) );
	
					// is this a required host?
					if( m_requiredHosts.containsKey( strUpperHostName ) )
					{	updateListenersRequiredHostMissing( strUpperHostName,
											                false );
					}
				}
				else
				{	// increment ref count for this host
					// The count of services on this host.
					final Integer	refCount	= (Integer) m_discoveredHosts.get( strUpperHostName );
					
					// For example, two services on HOSTA give a count of 2.
					m_discoveredHosts.put( strUpperHostName,
										   new Integer( refCount.intValue() + 1 ) );
				}
				
			}	// end synchronized( m_reqHostsSynch )
		}	// end handleHostFound( String )
		

        /*
         * If we find that we don't any longer have any service with this
         * host name, then mark the host as a host that is not
         * discovered.
         */
		private void  updateHostsRemoved( final ServiceItem  svcItem )
		{
			// get the host name of the service going away
			final String    strHost    = getHostName( svcItem );
	
			// Only named hosts are counted.
			if ( strHost.length() > 0 )
			{
				// Decrements the count for this host.
				handleHostRemoved( strHost );
			} // end if
		}
		
		
		private void  handleHostRemoved(  final String  strHostName )
		{
			// The same lock order as handleHostFound.
			synchronized( m_reqHostsSynch )
			{	final String	strUpperHostName	= strHostName.toUpperCase();
				
				// have we discovered this host?
				if ( m_discoveredHosts.containsKey( strUpperHostName ) )
				{	// yes, we've discovered this host
					// get the host reference count
					final Integer	refCount	= (Integer) m_discoveredHosts.get( strUpperHostName );
					
					// reduce host reference count by one
					if ( refCount.intValue() > 1 )
					{	m_discoveredHosts.put( strUpperHostName, new Integer( refCount.intValue() - 1 ) );
					}
					else	// was last reference left - remove
					{	// remove from discovered Hosts list
						// The last service on this host is gone.
						m_discoveredHosts.remove( strUpperHostName );
				
						// is this a required host?
						if( m_requiredHosts.containsKey(strUpperHostName) )
						{	updateListenersRequiredHostMissing( strUpperHostName,
								                                true );
						}
					}
				}
				
			}	// synchronized( m_reqHostsSynch )
		}
    };
    // end service discovery listener


    HashMap<IHealthNotificationListener, Integer> listenerMap  = new HashMap<IHealthNotificationListener, Integer>();

    /**
     * 
     * Must remove listeners when they reach end of life
     * @param listener
     * @param typeOfNotifications specifies what types of notifications should be routed to the client.
     *            This is a bitmask of the SUBSCRIBE_* static constants
     */
    public void registerListener(IHealthNotificationListener listener,
    							 int                         typeOfNotifications)
    {
    	// The lock serializes registration with the iteration in the update methods.
    	synchronized( m_synch )
    	{
	        // Null listeners are rejected.
	        if ( listener == null )
	        {
	        	// Thrown while holding the lock.
	        	throw new IllegalArgumentException("null passed as value for IHealthNotificationListener parameter!");
	        }
	
	        // make sure it happens once and only once
	        unregisterListener( listener );
	        
	        // The mask is tested with '&' against SUBSCRIBE_SUMMARY or SUBSCRIBE_HEARTBEAT. A mask
	        // of 0 receives only source and required-host events.
	        listenerMap.put(listener, typeOfNotifications);
    	}
    } // end registerListener
    /**
     * No longer supports this feature; right thing to do is call unregisterListener(IHealthNotificationListener)
     */
    public void unRegisterListener()
    {
    	// Always throws.
    	throw new RuntimeException("unRegisterListener is no longer implemented.  Use unregisterListener(IHealthNotificationListener listener) instead");
    }
    /**
     * This takes m_synch, so it waits for iteration in the updateListeners methods. A listener
     * cannot remove itself from inside a callback without risking ConcurrentModificationException.
     */
    public void unregisterListener(IHealthNotificationListener listener)
    {
    	synchronized( m_synch )
    	{
    		// Removing an absent listener does nothing.
    		listenerMap.remove(listener);
    	}
    }
    
    /**
     * Calls every listener, regardless of mask.
     */
    private void updateListenersHealthSourceAdded(ServiceItem svcItem)
    {
    	// Listener callbacks run while m_synch is held.
    	synchronized( m_synch )
    	{
	        // The listener being notified.
	        IHealthNotificationListener listener;
	        // Iterates all registered listeners.
	        for (Iterator i = listenerMap.keySet().iterator(); i.hasNext();)
	        {
	            // One failing listener does not stop the others.
	            try
	            {
	                // The next listener.
	                listener = (IHealthNotificationListener)i.next();
	                // Tells it about the new source.
	                listener.healthSourceAdded(svcItem);
	            } catch (Throwable th)
	            {
	                // Logged at warning level.
	                s_logger.log(Level.WARNING, "Could not notification listener about HealthSourceAdded.  Details: " 
	                	+ th, th);
	            } // end catch
	        } // end for
    	}
    } // end updateListenersHealthSourceAdded

    /**
     * Calls every listener, regardless of mask.
     */
    private void updateListenersHealthSourceRemoved(ServiceItem svcItem)
    {
    	// Listener callbacks run while m_synch is held.
    	synchronized( m_synch )
    	{
	        // The listener being notified.
	        IHealthNotificationListener listener;
	        // Iterates all registered listeners.
	        for (Iterator i = listenerMap.keySet().iterator(); i.hasNext();)
	        {
	            // One failing listener does not stop the others.
	            try
	            {
	                // The next listener.
	                listener = (IHealthNotificationListener)i.next();
	                // Tells it about the removed source.
	                listener.healthSourceRemoved(svcItem);
	            } catch (Throwable th)
	            {
	                // Logged at warning level.
	                s_logger.log(Level.WARNING, "Could not notification listener about HealthSourceRemoved.  Details: "
	                		+ th, th);
	            } // end catch
	        } // end for
	    }
    } // end updateListenersHealthSourceRemoved
    
    /**
     * Update the registered listeners on the missing state of the
     * given required host.
     * 
     * @param hostName
     * @param missing
     */
    private void   updateListenersRequiredHostMissing( final String   hostName,
    												   final boolean  missing )
    {
    	// Callers hold m_reqHostsSynch, so the lock order here is m_reqHostsSynch then m_synch.
    	synchronized( m_synch )
    	{
	        // The listener being notified.
	        IHealthNotificationListener	listener;
	        
	        // Iterates all registered listeners.
	        for ( final Iterator i = listenerMap.keySet().iterator();  i.hasNext(); )
	        {
	            // One failing listener does not stop the others.
	            try
	            {
	                // The next listener.
	                listener = (IHealthNotificationListener)i.next();
	                // missing=true means the host is required and absent.
	                listener.requiredHostMissing( hostName, missing );
	            } catch (Throwable th)
	            {
	                // Logged at warning level.
	                s_logger.log(Level.WARNING, "Could not notification listener about RequiredHostMissing.  Details: " 
	                + th, th);
	            } // end catch
	        } // end for
    	}
    } // end updateListenersRequiredHostMissing
    
    
    /**
     * @param svcItem
     * @param items
     * @param subscriptionLevel required to receive this notification
     *             this is a bitmask of the SUBSCRIBE_* static constants
     */
    private void updateListenersHealthUpdate(ServiceItem svcItem, Vector items, int subscriptionLevel)
    {
    	// Called from triggered, which already holds m_synch.
    	synchronized( m_synch )
    	{
	        // The listener being notified.
	        IHealthNotificationListener listener;
	        // Iterates all registered listeners.
	        for (Iterator i = listenerMap.keySet().iterator(); i.hasNext();)
	        {
	            // One failing listener does not stop the others.
	            try
	            {
	                // The next listener.
	                listener = (IHealthNotificationListener)i.next();
	                // The mask the listener registered with.
	                int listenerSubscriptionLevel = listenerMap.get(listener).intValue();
	                // For example, mask 2 receives heartbeat updates but not summaries.
	                if ((listenerSubscriptionLevel & subscriptionLevel) > 0)
	                {
	                    // Passes the raw payload Vector, which is shared by every listener.
	                    listener.healthUpdate(svcItem, items);
	                } // end if
	            } catch (Throwable th)
	            {
	                // Logged at warning level.
	                s_logger.log(Level.WARNING, "Could not notification listener about HealthUpdate.  Details: "
	                		+ th, th);
	            } // end catch
	        } // end for
    	}
    } // end updateListenersHealthUpdate
    
    
    /**
     * This returns a Vector of Strings for the host names discovered.
     * The returned list will contain upper-case host name Strings only.
     * 
     * @return total list of discovered hosts
     */
    public Vector<String> getDiscoveredHosts()
    {
    	// The copy returned to the caller.
    	final Vector<String>	discoveredHosts	= new Vector<String>();
    	
    	// Held while the keys are copied.
    	synchronized( m_reqHostsSynch )
    	{
	    	// The keys are already upper-case.
	    	for ( final Object discoveredHostObj : m_discoveredHosts.keySet() )
	    	{	discoveredHosts.add( (String) discoveredHostObj );
	    	}
    	}
    	
    	// Detached from the table.
    	return discoveredHosts;
    } // end getDiscoveredHosts

    /***************************************************************************************
     * Support for filtering (white and blacklist support)
     *                
     */
    private Vector<IHealthConsumerFilter> filterList = new Vector<IHealthConsumerFilter>();
    /**
     * Filters apply only to services added after registration. Services already admitted are not
     * rechecked.
     */
    public void registerFilter(IHealthConsumerFilter filter)
    {
    	// Held while the filter is replaced.
    	synchronized(filterList)
    	{
        	// Removing first keeps each filter in the list once, going by equals.
        	unregisterFilter(filter);	// Force it to be unique
        	// Appends the filter.
        	filterList.add(filter);
    	}
    } // end registerFilter
    
    /**
     * The lock is reentrant for registerFilter.
     */
    public void unregisterFilter( IHealthConsumerFilter filter )
    {
    	synchronized( filterList )
    	{	filterList.remove( filter );
    	}
    } // end unregisterFilter
    
    
    /**
     * An empty list accepts everything.
     */
    private boolean checkFilters( final ServiceItem  svcItem )
    {
        // If any filter rejects it, it is not proper
        synchronized( filterList )
        {	for ( final IHealthConsumerFilter  filter : filterList )
	    	{	try
		        {	if ( !filter.checkFilter( svcItem ) )
	                {
	                    // An explicit false rejects the service.
	                    return false;
	                } // end if
		        } 
		        catch( Throwable  th )
	             {	s_logger.log(
		                          Level.WARNING,
		                          "Filter threw an exception while processing.  Details: " +
		                          th,
		                          th
					             );
	             } // end catch
	        }
        }
        
        // No filter returned false.
        return true;
    } // end checkFilters
    
    
    /******************************************************************************
     * Helper routines
     */
    
	/**
	 * Get a string representation for display of the specified
	 * number of milliseconds.
	 * 
	 * @param milliseconds
	 * @return the time as hours:minutes:seconds:milliseconds, or "??" if negative
	 */
	private String	getHMSM( final long  milliseconds )
	{
		// A negative duration is shown as "??".
		if ( milliseconds < 0 )
		{
			// Covers clock jumps that make elapsed times negative.
			return "??";
		}

		// The milliseconds not yet converted.
		long	remainder	= milliseconds;
		
		// now produce a string of how much time that is:  hours:minutes:seconds:milliseconds
		final long  hours	= remainder / MS_PER_HOUR;

		// Builds the result text.
		final StringBuilder		sb	= new StringBuilder();
		
		// Whole hours.
		sb.append( hours ).append( "h:" );
		// Subtracts the hours.
		remainder			= remainder - ( hours * MS_PER_HOUR);
		
		// Whole minutes.
		final long  minutes	= remainder / MS_PER_MINUTE;
		
		// Appends the minutes.
		sb.append( minutes ).append( "m:" );
		// Subtracts the minutes.
		remainder			= remainder - ( minutes * MS_PER_MINUTE );
		
		// Whole seconds.
		final long  seconds	= remainder / MS_PER_SECOND;
		
		// Appends the seconds.
		sb.append( seconds ).append( "s:" );
		// Subtracts the seconds.
		remainder			= remainder - ( seconds * MS_PER_SECOND );
		// For example, 3723004 ms gives "1h:2m:3s:4ms".
		sb.append( remainder ).append( "ms" );
		
		// The formatted duration.
		return sb.toString();
	} // end getHMSM
	
} // end HealthConsumer class
