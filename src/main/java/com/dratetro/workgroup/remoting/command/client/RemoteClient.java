package com.dratetro.workgroup.remoting.command.client;

import com.dratetro.workgroup.framework.concurrent.AsyncException;
import com.dratetro.workgroup.framework.concurrent.AsyncSerialExecutor;
import com.dratetro.workgroup.framework.concurrent.IAsyncCall;
import com.dratetro.workgroup.framework.concurrent.IAsyncExecutor;
import com.dratetro.workgroup.framework.concurrent.IAsyncListener;
import com.dratetro.workgroup.framework.concurrent.ICallable;
import com.dratetro.workgroup.framework.concurrent.ThrowingAsyncCall;
import com.dratetro.workgroup.notification.INotificationConsumer;
import com.dratetro.workgroup.notification.INotificationListener;
import com.dratetro.workgroup.notification.ISubscriptionUpdateListener;
import com.dratetro.workgroup.notification.NotificationConsumerFactory;
import com.dratetro.workgroup.notification.NotificationException;
import com.dratetro.workgroup.notification.NotificationFilter;
import com.dratetro.workgroup.notification.NotificationTransportType;
import com.dratetro.workgroup.notification.StandardNotificationConsumerParms;
import com.dratetro.workgroup.notification.Subscription;
import com.dratetro.workgroup.notification.SubscriptionUpdateType;
import com.dratetro.workgroup.redundancy.election.RedundantServiceEntry;
import com.dratetro.workgroup.remoting.DiscoveryConfiguration;
import com.dratetro.workgroup.remoting.command.CommandException;
import com.dratetro.workgroup.remoting.command.IAsyncCommandable;
import com.dratetro.workgroup.remoting.command.ICommand;
import com.dratetro.workgroup.remoting.command.lease.AbstractLeasedCommand;
import com.dratetro.workgroup.remoting.command.lease.GetLeaseCommand;
import com.dratetro.workgroup.remoting.command.lease.SimpleLease;
import com.dratetro.workgroup.remoting.command.lease.SimpleLeaseRenewalManager;
import com.dratetro.workgroup.remoting.entry.ServiceIDEntry;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.EventListenerList;

import net.jini.config.ConfigurationException;
import net.jini.core.entry.Entry;
import net.jini.core.lookup.ServiceID;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceTemplate;
import net.jini.lookup.LookupCache;
import net.jini.lookup.ServiceDiscoveryEvent;
import net.jini.lookup.ServiceDiscoveryListener;
import net.jini.lookup.ServiceDiscoveryManager;

public class RemoteClient implements IRemoteClient {
	private static final Logger s_logger = Logger.getLogger(RemoteClient.class.getName());
    
    /**
     * Staggered sleep lengths in milliseconds handed out in rotation to addSubscription callers.
     * Shared by every instance, so consecutive subscriptions across clients get different delays.
     */
    private static final long[] s_napDurationMS = new long[] { 20,
															   30,
															   50,
															   70,
															   110,
															   130,
															   170,
															   190,
															   230,
															   290 };
    /**
     * Next slot in s_napDurationMS. Always kept in 0..length-1, and only read or written while
     * holding s_napSync.
     */
    private static int s_napIndex = 0;
    private static final Object s_napSync = new Object();
	
	/**
	 * When true, addSubscription sleeps for the next rotating duration before it subscribes.
	 */
	private boolean m_isNappingDesired = false;
	/**
	 * Guards all mutable connection, lease and subscription state. The inner listener and lease
	 * receiver also lock on it, so every callback sees one consistent view.
	 */
	private Object m_lock = new Object();

	private ServiceTemplate m_lookupArgs = null;
	private final boolean m_isLeasable;

	private ServiceItem m_serviceItem = null;
	private IAsyncCommandable m_proxy = null;
	private ServiceID m_serviceID = null;
	private SimpleLease m_lease = null;
	private SimpleLeaseRenewalManager m_leaseRenewalManager = null;
	private LeaseReceiver m_leaseReceiver = null;
	/**
	 * Election time of the currently engaged redundant service. updateService uses it to ignore
	 * other redundant services with an older election.
	 */
	private long m_electionTime = 0;
	/**
	 * Serial executor, so listener notifications run off the lock and in the order they were
	 * queued.
	 */
	private IAsyncExecutor m_executor = new AsyncSerialExecutor();
	private LookupCache m_discoveryCache = null;
	private ServiceDiscoveryManager m_discoveryManager = null;
	private EventListenerList m_listenerList = new EventListenerList();
	private INotificationConsumer m_iConsumer;
	private NotificationTransportType m_notificationTransportType =
		NotificationTransportType.UNIVERSAL;
	/**
	 * Keyed by Subscription, with one ActiveNotificationProducer per subscription whose service ID
	 * tracks the engaged service.
	 */
	private Map m_subscriptionList = new HashMap();
	/**
	 * Maps an ActiveNotificationProducer (subscription plus producer service ID) to the last
	 * availability event seen for that pair.
	 */
	private Map m_activeSubscriptions = new HashMap();
	private final DiscoveryListener m_discoveryListener = new DiscoveryListener();
	
    StandardNotificationConsumerParms m_standardNotificationConsumerParms = null;
	
	/**
	 * Key for m_activeSubscriptions. Identity rests on the subscription (compared by reference)
	 * plus the service ID. The ServiceItem is carried along but takes no part in equality.
	 */
	private static class ActiveNotificationProducer {
		private ServiceID m_serviceID;
		private final Subscription m_subscription;
		private final ServiceItem m_item;
		
		public ActiveNotificationProducer(
			ServiceID serviceID,
			Subscription subscription,
			ServiceItem item
		) {
			m_serviceID = serviceID;
			m_subscription = subscription;
			m_item = item;
		}
		
		/**
		 * Changes the service ID, and with it equals and hashCode. Do not call this on an instance
		 * while it is a key in a hash map.
		 */
		void setServiceID(ServiceID serviceID) {
			m_serviceID = serviceID;
		}
		
		Subscription getSubscription() {
			return m_subscription;
		}
		
		ServiceItem getProducer() {
			return m_item;
		}
		
		/**
		 *	String representation of object.
		 *	@return String representation of object.
		 */
		public String toString() {
			StringBuffer result = new StringBuffer();

			result.append (
				"Subscription[" + m_serviceID + "]: " +
				m_subscription.getTopic()
			);

			Entry[] matchEntries = m_subscription.getMatchEntries();
			if (matchEntries != null) {
				for (int i = 0; i < matchEntries.length; i++) {
					result.append(", " + matchEntries[i]);
				}
			}

			return result.toString();
		}

		/**
		 *	Determines whether two objects are the same (optional operation). 
		 *	@param ob the reference object with which to compare.
		 *	@return true if this object is the same as the argument object.
		 *	@see Object#hashCode
		 */
		public boolean equals(Object ob) {
			if (this == ob) {
				return true;
			}

			if (ob instanceof ActiveNotificationProducer) {
				ActiveNotificationProducer that = (ActiveNotificationProducer)ob;

				// Reference comparison on purpose: two distinct Subscription objects never match,
				// even if they are equal by value.
				if (m_subscription != that.m_subscription) {
					return false;
				}

				if (m_serviceID != null) {
					return m_serviceID.equals(that.m_serviceID);
				}
				else {
					return that.m_serviceID == null;
				}
			}
			return false;
		}

		/**
		 *	Returns a hash value
		 *	@return int value for hashing.
		 *	@see #equals
		 */
		public int hashCode() {
			int hashcode = m_subscription.hashCode();
			
			if (m_serviceID != null) {
				// Mixes the service ID into the subscription hash. A null ID leaves the bare
				// subscription hash, which stays consistent with equals treating two null IDs as
				// equal.
				hashcode = (37 * hashcode) + 17 + m_serviceID.hashCode();
			}

			return hashcode;
		}
	}
	
	/**
	 * constructor - for use with leasable or non-leasable services.
	 * 
	 *	@param isLeasable indicates whether the target remote service
	 *					  is a leasable or non-leasable service.
	 */
	public RemoteClient(ServiceTemplate serviceTemplate, boolean isLeasable) {
		m_lookupArgs = serviceTemplate;
		m_isLeasable = isLeasable;
		// A leasable client owns a renewal manager for its whole life. Non-leasable clients leave
		// it null and never touch it.
		if (m_isLeasable == true) {
			//we need to renew the lease
			m_leaseRenewalManager = new SimpleLeaseRenewalManager();
		}
	}
	
	public RemoteClient(ServiceTemplate serviceTemplate) {
		this(serviceTemplate, false);
	}

	/**
	 * constructor - for use with services that do not require a lease
	 * to be obtained to issue remote calls.
	 */
	public RemoteClient(
		ServiceTemplate serviceTemplate,
		NotificationTransportType transportType 
	) {
		this(serviceTemplate);
		
		if (transportType != null) {
			m_notificationTransportType = transportType;
		}
	}

	/**
	 * this constructor creates a client to attach to a service
	 * described by the given template.
	 *
	 * @param serviceTemplate describes the service to attach to.
	 * @param useNapping if true, instructs addSubscription() to sleep
	 *        for a short, rotating period of time before subscribing.
	 *        If false, instructs addSubscription() to NOT sleep.
	 */
	public RemoteClient(
		ServiceTemplate serviceTemplate,
		NotificationTransportType transportType,
		NotificationConsumerFactory.IParms parms,
		boolean useNapping
	) {
		this(serviceTemplate, transportType);
		
		// Only the standard parameter type can be handed to the consumer factory. A null is
		// accepted and passed through as null.
		if (parms != null && !(parms instanceof StandardNotificationConsumerParms))
			throw (new IllegalArgumentException("parms must be StandardNotificationConsumerParms"));
		m_standardNotificationConsumerParms = (StandardNotificationConsumerParms)parms;
		
		m_isNappingDesired = useNapping;
	}

	/**
	 * @see com.dratetro.workgroup.remoting.command.client.IRemoteClient#connect()
	 */
	public void connect() throws ConnectionException, InitializationException {
		synchronized(m_lock)
		{
			try {
				// Every connect builds a fresh manager. Calling connect twice without disconnect
				// replaces the references to the first manager and cache without terminating them.
				m_discoveryManager = new ServiceDiscoveryManager(DiscoveryConfiguration.getDiscoveryManager(),
																 null);
			} catch (IOException e) {
				s_logger.log(Level.SEVERE, "Can't create Service Discovery Manager, Details: ", e);
				throw new InitializationException("Can't Create Service Discovery Manager", e);
			}
			catch (ConfigurationException e) {
				s_logger.log(Level.SEVERE, "Can't create Service Discovery Manager, Details: ", e);
				throw new InitializationException("Can't Create Service Discovery Manager", e);
			}

			// The service ID is dropped from the template, so any matching service can be
			// discovered. updateService then chooses which one to engage.
			ServiceTemplate searchServiceTemplate = 
				new ServiceTemplate(null, m_lookupArgs.serviceTypes, m_lookupArgs.attributeSetTemplates);
			try {
				m_discoveryCache = m_discoveryManager.createLookupCache(searchServiceTemplate,
																		null,
																		m_discoveryListener);
			} catch (RemoteException e) {
				s_logger.log(Level.SEVERE, "Failed to connect, can't create Discovery Cache.", e);
				throw new ConnectionException("Failed to connect, can't create Discovery Cache", e);
			}
		}
	}
		
	/**
	 * @see com.dratetro.workgroup.remoting.command.client.IRemoteClient#disconnect()
	 */
	public void disconnect() {
		synchronized(m_lock)
		{
			m_serviceItem = null;
			m_proxy = null;
			if (m_leaseReceiver != null) {
				m_leaseReceiver.deactivate();
				m_leaseReceiver = null;
			}
			// A lease that is still tied to an engaged service is cancelled on the server. Without
			// an engaged service it is only dropped from local renewal.
			if (m_lease != null) {
				if (m_serviceID != null) {
					m_leaseRenewalManager.cancelLease(m_lease);
				}
				else {
					m_leaseRenewalManager.removeLease(m_lease);					
				}
				m_lease = null;
			}
			m_serviceID = null;

			try {
				if(m_discoveryCache != null)
					m_discoveryCache.terminate();

				if(m_discoveryManager != null)
					m_discoveryManager.terminate();
				
				// Unsubscribes every subscription before the map is cleared, so none is left
				// attached to the consumer.
				Iterator it = m_subscriptionList.keySet().iterator();
				while(it.hasNext()) {
					Subscription subscription = (Subscription) it.next();
                    subscription.unsubscribe();
				}

				m_subscriptionList.clear();
				m_activeSubscriptions.clear();
                
                if (m_iConsumer != null)
                    m_iConsumer.dispose();
            }
			catch (RemoteException e) {
				s_logger.log(
					Level.SEVERE,
					"Failed to dispose Notification Consumer.", e
				);
			}
			catch (NotificationException e) {
				s_logger.log(
					Level.SEVERE,
					"Failed to dispose Notification Consumer.", e
				);
			}
			finally {
                // Cleared in finally, so a failed terminate or dispose still leaves the client
                // ready for a fresh connect.
                m_discoveryCache = null;
                m_discoveryManager = null;
                m_iConsumer = null;
			}
		}
	}
	
	/**
	 * Sends a command to the remote server for execution.
	 *
	 * @param command Command to be sent.
	 * @return The pending call; if no proxy (or, for leasable services,
	 *         no lease) is available, a call that throws a
	 *         CommandException.
	 */
	public IAsyncCall begin(ICommand command) {
		s_logger.fine("Send Command: " + command);
		
		synchronized(m_lock)
		{		
			// A leasable service accepts commands only once its lease has arrived. Until then the
			// caller gets a throwing call instead of a null.
			if(m_proxy != null) {
				if (m_isLeasable == false) {
						return m_proxy.begin(command);
				}
				else if (m_lease != null) {
						// Only leased command types carry the lease. Other commands go out
						// unchanged.
						if(command instanceof AbstractLeasedCommand) {
							((AbstractLeasedCommand)command).setLease(m_lease);
						}
						return m_proxy.begin(command);
				}
			}
		}
			
		s_logger.log(Level.WARNING, "Proxy or lease was not found and a command transmission was attempted.");
		return ThrowingAsyncCall.make(new CommandException("Proxy or lease was not found."));
	}
	
	/**
	 * Returns an object suitable for use as a JINI Service Proxy.
	 *
	 * @return An object suitable for use as a JINI Service Proxy.
	 */
	public Object getProxy() {
		// Read without the lock, so a caller may see a proxy that is replaced or cleared at the
		// same moment.
		return m_proxy;
	}
	
	/**
	 * Adds a listener to receive service changed events.
	 *
	 * @param listener Service Listener.
	 * @see #removeServiceListener
	 */
	public void addServiceListener(IRemoteServiceListener listener) {
		m_listenerList.add(IRemoteServiceListener.class, listener);
	}

	/**
	 * Removes a listener from receiving service changed events.
	 *
	 * @param listener Service Listener.
	 * @see #addServiceListener
	 */
	public void removeServiceListener(IRemoteServiceListener listener) {
		m_listenerList.remove(IRemoteServiceListener.class, listener);
	}

	/**
	 * Returns the availability of this service.
	 *
	 * @return True if the service is available.
	 */
	public boolean isAvailable() {
		return m_proxy != null;
	}
	
	/**
	 * Adds a subscription to the producers of interest.
	 * 
     * @param topic Class of the events to be received by this subscription.
	 * @param topicListener An object to receive notification events.
	 * @param notificationFilter Optional filter for the subscription.
	 * @throws InitializationException if the underlying
     *         {@link INotificationConsumer} cannot be created.
	 * @see #removeSubscription
	 */
	public Subscription addSubscription(
		Class topic,
		INotificationListener topicListener,
		NotificationFilter notificationFilter
	) throws InitializationException {

		// Stagger subscriptions by sleeping for a rotating duration
		// before subscribing, when napping is enabled.
    	if (m_isNappingDesired) {
            long napDuration;
            
            // Picks the delay and advances the shared index atomically. For example, the tenth
            // call gets 290 ms and the eleventh wraps back to 20 ms.
            synchronized(s_napSync)
            {
                //Get the current nap duration from the list
                napDuration = s_napDurationMS[s_napIndex];

                //Increment the list index
                s_napIndex++;

                //Reset the list index if necessary
                if (s_napIndex >= s_napDurationMS.length) {
                    s_napIndex = 0;
                }
            }

            //Nap for the specified amount of time
            try {
                // The sleep runs outside m_lock, so napping never blocks discovery callbacks. An
                // interrupt only cuts the nap short.
                Thread.sleep(napDuration);
            } catch (InterruptedException e) {
            }
        }

		Subscription subscription;
        
        synchronized(m_lock)
		{
            try {
                // The consumer is created lazily on the first subscription and reused for later
                // ones until disconnect disposes it.
                if(m_iConsumer == null) {
                    m_iConsumer =
						NotificationConsumerFactory.createConsumer(
							m_notificationTransportType,
							m_standardNotificationConsumerParms
						);
                }
            }
            catch(NotificationException e) {
                s_logger.log(
					Level.SEVERE,
					"Failed to create a NotificationConsumer. Details ", e
				);
                throw new InitializationException(
					"Failed to create a NotificationConsumer.", e
				);
            }                                     

			Subscription.Parms parms = new Subscription.Parms(
				topic,
				topicListener
			);

			// Subscriptions reuse the service template's attribute filters, so only producers that
			// match the looked-up service report to this client.
			parms.setMatchEntries(m_lookupArgs.attributeSetTemplates);
			parms.setUpdateListener(m_discoveryListener);
			if(notificationFilter != null) {
				parms.setFilter(notificationFilter);
			}

			subscription =  m_iConsumer.subscribe(parms);
				
			// Starts with no producer and no service ID. notifyProducersAvailable fills the ID in
			// once a service is engaged.
			m_subscriptionList.put(
				subscription,
				new ActiveNotificationProducer(null, subscription, null)
			);
			
			s_logger.fine(
				"Update: addSubscription: " +
				subscription.getTopic() + ", Filter: " + 
				subscription.getFilter()
			);
		}
		return subscription;
	}
	
	/**
	 * Removes a subscription from the producers of interest.
	 *
	 * @param subscription Subscription.
	 * @see #addSubscription
	 */
	public void removeSubscription(Subscription subscription) {
		synchronized(m_lock)
		{
			// If unsubscribe throws, the entry stays in the map.
			subscription.unsubscribe();
			m_subscriptionList.remove(subscription);
		}
		
			s_logger.fine(
				"Update: removeSubscription: " +
				subscription.getTopic() + ", Filter: " 
				+ subscription.getFilter()
		);
	}
	
	/**
	 * Notifies listeners of service change events. The listeners are
	 * called on the executor.
	 *
	 * @param event Service change event.
	 */
	private void notifyServiceChanged(
		final int eventType,
		final ServiceID serviceID,
		final ServiceDiscoveryEvent event
	) {
		synchronized(m_lock)
		{
			s_logger.fine(
				"Update: notifyServiceChanged[" + serviceID + "]: " + eventType
			);
			
			// Listeners run later on the serial executor, not under m_lock, so a listener may call
			// back into this client without deadlocking.
			m_executor.begin(
				new ICallable() {
					public Object call() throws Throwable {
						RemoteServiceEvent serviceEvent = null;
						Object[] listeners = m_listenerList.getListenerList();
						// EventListenerList stores class and listener pairs. Walking backwards
						// from the last pair notifies listeners in reverse order of registration.
						for (int i = (listeners.length-2); i >= 0; i-=2) {
							if (listeners[i] == IRemoteServiceListener.class) {
									
							if(serviceEvent == null) {
								serviceEvent = new RemoteServiceEvent(event, eventType);
							}
							((IRemoteServiceListener)listeners[i+1]).notify(serviceEvent);
							}
						}
						return null;
					}
				},
				null
			);
		}
	}

	/**
	 * Notifies listeners of producer change events. The listeners are
	 * called on the executor.
	 *
	 * @param event Producer change event.
	 */
	private void notifyProducerChanged(
		final int eventType,
		final ServiceID serviceID,
		final RemoteSubscriptionEvent event
	) {
		synchronized(m_lock)
		{
			s_logger.fine(
				"Update: notifyProducerChanged[" + serviceID + "]: " + eventType
			);
			
		m_executor.begin(
			new ICallable() {
				public Object call() throws Throwable {
					Object[] listeners = m_listenerList.getListenerList();
					for (int i = (listeners.length-2); i >= 0; i-=2) {
						if (listeners[i] == IRemoteServiceListener.class) {
							((IRemoteServiceListener)listeners[i+1]).notify(event);
						}
					}
					return null;
				}
			},
			null
		);
		}
	}

	/**
	 * Removes a service and queues notifications of the removal of the
	 * service and its associated producers.
	 * 
	 * @param postEventServiceItem
	 * @param event
	 */
	private void removeService(
		ServiceItem postEventServiceItem,
		ServiceDiscoveryEvent event
	) {
		final ServiceID serviceID = postEventServiceItem.serviceID;

		s_logger.fine(
			"Update removeService[" + serviceID + "]: was available: " +
			serviceID.equals(m_serviceID)
		);

			synchronized(m_lock)
			{
				// Removals of services other than the engaged one are ignored.
				if(serviceID.equals(m_serviceID)) {
					m_serviceItem = null;
					m_proxy = null;
					boolean wasLeaseReceiverActive = false;
					if (m_lease != null) {
						m_leaseRenewalManager.removeLease(m_lease);
						m_lease = null;
					}
                        if (m_leaseReceiver != null) {
                            // Checked before deactivating: an active receiver means the lease
                            // never arrived, so "available" was never announced and "unavailable"
                            // must not be sent either.
                            wasLeaseReceiverActive = m_leaseReceiver.isActive();
                            m_leaseReceiver.deactivate();
                            m_leaseReceiver = null;
                         }
					
					// If the lease receiver was still active, the service
					// was never reported as available, so nothing is sent.
					if (!wasLeaseReceiverActive) {
						// service unavailable
						notifyServiceChanged(
							RemoteServiceEvent.SERVICE_UNAVAILABLE,
							serviceID,
							event
						);
						notifyProducersUnavailable();
					}
					m_serviceID = null;
				}
			}
	}
	
	/**
	 * Updates a service and queues notifications of the update of the
	 * service and its associated producers.
	 * 
	 * @param serviceItem
	 * @param event
	 */
	private void updateService(
		final ServiceItem serviceItem,
		final ServiceDiscoveryEvent event
	) {
		final ServiceID serviceID = serviceItem.serviceID;
		
		s_logger.fine(
			"Update: updateService[" + serviceID + "]: was available: " +
			serviceID.equals(m_serviceID)
		);
		
		synchronized(m_lock)
		{
			boolean isRedundant = false;
			boolean isPrimary = false;
			long electionTime = 0;

			Entry[] entry = serviceItem.attributeSets;
			
			// Only the first RedundantServiceEntry counts. A null attributeSets array would throw
			// here.
			for(int i = 0; i < entry.length; i++) {
				if (!(entry[i] instanceof RedundantServiceEntry)) {
					continue;
				}
				RedundantServiceEntry pep = (RedundantServiceEntry)entry[i];
				isPrimary = pep.isPrimary();
				isRedundant = true;
				electionTime = pep.getElectionTime();
				break;
			}
			s_logger.finest(
				"Update: updateService[" + serviceID + "]: Redundant: " +
				isRedundant + ", Primary: " + isPrimary + ", Election Time: " +
				electionTime
			);
			
			// If this service is not redundant then such is always primary.
			if(!isRedundant) {
				isPrimary = true;
				
			// A redundant service other than the current one whose election
			// is older than the current one is not treated as primary.
			}
			else
				if(electionTime < m_electionTime && !serviceID.equals(m_serviceID))
					isPrimary = false;
			
			// Acts only on a primary candidate or on the service already engaged. Non-primary
			// strangers are ignored.
			if(isPrimary || serviceID.equals(m_serviceID))
			{
				// we might be able to release the previously engaged server now.
				if(!serviceID.equals(m_serviceID))
				{
					if (m_serviceItem != null) {
						// Switching primaries first releases the old service through the same path
						// as a discovery removal, so its listeners get the unavailable events.
						removeService(
							m_serviceItem,
							new ServiceDiscoveryEvent(
								event.getSource(),
								m_serviceItem,
								m_serviceItem
							)
						);
					}
					m_serviceID = serviceID;
					m_electionTime = electionTime;
					m_serviceItem = serviceItem;
					m_proxy = (IAsyncCommandable)serviceItem.service;
					if (m_isLeasable) {
						final GetLeaseCommand getLeaseCommand =
							new GetLeaseCommand(null);
						// For leasable services, "available" is deferred: the LeaseReceiver
						// announces it only once the lease comes back.
						IAsyncCall call = m_proxy.begin(getLeaseCommand);
						try {
							// Deactivates the receiver of a previous lease request, so a late
							// reply for an older engagement is dropped.
							if (m_leaseReceiver != null) {
								m_leaseReceiver.deactivate();
							}
							m_leaseReceiver =
								new LeaseReceiver(event);
							call.setListener(m_leaseReceiver);
						} catch (AsyncException e) {
							s_logger.log(
								Level.SEVERE,
								"failed to send GetLeaseCommand",
								e
							);
						}
						
						//this will generate notifications to subscribers when
						// the lease is obtained by the callback.
					}
					else {
						// service available
						notifyServiceChanged(
							RemoteServiceEvent.SERVICE_AVAILABLE,
							serviceID,
							event
						);
						notifyProducersAvailable();
					}
				}
				else if(!isPrimary) {
					// The engaged service has stopped being primary, so it is dropped as if it had
					// been removed.
					removeService(
						m_serviceItem,
						new ServiceDiscoveryEvent(
							event.getSource(),
							m_serviceItem,
							m_serviceItem
						)
					);
				}				
				else 
				{
					// Never moves the election time backwards for the engaged service.
					m_electionTime = Math.max(electionTime, m_electionTime);
					m_serviceItem = serviceItem;
					m_proxy = (IAsyncCommandable)serviceItem.service;
					
					// delay this notification until we get the lease back,
					// so we can guarantee that the client can use the
					// service.
					if (!m_isLeasable || m_lease != null) {
						// service changed
						notifyServiceChanged(
							RemoteServiceEvent.SERVICE_CHANGED,
							serviceID,
							event
						);
					}
					else {
						if (m_leaseReceiver == null) {
							s_logger.info("there is no leaseReceiver to handle early serviceChanged Jini event.  Event lost.");
						} else {
							// Change events that arrive before the lease are queued and replayed
							// by the receiver after "available", which keeps the order
							// available-then-changed.
							m_leaseReceiver.addServiceChangedEvent(event);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Notifies producer of availability of the service.
	 */
	private void notifyProducersAvailable() {
		synchronized(m_lock)
		{
			Iterator it = m_subscriptionList.keySet().iterator();
			while(it.hasNext()) {
				Subscription subscription = (Subscription)it.next();
				ActiveNotificationProducer entry = (ActiveNotificationProducer)m_subscriptionList.get(subscription);
				// Moves each subscription key to the new service ID, so the lookup below finds the
				// event recorded for that producer.
				entry.setServiceID(m_serviceID);
				
				RemoteSubscriptionEvent event =
					(RemoteSubscriptionEvent)m_activeSubscriptions.get(entry);
				
				if(event != null) {
					// producer available
					notifyProducerChanged(
						RemoteServiceEvent.PRODUCER_AVAILABLE,
						m_serviceID,
						event
					);
				}
			}
		}
	}
	
	/**
	 * Notifies producer of lost the service.
	 */
	private void notifyProducersUnavailable() {
		
		synchronized(m_lock)
		{
		Iterator it = m_subscriptionList.keySet().iterator();
		while(it.hasNext()) {
			Subscription subscription = (Subscription)it.next();
			ActiveNotificationProducer entry = (ActiveNotificationProducer)m_subscriptionList.get(subscription);
			// m_serviceID is still the removed service's ID here (removeService clears it after
			// this call), so the lookup finds the events recorded for its producers.
			entry.setServiceID(m_serviceID);
			
			RemoteSubscriptionEvent event =
				(RemoteSubscriptionEvent)m_activeSubscriptions.get(entry);
			
			if(event != null) {
				event = new RemoteSubscriptionEvent(
					this,
					SubscriptionUpdateType.PRODUCER_UNAVAILABLE,
					event.getSubscription(),
					event.getInformation()
				);

				// producer unavailable
				notifyProducerChanged(
					RemoteServiceEvent.PRODUCER_UNAVAILABLE,
					m_serviceID,
					event
				);
			}
		}
		}
	}

	/**
	 * Synchronizes subscriptions and queues notifications of the update
	 * of the producers associated with the service and subscription.
	 * 
	 * @param subscription Subscription that needs to be updated.
	 * @param type Type of update.
	 * @param serviceItem Producer relevant to the subscription.
	 */
	private void updateSubscription(
		final Subscription subscription,
		final SubscriptionUpdateType type,
		final ServiceItem serviceItem
	) {
		// Only ServiceIDEntry attributes carry the producer's service ID. Items without one
		// produce no event.
		Entry[] entries = serviceItem.attributeSets;

		if(entries != null)
		{
			synchronized(m_lock)
			{
				for(int i = 0; i < entries.length; i++) {
					if(entries[i] instanceof ServiceIDEntry) {
						ServiceID serviceID =
							((ServiceIDEntry)entries[i]).getServiceID();
						
						if(serviceID != null) {
							
							s_logger.fine(
								"Update: updateSubscription[" + serviceID + "]: " +
								subscription.getTopic() + ", service available: " +
								(
									serviceID != null && serviceID.equals(m_serviceID)
								)
							);

							RemoteSubscriptionEvent event =
								new RemoteSubscriptionEvent(
									this,
									type,
									subscription,
									serviceItem
								);
								
							// producer available
							int eventType = RemoteServiceEvent.PRODUCER_AVAILABLE;
							ActiveNotificationProducer producer =
								new ActiveNotificationProducer(
									serviceID,
									subscription,
									serviceItem
								);
							
							ActiveNotificationProducer oldProducer =
								findMatchingProducer(serviceID, subscription);

							if(type.equals(SubscriptionUpdateType.PRODUCER_AVAILABLE)) {
								if(oldProducer != null) {
									// The same producer service ID now shows up under a different
									// service item, so the old item is first reported unavailable.
									if(!oldProducer.getProducer().serviceID.equals(serviceItem.serviceID)) {
										updateSubscription(
											subscription,
											SubscriptionUpdateType.PRODUCER_UNAVAILABLE,
											oldProducer.getProducer()
										);
									}
								}
								m_activeSubscriptions.put(producer, event);
							}
							else if(type.equals(SubscriptionUpdateType.PRODUCER_UNAVAILABLE)) {

								// producer unavailable
								eventType = RemoteServiceEvent.PRODUCER_UNAVAILABLE;
								if(oldProducer != null) {
									// Only forget the producer if the unavailable item is the one
									// recorded. Otherwise the break skips the event, so a stale
									// removal cannot clear a newer producer.
									if(oldProducer.getProducer().serviceID.equals(serviceItem.serviceID)) {
										m_activeSubscriptions.remove(producer);
									}
									else {
										break;
									}
								}
								else {
									break;
								}
							}
							// Events go to listeners only for the engaged service, and for
							// leasable services only once the lease is held.
							if (serviceID.equals(m_serviceID)) {
								// delay this notification until we get the lease back,
								// so we can guarantee that the client can use the
								// service.
								if (!m_isLeasable || m_lease != null){
									notifyProducerChanged(
										eventType,
										serviceID,
										event
									);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Determines if a suitable producer exists.
	 *
	 * @param serviceID
	 * @param subscription
	 * @return Producer if suitable match, null otherwise.
	 */
	private ActiveNotificationProducer findMatchingProducer(
		ServiceID serviceID,
		Subscription subscription
	) {
		synchronized(m_lock)
		{
			ActiveNotificationProducer result = null;
			Iterator it = m_activeSubscriptions.keySet().iterator();
			while(it.hasNext()) {
				ActiveNotificationProducer nextProducer =
					(ActiveNotificationProducer)it.next();
				
				// Reference comparison, matching ActiveNotificationProducer.equals.
				if(nextProducer.getSubscription() == subscription) {
					Entry[] entries = nextProducer.getProducer().attributeSets;
					if(entries != null) {
						for(int i = 0; i < entries.length; i++) {
							if(entries[i] instanceof ServiceIDEntry) {
								ServiceID nextServiceID =
									((ServiceIDEntry)entries[i]).getServiceID();
								
								if(serviceID.equals(nextServiceID)) {
									result = nextProducer;
									break;
								}
							}
						}
					}
					if(result != null) {
						break;
					}
				}
			}
			
			return result;
		}
	}

	/**
	 * Handles a service added event as the discovery cache would.
	 *
	 * @param event the event.
	 */
	public void testServiceAdded(ServiceDiscoveryEvent event) {
		ServiceItem item = event.getPostEventServiceItem();
		updateService(item, event);
	}

	/**
	 * Handles a service removed event as the discovery cache would.
	 *
	 * @param event the event.
	 */
	public void testServiceRemoved(ServiceDiscoveryEvent event) {
		ServiceItem item = event.getPreEventServiceItem();
		removeService(item, event);
	}

	/**
	 * Handles a service changed event as the discovery cache would.
	 *
	 * @param event the event.
	 */
	public void testServiceChanged(ServiceDiscoveryEvent event) {
		ServiceItem item = event.getPostEventServiceItem();
		updateService(item, event);
	}
	
	/**
	 * This class handles a service discovered,
	 * a service changed event and the events in the discovery cache.
	 *
	 */
	private class DiscoveryListener implements 
		ServiceDiscoveryListener,
		ISubscriptionUpdateListener
	{
		/**
		 * Called when a service is resolved and added to this Service Cache.
		 * @param serviceDiscoveryEvent the event received.
		 */
		public void serviceAdded(ServiceDiscoveryEvent serviceDiscoveryEvent) {
			ServiceItem postEventServiceItem =
				serviceDiscoveryEvent.getPostEventServiceItem();

			s_logger.finest(
				"Update: serviceAdded[" + postEventServiceItem.serviceID + "]"
			);
			updateService(postEventServiceItem, serviceDiscoveryEvent);
		}

		/**
		 * Called when a service is removed from this Service Cache.
		 * @param serviceDiscoveryEvent the event.
		 */
		public void serviceRemoved(ServiceDiscoveryEvent serviceDiscoveryEvent) {
			ServiceItem preEventServiceItem =
				serviceDiscoveryEvent.getPreEventServiceItem();
			
			s_logger.finest(
				"Update: serviceRemoved[" + preEventServiceItem.serviceID + "]"
			);
			removeService(preEventServiceItem, serviceDiscoveryEvent);
		}

		/**
		 * Called when a service is changed in this Service Cache.
		 * @param serviceDiscoveryEvent the event.
		 */
		public void serviceChanged(ServiceDiscoveryEvent serviceDiscoveryEvent) {
			ServiceItem serviceItem =
				serviceDiscoveryEvent.getPostEventServiceItem();
			
			s_logger.finest(
				"Update: serviceChanged[" + serviceItem.serviceID + "]"
			);
			updateService(serviceItem, serviceDiscoveryEvent);
		}
		
		/**
		 * Called when a producer is updated.
		 *
		 * @param type Type of update.
		 * @param subscription Subscription the update belongs to.
		 * @param data Service item of the producer that has been updated.
		 */
		public void subscriptionEventOccurred(
			SubscriptionUpdateType type,
			Subscription subscription,
			Object data
		) {
			s_logger.finest(
				"Update: subscriptionEventOccurred: " + type
			);
			updateSubscription(subscription, type, (ServiceItem)data);
		}
	}
	
	/**
	 * Waits for the GetLeaseCommand reply for one engagement. Once deactivated, or after its first
	 * reply, it ignores every later callback.
	 */
	private class LeaseReceiver  implements IAsyncListener
	{
		private ServiceDiscoveryEvent m_serviceAddedEvent;
		private List m_serviceChangedEvents;
		private boolean m_isActive = true;
		
		LeaseReceiver(ServiceDiscoveryEvent serviceAddedEvent) {
			m_serviceAddedEvent = serviceAddedEvent;
			m_serviceChangedEvents = new ArrayList();
			m_isActive = true;
		}
		
		void addServiceChangedEvent(ServiceDiscoveryEvent serviceChangedEvent) {
			synchronized (m_lock) {
				if (!m_isActive) return;
				m_serviceChangedEvents.add(serviceChangedEvent);
			}
		}
		
		void deactivate() {
			synchronized (m_lock) {
				m_isActive = false;
			}
		}
		
		boolean isActive() {
			synchronized (m_lock) {
				return m_isActive;
			}
		}
		
		public void returned(IAsyncCall call) {
			synchronized (m_lock) {
				SimpleLease lease = null;
				if (!m_isActive) return;
				try {
					lease = (SimpleLease)(call.getResult());
				} catch (AsyncException e) {
					//service might have gone down before
					//we get this.
					s_logger.log(Level.INFO, "failed to get lease back from service (maybe service went down):"+
						m_serviceAddedEvent.getPostEventServiceItem().serviceID, e);
				}
				if (lease != null) {
					ServiceID serviceID = m_serviceAddedEvent.getPostEventServiceItem().serviceID;
					// The lease is used only if the same service is still engaged. If the service
					// went away meanwhile, the lease is ignored.
					if (serviceID.equals(m_serviceID)) {
						m_lease = lease;
						m_leaseRenewalManager.addLease(lease, "RemoteClient connected to service:"+serviceID);
						s_logger.finest("got lease for service["+serviceID+"]");
						// service available
						notifyServiceChanged(
							RemoteServiceEvent.SERVICE_AVAILABLE,
							serviceID,
							m_serviceAddedEvent
						);
						// Order matters: "available" is queued before the producer events and the
						// replayed change events, so listeners never see a change first.
						notifyProducersAvailable();
						
						Iterator it = m_serviceChangedEvents.iterator();
						while (it.hasNext()) {
							ServiceDiscoveryEvent serviceChangedEvent =
								(ServiceDiscoveryEvent)it.next();
							// service changed
							notifyServiceChanged(
								RemoteServiceEvent.SERVICE_CHANGED,
								serviceID,
								serviceChangedEvent
							);
						}						
					} else {
						s_logger.info("received lease after service: " + serviceID+" went down.  Lease ignored");
					}
				}
			  	//switch off lease receiver.
				m_isActive = false;
			}
		}
		
		public void threw(IAsyncCall call) {
			synchronized (m_lock) {
				Exception e;
				if (!m_isActive) return;
				try {
					e = call.getException();
				} catch (AsyncException e1) {
					e = e1;
				}
				s_logger.log(Level.SEVERE, "exception thrown trying to get lease back from service:"+
						m_serviceAddedEvent.getPostEventServiceItem().serviceID, e);
			  	//switch off lease receiver.
				m_isActive = false;
			}
		}
	}
}
