package com.dratetro.workgroup.framework.systemconfig.consumer;

import com.dratetro.workgroup.configuration.IConfigurationObject;
import com.dratetro.workgroup.configuration.IConfigurationProperty;
import com.dratetro.workgroup.framework.systemconfig.common.AuthenticationMethodEnum;
import com.dratetro.workgroup.framework.systemconfig.common.AvidSystemConfigurationServiceException;
import com.dratetro.workgroup.framework.systemconfig.common.ISystemConfigurationDiscoveryListener;
import com.dratetro.workgroup.framework.systemconfig.common.ISystemConfigurationService;
import com.dratetro.workgroup.framework.systemconfig.common.ISystemConfigurationUpdatedListener;
import com.dratetro.workgroup.framework.systemconfig.common.PasswordEncryption;
import com.dratetro.workgroup.framework.systemconfig.common.SystemConfigurationUpdatedNotification;
import com.dratetro.workgroup.notification.AbstractNotification;
import com.dratetro.workgroup.notification.INotificationConsumer;
import com.dratetro.workgroup.notification.INotificationListener;
import com.dratetro.workgroup.notification.NotificationConsumerFactory;
import com.dratetro.workgroup.notification.NotificationException;
import com.dratetro.workgroup.notification.Subscription;
import com.dratetro.workgroup.redundancy.election.RedundantServiceEntry;
import com.dratetro.workgroup.remoting.DiscoveryConfiguration;

import java.io.IOException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.EventListenerList;

import net.jini.config.ConfigurationException;
import net.jini.core.entry.Entry;
import net.jini.core.lookup.ServiceID;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceTemplate;
import net.jini.discovery.DiscoveryManagement;
import net.jini.lookup.LookupCache;
import net.jini.lookup.ServiceDiscoveryEvent;
import net.jini.lookup.ServiceDiscoveryListener;
import net.jini.lookup.ServiceDiscoveryManager;
import net.jini.lookup.ServiceItemFilter;

/**
 * 
 * This class is responsible for talking directly to the SystemConfigurationService.  It provides a 
 * LookupCache based mechanism for localizing the configuration service, as well as providing a means for clients
 * to perform some simple calls.
 *
 */
public class AvidSystemConfigurationServiceConsumer 
implements INotificationListener
{

	///////////////////////////////////////////////////////////////////////////////
	// Logging Info
	private static final Logger s_logger = Logger.getLogger(AvidSystemConfigurationServiceConsumer.class.getPackage().getName());
		

	/**
	 * Created in register() and disposed in unregister(). It delivers
	 * SystemConfigurationUpdatedNotification callbacks to triggered().
	 */
	private INotificationConsumer m_notificationConsumer;
	

	/**
	 * Call to register this object with the Jini framework.
	 * @throws ConfigurationException
	 * @throws IOException
	 */
	public void register() 
	throws ConfigurationException, IOException
	{
		// Subscribes for notifications before setting up discovery. A failed subscribe is only
		// logged, so discovery still starts and lookups work without update callbacks.
		s_logger.info("Registering with the workgroup...");
		
		try 
		{
			s_logger.fine("Registering for SystemConfigurationUpdated notfications");
			m_notificationConsumer = NotificationConsumerFactory.createConsumer();
			m_notificationConsumer.subscribe(SystemConfigurationUpdatedNotification.class, this, null);
		}
		catch (NotificationException e) {
			s_logger.severe("Could not subscribe for notifications.  Details: " + e);
		}
		
		s_logger.fine("Creating DiscoveryManager and LookupCache");
		
		DiscoveryManagement discMgmt = DiscoveryConfiguration.getDiscoveryManager();
		m_myDiscMgr = new ServiceDiscoveryManager( discMgmt, null);

		// The template matches on type only. Every ISystemConfigurationService enters the cache,
		// and the primary is picked later by the filter. The field is static, so the latest
		// register() call on any instance sets it for all instances.
		s_searchServiceTemplate	= new ServiceTemplate(null,
				new Class[] { ISystemConfigurationService.class},
				null);
		
		s_logger.info("Listening for LookupCache updates...");
		m_lookupCacheListener = new LookupCacheListener();
		// The cache has no filter, so serviceRemoved and serviceChanged also see non-primary
		// services. Primary checks run in the listener and at lookup time.
		m_cacheOfConfigurationServices = m_myDiscMgr.createLookupCache(s_searchServiceTemplate,
				null,
				m_lookupCacheListener);

		s_logger.info("avidsystemconfigurationservice consumer has registered with the workgroup.");
	}

	/**
	 * Call this method to shut down the notification consumer and the local LookupCache resources.
	 */
	public void unregister()
	{
		s_logger.info("Unregistering from the workgroup...");
		
		try 
		{
			// register() must have run first; otherwise these fields are null. Dispose failures
			// are only logged, so the cache and discovery manager are still terminated.
			m_notificationConsumer.dispose();
		} 
		catch (RemoteException e) {
			s_logger.log(Level.WARNING, "Could not dispose Notification Consumer", e);
		} 
		catch (NotificationException e) {
			s_logger.log(Level.WARNING, "Could not dispose Notification Consumer", e);
		}

		// The cache is terminated before the discovery manager that created it.
		m_cacheOfConfigurationServices.terminate();
		m_myDiscMgr.terminate();
		
		s_logger.info("avidsystemconfigurationservice consumer has unregistered from the workgroup.");
	}

	/**
	 * Returns a single configuration object from the primary configuration service.
	 * 
	 * @param configPath  The configuration path to query.
	 * @return The configuration object that was queried for.
	 */
	public IConfigurationObject getSystemConfiguration( String configPath) throws Exception
	{
		// Only RemoteException is wrapped in AvidSystemConfigurationServiceException. This
		// includes NoSuchObjectException when no primary is found. Other exceptions propagate
		// unchanged.
		try {
			s_logger.fine("Getting System Configuration for [" + configPath + "]");
			SystemConfigurationServiceInterfaceImpl impl = getInterfaceImpl();
			return impl.getSystemConfiguration(configPath);
		} 
		catch (RemoteException e) {
			s_logger.severe("Could not call getSystemConfiguration [local].  Details: " + e);
			throw new AvidSystemConfigurationServiceException("Call to getSystemConfiguration failed.", e);
		}

	}
	
	/**
	 * Passes the supplied configuration to the primary configuration service.
	 * 
	 * @param configObj
	 */
	public void setSystemConfiguration( IConfigurationObject configObj)
	throws Exception
	{
		try 
		{
			s_logger.fine("Setting System Configuration object");
			SystemConfigurationServiceInterfaceImpl impl = getInterfaceImpl();
			impl.setSystemConfiguration(configObj);
		} 
		catch (RemoteException e) {
			s_logger.severe("Could not call setSystemConfiguration [local].  Details: " + e);
			throw new AvidSystemConfigurationServiceException("Call to setSystemConfiguration failed.", e);
		}
	}

	
	/**
	 *  Asks the primary configuration service to clear the settings for the supplied path.
	 *  
	 * @param configPath 
	 */
	public void clearSystemConfiguration(String configPath) throws Exception
	{
		try 
		{
			s_logger.fine("Clearing System Configuration path");
			SystemConfigurationServiceInterfaceImpl impl = getInterfaceImpl();
			impl.clearSystemConfiguration(configPath);
		} 
		catch (RemoteException e) {
			s_logger.severe("Could not call clearSystemConfiguration [local].  Details: " + e);
			throw new AvidSystemConfigurationServiceException("Call to clearSystemConfiguration failed.", e);
		}

	}

	///////////////////////////////////////////////////////////////////////////////
	// Methods for notifying clients of Discovery changes
	/**
	 * Add a listener which will fire off callbacks as discovery events occur.
	 * 
	 * @param listener
	 */
	public void addDiscoveryListener( ISystemConfigurationDiscoveryListener listener )
	{
		m_requiredHostsChangeListeners.add( ISystemConfigurationDiscoveryListener.class,
				listener );
	}
	
	/**
	 * Remove a listener from the discovery notifications.
	 * @param listener
	 */
	public void removeDiscoveryListener( ISystemConfigurationDiscoveryListener listener )
	{
		m_requiredHostsChangeListeners.remove( ISystemConfigurationDiscoveryListener.class,
				listener );
	}
	
	private EventListenerList m_requiredHostsChangeListeners = new EventListenerList();

	
	private Object m_idLock = new Object();
	private ServiceID m_primary = null;

	private void fireSystemConfigServiceAdded( ServiceItem serviceItem )
	{
		if(false == (serviceItem.service instanceof ISystemConfigurationService))
		{
			return;
		}
		
		// We only want to notify about the primary service being added/removed.
		synchronized (m_idLock)
		{
			// Records this ID before notifying, so a later removal is reported only for this ID.
			// Each added event for another primary overwrites it.
			m_primary = serviceItem.serviceID;
		}
		
		ISystemConfigurationService svc = (ISystemConfigurationService)serviceItem.service;
		
		// Fire an event to any listeners.
		Object[] listeners = m_requiredHostsChangeListeners.getListenerList();
		// EventListenerList stores (class, listener) pairs, so the listener sits at i+1. Stepping
		// down by 2 calls listeners in reverse order of registration.
		for(int i = listeners.length - 2; i >= 0 ; i -= 2)
		{
			((ISystemConfigurationDiscoveryListener)listeners[i+1]).systemConfigServiceDiscovered( svc, serviceItem.serviceID);
		}
	}	
	
	private void fireSystemConfigServiceRemoved( ServiceItem serviceItem )
	{
		if(false == (serviceItem.service instanceof ISystemConfigurationService))
		{
			return;
		}
		
		// We only want to notify about the primary service being added/removed.
		synchronized (m_idLock)
		{
			// Removal of any service other than the last recorded primary is dropped. m_primary is
			// not cleared, so a repeated removal event for the same ID notifies again.
			if(false == serviceItem.serviceID.equals( m_primary ))
				return;
		}
		
		ISystemConfigurationService svc = (ISystemConfigurationService)serviceItem.service;
		
		// Fire an event to any listeners.
		Object[] listeners = m_requiredHostsChangeListeners.getListenerList();
		for(int i = listeners.length - 2; i >= 0 ; i -= 2)
		{
			((ISystemConfigurationDiscoveryListener)listeners[i+1]).systemConfigServiceRemoved( svc, serviceItem.serviceID );
		}
	}
		
	private SystemConfigurationServiceInterfaceImpl m_myInterfaceImpl = null;
	
	/**
	 * One lazily created instance serves all get, set and clear calls. It holds no service
	 * reference, so each call resolves the primary again.
	 */
	private SystemConfigurationServiceInterfaceImpl getInterfaceImpl()
	{
		if(null == m_myInterfaceImpl)
			m_myInterfaceImpl = new SystemConfigurationServiceInterfaceImpl();
		return m_myInterfaceImpl;
	}
	
	///////////////////////////////////////////////////////////////////////////////
	// Inner Classes to model behavior.
	
	/**
	 * Our bare interface to the SystemConfigurationService object.
	 * 
 	 */
	class SystemConfigurationServiceInterfaceImpl 
	implements ISystemConfigurationService
	{
		/** the delay before next retry in case no service in lookup cache */
		private static final int RETRY_DELAY = 5000;
		/** the maximum number of matching services to look up */
		private static final int MAX_MATCHES = 5;
		
		/**
		 * Shared by the cache lookup and the direct lookup, so both accept only services that
		 * checkForPresident treats as primary.
		 */
		ServiceItemFilter m_presidentFilter = new PresidentFilter();

		/**
		 * Extracts the election time from the RedundantServiceEntry of a ServiceItem.
		 * @param serviceItem the item to extract the election time from
		 * @return the election time, or 0 if the item has no RedundantServiceEntry. 
		 */
		private long getElectionTime( ServiceItem serviceItem )
		{
			Entry[] entry = serviceItem.attributeSets;
			// Stays 0 when there is no RedundantServiceEntry. Such a service loses to any item
			// with a positive election time. Only the first entry found counts.
			long electionTime = 0;

			for ( int i = 0; i < entry.length; i++ )
			{
				if ( entry[i] instanceof RedundantServiceEntry )
				{
					RedundantServiceEntry pep = (RedundantServiceEntry)entry[i];
					electionTime = pep.getElectionTime();
					break;
				}
			}

			return electionTime;
		}

		/**
		 * Get the actual primary ISystemConfigurationService interface.  This is the service which is the primary 
		 * and whose election time is the latest election.
		 * 
		 * @return The primary system configuration service.
		 * @throws NoSuchObjectException if no primary service can be found.
		 */
		ISystemConfigurationService getAvidSystemConfigurationServiceInstance()
		throws NoSuchObjectException
		{
			// Up to MAX_MATCHES items may come back if several services claim primary at once. The
			// loop below picks the one with the latest election time.
			ServiceItem serviceItems[] = m_cacheOfConfigurationServices.lookup( m_presidentFilter, MAX_MATCHES );

			if (0 == serviceItems.length)
			{
				// Sometimes services are available and the service definitely
				// is running but the LookupCache is not up-to-date.
				// A more expensive way to access a service may help.
				
				s_logger.fine("NO AvidSystemConfigurationService found in the Lookup cache which is Primary.  Waiting " + RETRY_DELAY + " milliseconds for cache to possibly catch up.");
				
				try
				{
					s_logger.fine("Attempting to query the Lookup Services directly (up to 5 seconds)...");
					// Blocks up to RETRY_DELAY (5000 ms) waiting for at least 1 match. If the call
					// throws, serviceItems still holds the empty array from the cache, so the
					// check below throws NoSuchObjectException.
					serviceItems = 	m_myDiscMgr.lookup(
							s_searchServiceTemplate,
							1,
							MAX_MATCHES,
							m_presidentFilter,
							RETRY_DELAY );
				}
				catch ( RemoteException e )
				{
				}
				catch ( InterruptedException e )
				{
				}

				if ( 0 == serviceItems.length )
				{
					s_logger.warning("No AvidSystemConfigurationService found in the Lookup cache or services on second try.");
					throw new NoSuchObjectException("No AvidSystemConfigurationService is currently in the Lookup Cache.");
				}
			}
		
			// Only a strictly greater time replaces the current choice, so ties keep the earlier
			// item. For example, times 100, 250, 250 select the second item.
			ServiceItem currentPrimary = serviceItems[0];
			long electionTime = getElectionTime( currentPrimary );
			for ( int i = 1; i < serviceItems.length; i++ )
			{
				long thisElectionTime = getElectionTime( serviceItems[i] );
				if ( thisElectionTime > electionTime )
				{
					currentPrimary = serviceItems[i];
					electionTime = thisElectionTime;
				}
			}
			return (ISystemConfigurationService)currentPrimary.service;
		}

		/**
		 * This ServiceItemFilter is used to determine if we found the primary avidsystemconfigurationservice or not.
		 *
		 */
		private class PresidentFilter
		implements ServiceItemFilter
		{
			public boolean check( ServiceItem item )
			{
				return checkForPresident(item);
			}	
		}	

		public IConfigurationObject getSystemConfiguration(
				String configPath)
		throws RemoteException
		{
			s_logger.info("Calling getSystemConfiguration [remote]...");
			return getAvidSystemConfigurationServiceInstance().getSystemConfiguration(configPath);
		}

		public void setSystemConfiguration(IConfigurationObject configObj)
		throws RemoteException
		{
			s_logger.info("Calling setSystemConfiguration [remote]...");
			getAvidSystemConfigurationServiceInstance().setSystemConfiguration(configObj);
		}

		public void clearSystemConfiguration(String configPath)
		throws RemoteException
		{
			s_logger.info("Calling clearSystemConfiguration [remote]...");
			getAvidSystemConfigurationServiceInstance().clearSystemConfiguration( configPath);
		}
	}


	
	///////////////////////////////////////////////////////////////////////////////
	// Jini lookup/discovery
	private ServiceDiscoveryManager m_myDiscMgr = null;
	private LookupCache m_cacheOfConfigurationServices = null;
	private LookupCacheListener m_lookupCacheListener;
	private static ServiceTemplate s_searchServiceTemplate;
	
	/**
	 * Null sentinel. Callers must compare the result against it, since a failure never yields an
	 * empty enumeration.
	 */
	public static final Enumeration INVALID_REQUIRED_MACHINE_LIST = null;
	/**
	 * Returns the list of required machines for the workgroup.  
	 * @return Enumeration, or INVALID_REQUIRED_MACHINE_LIST if the list could not be retrieved.
	 */
	public Enumeration getRequiredMachineList()
	{
		try {
			// Get the list of required hosts from the SystemConfigService.
			IConfigurationObject configurationObject = getSystemConfiguration( "requiredmachinessettings" );
			Vector hostsList = new Vector();
			// Reads keys RequiredMachines0 to RequiredMachines(n-1), where n is
			// NumOfRequiredMachines. For n = 3 that is RequiredMachines0, 1 and 2. A zero or
			// negative count gives an empty enumeration. A missing property or unavailable service
			// ends in the catch and returns null.
			int numHosts = configurationObject.getProperty("requiredmachinessettings","NumOfRequiredMachines").intValue();
			for( int i = 0; i < numHosts; i++ )
			{
				String key = "RequiredMachines" + i;
				String host = configurationObject.getProperty("requiredmachinessettings",key).stringValue();
				hostsList.add( host );
			}

			return hostsList.elements();
		}
		catch (Exception e) {
			s_logger.severe("Could not retrieved the RequiredMachines list.  Details: " + e);
		}
		return INVALID_REQUIRED_MACHINE_LIST;
	
	}

	
	/**
	 * Listens for system configuration services being added to, removed from or changed in the
	 * LookupCache, and fires discovery events for the primary service.
	 */
	class LookupCacheListener implements ServiceDiscoveryListener
	{
		public void serviceAdded( ServiceDiscoveryEvent event)
		{
			s_logger.info("Service added to LookupCache.  " + event.getPostEventServiceItem().serviceID);

			// Only primaries are reported. A non-primary service joining the cache fires nothing.
			boolean isPrimary = checkForPresident(event.getPostEventServiceItem());
			if(isPrimary)
				fireSystemConfigServiceAdded(event.getPostEventServiceItem());

		}
		/**
		 *  Invoked when a registered system configuration service is no longer available.
		 */		
		public void serviceRemoved( ServiceDiscoveryEvent event)
		{
			s_logger.info("Service removed from LookupCache.  " + event.getPreEventServiceItem().serviceID);

			boolean wasPrimary = checkForPresident(event.getPreEventServiceItem());
			if(wasPrimary)
				fireSystemConfigServiceRemoved(event.getPreEventServiceItem());
		}
		
		/**
		 *  Invoked when a registered system configuration service changes.  In the world of JINI, that means usually
		 *  a change in the attributes associated with the service instance.
		 */
		public void serviceChanged( ServiceDiscoveryEvent event )
		{
			s_logger.info("Service changed in LookupCache.  " + event.getPostEventServiceItem().serviceID);

			// A change from primary to non-primary fires a removal. Any post-change primary fires
			// an added event, including one that stays primary, which also resets m_primary. A
			// service that is non-primary both before and after fires nothing.
			boolean wasPrimary = checkForPresident(event.getPreEventServiceItem());
			boolean isPrimary = checkForPresident(event.getPostEventServiceItem());

			if(wasPrimary && false == isPrimary )
			{
				fireSystemConfigServiceRemoved(event.getPreEventServiceItem());
			}
			else if(isPrimary)
			{
				fireSystemConfigServiceAdded(event.getPostEventServiceItem());
			}
		}
	};

	
	/**
	 * Gets the authentication method.
	 * 
	 * @return the authentication method
	 */
	public AuthenticationMethodEnum getAuthenticationMethod()
	{
		try
		{
			s_logger.info( "Attempting to check Authentication Method");
			// Values match case-insensitively. A missing property, an unrecognized value or any
			// failure falls back to INTERNAL.
			IConfigurationObject configurationObject = getSystemConfiguration("administratorsettings");
			IConfigurationProperty prop =  configurationObject.getProperty("administratorsettings","AuthenticationMethod");
			if(prop != null)
			{
				String authenticationMethod = prop.stringValue();
				
				if(authenticationMethod.equalsIgnoreCase("internal") )
				{
					s_logger.info("Using Internal authentication.");
					return AuthenticationMethodEnum.INTERNAL;
				}
				else if(authenticationMethod.equalsIgnoreCase("interplayengine"))
				{
					s_logger.info("Using Interplay Engine authentication.");
					return AuthenticationMethodEnum.INTERPLAYENGINE;
				}
			}
		}
		catch(Exception e)
		{
			s_logger.severe( "Could not retrieve the Authentication Method setting from the System Configuration Service.  Using default of Internal.  Details: " + e);
		}
		finally
		{
			s_logger.info( "Finished checking Authentication Method");
		}
		
		s_logger.info("Using Internal authentication.");
		return AuthenticationMethodEnum.INTERNAL;		
	}

	/**
	 * Checks the supplied string against the password currently set in the AvidSystemConfigurationService.
	 * @param password the password the user supplied.
	 * @return true if the password is ok, false if the password is not valid.
	 */
	public boolean checkAdministratorPassword( String password)
	{
		try	{
			s_logger.info( "Attempting to check Administrator password");
			IConfigurationObject configurationObject = getSystemConfiguration("administratorsettings");
			// The supplied password is encrypted and compared with the stored digest. A missing
			// digest, no reachable service or any other failure returns false.
			String passwordDigest = configurationObject.getProperty("administratorsettings","AdministratorPasswordDigest").stringValue();
	
			String enryptedPassword = PasswordEncryption.encrypt( password );
			
			return (true == passwordDigest.equals( enryptedPassword ));
		}
		catch (NoSuchObjectException nsoe) {
			s_logger.severe("Could not check Administrator password.  No System Configuration Service is accessible.  Details: " + nsoe);
		}
		catch(Exception e) {
			s_logger.severe("Could not retrieve the Administrator password.  Details: " + e);
		}
		finally	{
			s_logger.info( "Finished checking Administrator password");
		}


		return false;
	}
	
	
	/**
	 * Checks the whether or not this instance of SysConfigSvc is considered to be the primary.  If this method 
	 * returns true, then it must be assumed that it is ok to use the service.
	 * 
	 * @param svcItem
	 * @return true if this is the primary ISystemConfigSvc, false if it is a slave copy. 
	 */
	private static boolean checkForPresident(ServiceItem svcItem)
	{
		// Only the first RedundantServiceEntry decides. A service without one counts as primary.
		// The warnings below are then logged on every call, including each cache event and filter
		// check.
		for (int loop = 0; loop < svcItem.attributeSets.length; loop++)
		{
			if( svcItem.attributeSets[loop] instanceof RedundantServiceEntry )
			{
				RedundantServiceEntry entry = (RedundantServiceEntry)svcItem.attributeSets[loop];
				return entry.isPrimary();
			}
		}

		s_logger.warning("Could not find a Primary SysConfigSvc.  The Service was found, but it did not have a RedundantServiceEntry." );
		
		Entry attrSets[] = svcItem.attributeSets;
		s_logger.warning("Attributes currently attached to SysConfigSvc [" + svcItem.serviceID + "]" );
		for(int loop = 0; loop < attrSets.length; ++loop)
		{
			s_logger.warning("  " + attrSets[loop]);
		}
		s_logger.warning("Since the SysConfigSvc is not marked as Redundant, we'll use it even though there may be another redundant version somewhere else");
		
		return true; // no redundancy, so this must be the primary!
		
	}

	///////////////////////////////////////////////////////////////////////////////
	// Notifications.
	
	// The listeners registered with this consumer for configuration updates.
	private final Vector m_updatedConfigListeners = new Vector();
	
	/**
	 * Adds the system configuration updated listener.
	 * 
	 * @param listener the listener
	 */
	public void addSystemConfigurationUpdatedListener( ISystemConfigurationUpdatedListener listener)
	{
		synchronized( m_updatedConfigListeners )
		{
			// Removing before adding keeps each listener at most once. Re-adding an existing
			// listener moves it to the end of the call order.
			removeSystemConfigurationUpdatedListener(listener);
			m_updatedConfigListeners.add(listener);
		}
	}
	
	/**
	 * Removes the system configuration updated listener.
	 * 
	 * @param listener the listener
	 */
	public void removeSystemConfigurationUpdatedListener( ISystemConfigurationUpdatedListener listener)
	{
		synchronized( m_updatedConfigListeners )
		{
			m_updatedConfigListeners.remove(listener);
		}
	}

	
	/**
	 * Notifies all ISystemConfigurationUpdatedListener listeners of a change that has been made.
	 * 
	 * @param config the updated configuration
	 */
	private void notifySystemConfigurationUpdatedListeners( IConfigurationObject config)
	{
		synchronized( m_updatedConfigListeners )
		{
			// Callbacks run in registration order while holding the list lock. Other threads
			// adding or removing listeners wait until all callbacks return.
			for( Enumeration en = m_updatedConfigListeners.elements(); en.hasMoreElements(); )
			{
				ISystemConfigurationUpdatedListener listener = (ISystemConfigurationUpdatedListener)en.nextElement();
				listener.systemConfigurationUpdated(config);
			}
		}
	}


	/**
	 * Indicates whether the required configuration service is available. It may be useful to 
	 * determine if a method call to the configuration service will work, based on whether the 
	 * requested service is available.
	 * 
	 * @return true if the service is available and false if not. 
	 */
	public boolean isSystemConfigurationServiceAvailable()
	{
		try 
		{
			// Performs a full primary lookup. This may block up to RETRY_DELAY when the cache
			// holds no primary.
			return null != getInterfaceImpl().getAvidSystemConfigurationServiceInstance();
		} 
		catch (NoSuchObjectException e) 
		{
			return false;
		}
	}

	public void triggered(Subscription subscription,
			AbstractNotification abstractNotification) 
	{
		// Other notification types are ignored. register() subscribes only for
		// SystemConfigurationUpdatedNotification.
		if(abstractNotification instanceof SystemConfigurationUpdatedNotification)
		{
			SystemConfigurationUpdatedNotification notification = (SystemConfigurationUpdatedNotification)abstractNotification;
			notifySystemConfigurationUpdatedListeners( notification.getNotificationPayload().getUpdatedConfigurationPayload() );
		}
	} 
}
