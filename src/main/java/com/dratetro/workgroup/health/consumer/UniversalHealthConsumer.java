/*
 * Tracks every health producer service found through Jini lookup in the given groups, and keeps
 * one HealthInformation for each producer, keyed by its service ID string. The lookup cache calls
 * serviceAdded and serviceRemoved to keep the two maps in step, and each new producer is asked at
 * once for its complete set. After register subscribes to HeartBeat notifications, triggered
 * passes each payload to the matching HealthInformation. If that update fails, triggered asks the
 * producer for a complete set again. Both maps are guarded by m_synch; callers share one instance
 * from getInstance and end it with terminate.
 */
package com.dratetro.workgroup.health.consumer;

import com.dratetro.workgroup.health.common.CloneableItem;
import com.dratetro.workgroup.health.common.HealthException;
import com.dratetro.workgroup.health.common.HeartBeat;
import com.dratetro.workgroup.health.common.ServiceIDItem;
import com.dratetro.workgroup.health.producer.IHealthProducer;
import com.dratetro.workgroup.notification.AbstractNotification;
import com.dratetro.workgroup.notification.INotificationConsumer;
import com.dratetro.workgroup.notification.INotificationListener;
import com.dratetro.workgroup.notification.ISubscriptionUpdateListener;
import com.dratetro.workgroup.notification.NotificationConsumerFactory;
import com.dratetro.workgroup.notification.NotificationException;
import com.dratetro.workgroup.notification.Subscription;
import com.dratetro.workgroup.notification.SubscriptionUpdateType;

import java.io.IOException;
import java.rmi.RMISecurityManager;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jini.core.entry.Entry;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceTemplate;
import net.jini.discovery.LookupDiscoveryManager;
import net.jini.lookup.ServiceDiscoveryEvent;
import net.jini.lookup.ServiceDiscoveryListener;
import net.jini.lookup.ServiceDiscoveryManager;
import net.jini.lookup.entry.Location;

final class UniversalHealthConsumer
implements ServiceDiscoveryListener, INotificationListener,
			ISubscriptionUpdateListener {
	/**
	 * Service ID string to the producer's ServiceItem; it has the same keys as
	 * m_healthInformationMap, and both are changed together under m_synch.
	 */
	private HashMap m_healthProducerSvcItems;
	private HashMap m_healthInformationMap;
	/**
	 * The single shared instance; getInstance sets it and terminate clears it, after which
	 * getInstance builds a new one.
	 */
	private static UniversalHealthConsumer s_consumerInstance;
	/**
	 * True between register and unregister; it keeps register from subscribing twice and
	 * unregister from disposing a consumer that was never created.
	 */
	private boolean m_bRegistered;
	private INotificationConsumer m_notificationConsumer;
	private Subscription m_notificationSubscription;
	
	//Logger objects
	private static Logger s_logger = Logger.getLogger(UniversalHealthConsumer.class.getPackage().getName());
	
	private final Object m_synch;
	private ServiceDiscoveryManager m_discoveryManager;

   /**
    * Only the first call, or the first after terminate, uses workgroups; later calls return the
    * existing instance and ignore the argument. Locking the class keeps two threads from building
    * two instances.
    */
   public static synchronized UniversalHealthConsumer getInstance(String[] workgroups)
   		throws HealthException
   {		if (s_consumerInstance == null)
   		{	s_consumerInstance = new UniversalHealthConsumer(workgroups);
   		}
   		return s_consumerInstance;
   }
   
   private UniversalHealthConsumer(String[] workgroups) throws HealthException
   {	System.setSecurityManager(new RMISecurityManager());

	// m_synch must exist before any locked access; serviceAdded from the lookup cache depends on
	// it, so it and the maps are assigned before the cache is created.
	m_synch = new Object();
	synchronized (m_synch)
	{	m_healthProducerSvcItems = new HashMap();
		m_healthInformationMap = new HashMap();
	}

	// Matches any service that implements IHealthProducer, whatever its service ID or attributes.
	ServiceTemplate serviceTemplate = new ServiceTemplate(null, 
			new Class[] { IHealthProducer.class }, null);
	try
	{	m_discoveryManager = new ServiceDiscoveryManager(
				new LookupDiscoveryManager(workgroups, null, null),
				null
				);
		// Discovery callbacks can start arriving on this instance as soon as the cache exists.
		m_discoveryManager.createLookupCache(serviceTemplate, null, this);
	}
	catch (IOException e)
	{	logMsg(Level.SEVERE,
				"IOException while creating LookUpCache! Details : " +
	   							e.toString());		 
		// The constructor throws before getInstance assigns s_consumerInstance, so the field stays
		// null and a later getInstance can try again.
		throw new HealthException("DiscoveryManager could not create " +
				"LookUpCache!", e);
	}

	m_bRegistered = false;
   }
   
   private static void logMsg(Level level, String msg)
   {	if (level.equals(Level.SEVERE)) s_logger.severe(msg);
   	else if (level.equals(Level.WARNING)) s_logger.warning(msg);
   	else if (level.equals(Level.INFO)) s_logger.info(msg);
   	else if (level.equals(Level.FINE)) s_logger.fine(msg);
  	else if (level.equals(Level.FINER)) s_logger.finer(msg);
  	else if (level.equals(Level.FINEST)) s_logger.finest(msg);
   }
   
   /**
    * After this, HeartBeat notifications arrive at triggered; a second call while registered does
    * nothing. If creating the consumer fails, the flag stays false, so register can be called
    * again.
    */
   public void register() throws HealthException
   {	if (!m_bRegistered)
   	{	System.setSecurityManager(new RMISecurityManager());
   		try
   		{	m_notificationConsumer = NotificationConsumerFactory.createConsumer();
   		}
   		catch (NotificationException e)
   		{	throw new HealthException("Error initializing notification " +
   					"consumer! Details: " + e.toString(), e);
   		}
   		m_notificationSubscription = 
   			m_notificationConsumer.subscribe(HeartBeat.class, this, null);
   		m_bRegistered = true;
   		s_logger.info("Universal Health Consumer set up to subscribe to " +
   				"notifications from health sources");
   	}
   }
   
   /**
    * Undoes register by unsubscribing and then disposing the consumer; if dispose throws, the
    * exception is wrapped in HealthException and m_bRegistered stays true.
    */
   public void unregister() throws HealthException
   {	if (m_bRegistered)
   	{	m_notificationSubscription.unsubscribe();
   		try
   		{	m_notificationConsumer.dispose();
   		}
   		catch (NotificationException e)
   		{	throw new HealthException("Error uninitializing notification " +
   					"consumer! Details : " + e.toString(), e);
   		}
   		catch (RemoteException e)
   		{	throw new HealthException("Remote Exception while " +
   				"uninitializing notification consumer! Details : " 
   				+ e.toString(), e);
   		}
   		m_bRegistered = false;
   		s_logger.info("Universal Health Consumer unsubscribed from " +
   				"notifications from health services");
   	}
   }
   
   /**
    * stop shuts down notification and discovery before clearReferences drops the maps. This method
    * dereferences s_consumerInstance, so it needs an earlier getInstance.
    */
   public static synchronized void terminate()
   									throws HealthException
   {	s_consumerInstance.stop();
   	s_consumerInstance.clearReferences();
   	s_consumerInstance = null;
   	logMsg(Level.INFO, "Universal Health Consumer Terminated.");
   }
   
   /**
    * The Vector is a snapshot that later discovery events do not change, but the ServiceItem
    * objects inside it are the stored ones.
    */
   public Vector getHealthProducers()
   {	Vector healthProducers;
   	synchronized (m_synch)
   	{	healthProducers = new Vector(m_healthProducerSvcItems.values());
   	}
   	return healthProducers;
   }
   
   private void stop() throws HealthException
   {	if (m_bRegistered) unregister();
   	if (m_discoveryManager != null) m_discoveryManager.terminate();
   }
   
   private void clearReferences()
   {     synchronized (m_synch)
  		{     m_healthInformationMap.clear();
  			m_healthInformationMap = null;
   			m_healthProducerSvcItems.clear();
   			m_healthProducerSvcItems = null;
  		}   	
  		m_notificationConsumer = null;
  		m_notificationSubscription = null;
   	m_discoveryManager = null;          
  		s_logger.info("All references cleared from Health Consumer");
   }
   
   public void serviceAdded(ServiceDiscoveryEvent e)
   {
	   // The post-event item holds the newly found service and its attributes.
	   ServiceItem svcItem = e.getPostEventServiceItem();
	   String svcID = svcItem.serviceID.toString();
	   s_logger.info("Service Added: svc ID : " + svcID);
	   synchronized (m_synch)
	   {     m_healthProducerSvcItems.put(svcID,svcItem);
		 HealthInformation hInfo = new HealthInformation();
		 m_healthInformationMap.put(svcID, hInfo);
		 // The remote complete-set request runs while m_synch is held, so other locked calls wait
		 // for it.
		 requestCompleteSet(svcItem);
	   }
   }
   
   public void serviceChanged(ServiceDiscoveryEvent e)
   {   
   }
   
   public void serviceRemoved(ServiceDiscoveryEvent e)
   {
	   // For a removal the post-event item is null, so the service ID comes from the pre-event
	   // item.
	   ServiceItem svcItem = e.getPreEventServiceItem();
	   String svcID = svcItem.serviceID.toString();
	   s_logger.info("Service Removed: svc ID : " + svcID);
	   // After this, heartbeats from this ID take the early return in triggered, and getItem
	   // returns null.
	   synchronized (m_synch)
	   {	m_healthProducerSvcItems.remove(svcID);
		m_healthInformationMap.remove(svcID);
	   }
   }
   
   /**
    * Returns null when the service ID is unknown or its HealthInformation holds nothing for key.
    */
   public Object getItem(String svcID, String key)
   {    synchronized (m_synch)
	{    Object o = null;
	     HealthInformation hInfo = (HealthInformation) 
			m_healthInformationMap.get(svcID);
	     if (hInfo != null) o = hInfo.getItem(key);
	     return o;
	}
   }
   
   /**
    * The payload must be a Vector whose element 0 is a ServiceIDItem naming the producer; the
    * whole Vector is then passed to HealthInformation.update.
    */
   public void triggered(Subscription subscription,
		AbstractNotification notification)
   {	synchronized (m_synch)
   	{	if (subscription.getTopic() == HeartBeat.class)
   		{	Vector items = (Vector) notification.getPayload();
   			ServiceIDItem serviceIDItem = (ServiceIDItem) items.get(0);
   			String svcID = serviceIDItem.getServiceID();
   			ServiceItem svcItem = (ServiceItem)m_healthProducerSvcItems.get(svcID);
  			// Heartbeats for IDs that are not in the producer map are logged and dropped.
  			if (svcItem == null) 
  			{	logMsg(Level.INFO, "The healthproducer " + svcID + " has been removed!");
  				return;
  			}
  			HealthInformation hInfo = (HealthInformation) m_healthInformationMap.get(svcID);
  	   		// If update rejects the items with a HealthException, the producer is asked for its
  	   		// complete set instead.
  	   		if (hInfo != null)
   			{     try
   				{   hInfo.update(items);
   				}
   				catch (HealthException e)
   				{     requestCompleteSet(svcItem);
   				}
   			}
   		}
   	}
   }
   
   /**
    * A RemoteException is only logged, so serviceAdded and triggered carry on; nothing is read
    * back from the call.
    */
   private void requestCompleteSet(ServiceItem svcItem)
   {     IHealthProducer producer = (IHealthProducer) svcItem.service;
   	try
   	{     producer.getCompleteSet();
   	}
   	catch (RemoteException re)
   	{     s_logger.severe("Remote Exception while requesting the "  +
		"complete set from health producer! " + svcItem.serviceID +
		" Details : " + re.toString());
   	}
   }
   
   public void subscriptionEventOccurred(
		SubscriptionUpdateType updateType,
		Subscription subscription,
		Object information)
   {
   }
   
   /**
    * Returns clones rather than the stored items, so the caller can use them without m_synch;
    * returns null for an unknown service ID.
    */
   public Vector getStatusItems(String serviceID)
   {     s_logger.fine("Getting status items for :: " + serviceID);
   	synchronized (m_synch)
   	{ 	   HealthInformation hInfo = (HealthInformation) m_healthInformationMap.get(serviceID);
		   return hInfo != null ? deepCopy(hInfo.getStatusItems()) : null;
  	}
   }

   /**
    * Elements that are not CloneableItem, or whose clone throws, are logged and left out, so the
    * copy can be shorter than src. Java monitors are reentrant, so locking again inside
    * getStatusItems is allowed.
    */
   private Vector deepCopy(Vector src)
   {	synchronized (m_synch)
   	{	Vector v = new Vector();
		Iterator it = src.iterator();

		Object o;
		while (it.hasNext())
		{	o = it.next();
	 		try
			{   CloneableItem ci = (CloneableItem)o;
			    v.add(ci.clone());
	  		}
	  		catch (Exception e)
			{	s_logger.severe("Exception in deepCopy: " + e.toString());
			}
		}

		return v;
		
   	}
   }
   
   private ServiceItem getServiceItem(String svcID)
   {    	   synchronized (m_synch)
   	   {       return (ServiceItem) m_healthProducerSvcItems.get(svcID);
   	   }
   } 
  
   /**
    * Returns the first Location among the service's attribute entries, or null if the ID is
    * unknown or no Location entry is present.
    */
   public Location getLocation(String svcID)
   {     Location location = null;
   	ServiceItem svcItem = getServiceItem(svcID);
   	if (svcItem != null)
   	{     Entry[] entryArr = svcItem.attributeSets;
   		int max = entryArr.length;
   		for (int i = 0; i < max; i++)
   		{	if (entryArr[i] instanceof Location)
   			{	location = (Location) entryArr[i];
   				break;
   			}
   		}
   	}
   	return location;
   }
   
}// end of UniversalHealthConsumer class
