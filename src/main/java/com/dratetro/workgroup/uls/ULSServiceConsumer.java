package com.dratetro.workgroup.uls;

import com.dratetro.workgroup.redundancy.election.RedundantServiceEntry;
import com.dratetro.workgroup.remoting.DiscoveryConfiguration;

import java.io.IOException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.logging.Logger;

import javax.security.auth.Subject;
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

public class ULSServiceConsumer {
	private static final Logger s_logger = Logger.getLogger(ULSServiceConsumer.class.getPackage().getName());
	private LookupCacheListener m_lookupCacheListener;
	private ServiceDiscoveryManager m_myDiscMgr = null;
	private static ServiceTemplate s_ulsSearchServiceTemplate;
	private LookupCache m_cacheOfULSServices = null;	
	
	public ULSServiceConsumer() {
		
	}
	
	public void register() throws ConfigurationException, IOException {
		s_logger.fine("Creating DiscoveryManager and LookupCache");
		DiscoveryManagement discMgmt = DiscoveryConfiguration.getDiscoveryManager();
		m_myDiscMgr = new ServiceDiscoveryManager(discMgmt, null);
		// The template is static and replaced on every register(), so all instances share the one
		// from the latest call.
		s_ulsSearchServiceTemplate = new ServiceTemplate(null, new Class[] { IULSService.class }, null);
		m_lookupCacheListener = new LookupCacheListener();
		// The listener is attached at cache creation, so added, removed and changed events start
		// flowing from this point.
		m_cacheOfULSServices = m_myDiscMgr.createLookupCache(s_ulsSearchServiceTemplate, null, m_lookupCacheListener);
		
		s_logger.info("ULSService consumer has registered with the workgroup.");
	}
				
	public void unregister() {
		s_logger.info("Unregistering from the workgroup...");

		// Calling unregister() before register() fails, since the cache and manager are still
		// null.
		m_cacheOfULSServices.terminate();
		m_myDiscMgr.terminate();

		s_logger.info("ULSService consumer has unregistered from the workgroup.");
	}	
	
	//start service discovery stuff
	
	//Our Listener Lists
	private EventListenerList ulsServiceListeners = new EventListenerList();

	public void addDiscoveryListener(IULSServiceDiscoveryListener listener) {
		ulsServiceListeners.add(IULSServiceDiscoveryListener.class, listener);
	}

	public void removeDiscoveryListener(IULSServiceDiscoveryListener listener) {
		ulsServiceListeners.remove(IULSServiceDiscoveryListener.class, listener);
	}		
	
	//The ID Lock:
	private Object m_idLock = new Object();
	private ServiceID m_primary = null;
	private static final int RETRY_DELAY = 5000;
	private static final int MAX_MATCHES = 5;
	
	/**
	 * Private method that fires off an event that tells all listeners that a ULSService was
	 * added (done from an internal Lookup Cache change notification).
	 * 
	 * @param serviceItem 	The ServiceItem that was added.
	 */
	private void fireULSServiceAdded(ServiceItem serviceItem) {
		
		//Make sure this is a ULSService.
		if (!(serviceItem.service instanceof IULSService)) {
			return;
		}
		
		// The latest added or promoted primary becomes the one whose removal is reported; earlier
		// IDs are forgotten.
		synchronized (m_idLock) {
			m_primary = serviceItem.serviceID;			
		}					

		IULSService svc = (IULSService) serviceItem.service;

		Object[] listeners = ulsServiceListeners.getListenerList();
		// EventListenerList stores (class, listener) pairs, so listeners sit at odd indices;
		// walking backwards notifies the most recently added first.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			((IULSServiceDiscoveryListener) listeners[i+1]).ulsServiceDiscovered(svc, serviceItem.serviceID);
		}		
	}

	/**
	 * Private method that fires off an event that tells all listeners that a ULSService was
	 * removed (done from an internal Lookup Cache change notification).
	 * 
	 * @param serviceItem 	The ServiceItem that was removed.
	 */	
	private void fireULSServiceRemoved(ServiceItem serviceItem) {
		//Make sure this is a ULSService.
		if (!(serviceItem.service instanceof IULSService)) {
			return;
		}

		//If this was not the "Primary" Service, we don't tell anyone.
		synchronized (m_idLock) {
			// Removal of a service that is not the last recorded primary is not reported to
			// listeners.
			if (serviceItem.serviceID.equals(m_primary) == false) {
				return;
			}
		}

		IULSService svc = (IULSService) serviceItem.service;

		Object[] listeners = ulsServiceListeners.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			((IULSServiceDiscoveryListener) listeners[i+1]).ulsServiceRemoved(svc, serviceItem.serviceID);
		}		
	}
	
	/**
	 * Checks if there are any available ULS services.
	 * @return boolean 
	 */
	public boolean isULSServiceAvailable() {
		try {
			return getULSServiceInstance() != null;
		}
		catch (NoSuchObjectException e) {
			return false;
		}
	}
		
	/**
	 * Only services whose RedundantServiceEntry marks them primary, or that carry no such entry,
	 * pass this filter.
	 */
	ServiceItemFilter m_presidentFilter = new PresidentFilter();
	
	private long getElectionTime(ServiceItem serviceItem) {
		Entry[] entry = serviceItem.attributeSets;
		
		// A missing RedundantServiceEntry gives 0, so such a service wins only if no other
		// candidate has a positive election time.
		long electionTime = 0L;
		
		for (int i=0; i < entry.length; i++ ) {
			if (entry[i] instanceof RedundantServiceEntry) {
				RedundantServiceEntry pep = (RedundantServiceEntry) entry[i];
				electionTime = pep.getElectionTime();
				break;
			}
		}
		
		//If we did not find an election time, the electionTime will be 0 and won't be newer than the first instance
		//scanned.
		return electionTime;		
	}
	
	/**
	 * Get the current instance of ULSService.
	 * @return IULSService 	The ULSService. 
	 * @throws NoSuchObjectException if no services appear to be available.
	 */	
	IULSService getULSServiceInstance() throws NoSuchObjectException {
		// At most MAX_MATCHES primaries are taken from the local cache, which may briefly disagree
		// with the lookup services.
		ServiceItem[] serviceItems = m_cacheOfULSServices.lookup(m_presidentFilter, MAX_MATCHES);

		//If we didn't find one in the cache, lets try 1 more time, and using the DiscoveryManager (which will go to the LUS directly)
		if (serviceItems.length == 0) {
			s_logger.fine("NO ULSService found in the Lookup cache which is Primary.  Waiting " + RETRY_DELAY + " milliseconds for cache to possibly catch up.");

			try {
				s_logger.fine("Attempting to query the Lookup Services directly (up to 5 seconds)...");
				// Blocks up to RETRY_DELAY ms waiting for between 1 and 5 matching services from
				// the lookup services.
				serviceItems = m_myDiscMgr.lookup(s_ulsSearchServiceTemplate, 1, MAX_MATCHES, m_presidentFilter, RETRY_DELAY);
			}
			catch (RemoteException e) {
			} catch (InterruptedException e) {
			}

			if (serviceItems.length == 0) {
				s_logger.warning("No ULSService found in the Lookup cache or services on second try.");
				throw new NoSuchObjectException("No ULSService is currently in the Lookup Cache.");
			}
		}
		
		//The service with the latest election time is used.
		ServiceItem currentPrimary = serviceItems[0];
		long electionTime = getElectionTime(currentPrimary);

		for (int i=1; i < serviceItems.length; i++ ) {
			long thisElectionTime = getElectionTime(serviceItems[i]);

			if (thisElectionTime > electionTime) {
				currentPrimary = serviceItems[i];
				electionTime = thisElectionTime;
			}
		}

		return (IULSService) currentPrimary.service;		
	}	

	private class PresidentFilter implements ServiceItemFilter {
		public boolean check(ServiceItem item) {
			return ULSServiceConsumer.checkForPresident(item);			
		}
	}	
	
	/**
	 * Checks to see if the ULS Service is currently Redundant or not.  In the case
	 * that there are no redundant services out there, it will return true.
	 * 
	 * @param svcItem	The service item to check.
	 * 
	 * @return true 	If the service is Primary.
	 */
	private static boolean checkForPresident(ServiceItem svcItem) {
		
		//Check for LUS PService Election Property: isPresident
		for (int loop=0; loop < svcItem.attributeSets.length; loop++) {
			// Only the first RedundantServiceEntry found decides; later ones are ignored.
			if (svcItem.attributeSets[loop] instanceof RedundantServiceEntry){
				RedundantServiceEntry entry = (RedundantServiceEntry) svcItem.attributeSets[loop];
				return entry.isPrimary();
			}
		}
		
		//If we got here, there was no "RedundantServiceEntry" in the attributeSets.  According to the
		//LUS PService, this is legal for a "non-redundant" service.  If this is supposed to be a
		//"redundant service", then there is a configuration error or a bug.
		
		s_logger.warning("Could not find a Primary SysConfigSvc.  The Service was found, but it did not have a RedundantServiceEntry.");
		
		Entry[] attrSets = svcItem.attributeSets; 
		s_logger.warning("Attributes currently attached to ULSService ["+ svcItem.serviceID +"]");
		for (int loop=0; loop < attrSets.length; loop++) {
			s_logger.warning("  " + attrSets[loop]);
		}
		
		s_logger.warning("Since the ULS Service is not marked as Redundant, we'll use it even though there may be another redundant version somewhere else");
		// Services without a RedundantServiceEntry are treated as primary, so non-redundant
		// deployments still work.
		return true;
	}
	
	class LookupCacheListener implements ServiceDiscoveryListener {
		public void serviceAdded(ServiceDiscoveryEvent event) {
			s_logger.info("Service added to LookupCache.  " + event.getPostEventServiceItem().serviceID);

			//If this is the Primary Presidential Service, fire an event to the registered consumers.
			boolean isPrimary = ULSServiceConsumer.checkForPresident(event.getPostEventServiceItem());
			if (isPrimary) {
				fireULSServiceAdded(event.getPostEventServiceItem());
			}
		}

		public void serviceRemoved(ServiceDiscoveryEvent event) {
			s_logger.info(
			    "Service removed from LookupCache.  " +
			    event.getPreEventServiceItem().serviceID);
			
			//If the primary was removed, then we need to tell the consumer that we'll be getting a new one, otherwise, don't care.
			boolean wasPrimary = ULSServiceConsumer.checkForPresident(event.getPreEventServiceItem());
			if (wasPrimary) {
				fireULSServiceRemoved(event.getPreEventServiceItem());
			}
		}

		public void serviceChanged(ServiceDiscoveryEvent event) {
			s_logger.info("Service changed in LookupCache.  " + event.getPostEventServiceItem().serviceID);

			//Check, was this previously Primary, and now something else, just inform that it was removed.
			boolean wasPrimary = ULSServiceConsumer.checkForPresident(event.getPreEventServiceItem());
			boolean isPrimary = ULSServiceConsumer.checkForPresident(event.getPostEventServiceItem());

			// A primary that lost its status is reported as removed; a service that is still
			// primary, or newly became one, is reported as added again.
			if (wasPrimary && !isPrimary) {
				fireULSServiceRemoved(event.getPreEventServiceItem());
			}
			else if (isPrimary) { //Either it was not Primary, or was changed to primary, tell consumer that we have a new primary.
				fireULSServiceAdded(event.getPostEventServiceItem());
			}			
		}
	}
	
	//ULSService Specific APIs
	
	/**
	 * Sends the credentials to the ULS Service Provider to be authenticated.
	 * @param username The user name to authenticate.
	 * @param password The password for that user.
	 * @return true If the authentication was successful, otherwise false.
	 */
	public boolean authenticateAdministrator(String username, String password) {
		try {
			IULSService uls = getULSServiceInstance();
			
			// getULSServiceInstance throws rather than returning null when nothing is found, so
			// that case lands in the catch below.
			if (uls == null) {
				s_logger.warning("No ULS Service available to authenticate user.");
				return false;
			}
			
			Subject logonSubject = uls.logonUser(username, password);
			
			if (logonSubject == null)
				return false;
			
			return true;
		} catch (Exception e) {
			s_logger.severe("Could not authenticate User.  Details: " + e);
			return false;
		} finally {
			s_logger.info("Finished checking user authentication");
		}
	}
}
