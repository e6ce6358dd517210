/*
 * Discovers services that match a template through a Jini lookup cache and groups them by the
 * redundancy set name found in their attributes, keeping one RemoteClient per set. Discovery
 * callbacks and events relayed by those clients both feed updateService. It maps each service ID
 * to its set name and, the first time a set is seen, creates and connects a client narrowed to
 * that set. One monitor guards both maps, the listener list and the discovery handles, while
 * client connects, cache termination and listener callbacks run outside it. initialize must run
 * before anything is found, and dispose makes later updates no-ops.
 */
package com.dratetro.workgroup.remoting.command.client;

import com.dratetro.workgroup.remoting.DiscoveryConfiguration;
import com.dratetro.workgroup.remoting.entry.RedundancySetNameEntry;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jini.config.ConfigurationException;
import net.jini.core.entry.Entry;
import net.jini.core.lookup.ServiceID;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceTemplate;
import net.jini.lookup.LookupCache;
import net.jini.lookup.ServiceDiscoveryEvent;
import net.jini.lookup.ServiceDiscoveryListener;
import net.jini.lookup.ServiceDiscoveryManager;

/**
 * Service Finder for "Redundant" Remote Services.
 */
public class RedundantServiceFinder implements IServiceFinder
{
    /** Private logger. */
    private static final Logger s_logger =
        Logger.getLogger(RedundantServiceFinder.class.getName());
    
    /** Search arguments for the lookup. */
    private final ServiceTemplate m_lookupArgs;
    
    /** Monitor. */
    private final Object m_lock = new Object();

    /** Map: ServiceID -> RedundancySetName. */
    private final Map<ServiceID, String> m_services =
        new HashMap<ServiceID, String>();
    
    /** Map: RedundancySetName -> Client. */
    private final Map<String, IRemoteClient> m_clients =
        new HashMap<String, IRemoteClient>();

    /** Client event listeners. */
    private final List<IRemoteServiceListener> m_listeners =
        new ArrayList<IRemoteServiceListener>();

    /** Service discovery cache.  */
    private LookupCache m_discoveryCache = null;

    /** Service discovery manager.  */
    private ServiceDiscoveryManager m_discoveryManager = null;
    
    /**
     * Shared listener attached to every client this finder creates; it updates the maps from
     * discovery-based events and then forwards every event, of any type, to this finder's own
     * listeners.
     */
    private final IRemoteServiceListener m_serviceListener;

    /**
     * Constructor.
     *
     * @param serviceTemplate
     *            Search filter for the lookup service
     */
    public RedundantServiceFinder(ServiceTemplate serviceTemplate)
    {
        // Used twice: initialize drops its service ID and reuses its types and attributes, and
        // updateService prepends a set name to its attributes.
        m_lookupArgs = serviceTemplate;
        
        m_serviceListener = new IRemoteServiceListener()
        {
            public void notify(final ServiceEvent event)
            {
                // Only RemoteServiceEvents that wrap a ServiceDiscoveryEvent change the maps;
                // other events are still forwarded below.
                if (event instanceof RemoteServiceEvent)
                {
                    RemoteServiceEvent svcEvent = (RemoteServiceEvent) event;
                    Object sourceEvent = svcEvent.getSource();
                    if (sourceEvent instanceof ServiceDiscoveryEvent)
                    {
                        ServiceDiscoveryEvent discEvent =
                            (ServiceDiscoveryEvent) sourceEvent;
                        
                        // Available and changed events use the item from after the event;
                        // unavailable uses the item from before it, matching serviceRemoved below.
                        switch (svcEvent.getServiceStateChange())
                        {
                            case RemoteServiceEvent.SERVICE_AVAILABLE:
                            case RemoteServiceEvent.SERVICE_CHANGED:
                                updateService(discEvent.getPostEventServiceItem(), false);
                                break;
                                
                            case RemoteServiceEvent.SERVICE_UNAVAILABLE:
                                // Removal only drops the ID mapping; the set's client remains in
                                // m_clients.
                                updateService(discEvent.getPreEventServiceItem(), true);
                                break;
                            
                            default:
                                s_logger.finer("Unknown RemoteServiceEvent type: "
                                    + svcEvent.getServiceStateChange());
                                break;
                        }
                    }
                }
                
                List<IRemoteServiceListener> listeners = null;
                
                // Copying the list under the lock lets listeners add or remove themselves during
                // notification without disturbing this loop, and the lock stays free while they
                // run.
                synchronized (m_lock)
                {
                    listeners =
                        new ArrayList<IRemoteServiceListener>(m_listeners);
                }

               for (IRemoteServiceListener listener : listeners)
                {
                    try
                    {
                        listener.notify(event);
                    }
                    catch (Exception e)
                    {
                        // A failing listener is logged and skipped so that the rest are still
                        // notified.
                        s_logger.log(Level.WARNING,
                            "Failed to invoke service listener", e);
                    }
                }
            }
        };
    }

    /**
     * @see com.dratetro.workgroup.remoting.command.client.IServiceFinder#addServiceListener(com.dratetro.workgroup.remoting.command.client.IRemoteServiceListener)
     */
    public void addServiceListener(IRemoteServiceListener listener)
    {
        synchronized (m_lock)
        {
            m_listeners.add(listener);
        }
    }

    /**
     * @see com.dratetro.workgroup.remoting.command.client.IServiceFinder#removeServiceListener(com.dratetro.workgroup.remoting.command.client.IRemoteServiceListener)
     */
    public void removeServiceListener(IRemoteServiceListener listener)
    {
        synchronized (m_lock)
        {
            m_listeners.remove(listener);
        }
    }

    /**
     * @see com.dratetro.workgroup.remoting.command.client.IServiceFinder#initialize()
     */
    public void initialize() throws ConnectionException, InitializationException
    {
        // Holding the lock for the whole setup makes discovery callbacks on other threads wait in
        // updateService until initialize returns, by which point m_discoveryCache is set.
        synchronized (m_lock)
        {
            try
            {
                // Both failures to create the manager become InitializationException with the
                // cause attached, while a failure to build the cache below becomes
                // ConnectionException.
                m_discoveryManager =
                    new ServiceDiscoveryManager(DiscoveryConfiguration
                            .getDiscoveryManager(), null);
            }
            catch (IOException e)
            {
                s_logger.log(Level.SEVERE,
                        "Can't create Service Discovery Manager, Details: ", e);
                throw new InitializationException(
                        "Can't Create Service Discovery Manager", e);
            }
            catch (ConfigurationException e)
            {
                s_logger.log(Level.SEVERE,
                        "Can't create Service Discovery Manager, Details: ", e);
                throw new InitializationException(
                        "Can't Create Service Discovery Manager", e);
            }

            // Prepare template for the service lookup
            ServiceTemplate searchServiceTemplate =
                new ServiceTemplate(null, m_lookupArgs.serviceTypes,
                        m_lookupArgs.attributeSetTemplates);

            // The null filter passes every matching item to the listener; if this fails,
            // m_discoveryCache stays null, so any later updateService call returns without
            // changing anything.
            try
            {
                // Creates the LookupCache
                m_discoveryCache =
                    m_discoveryManager.createLookupCache(searchServiceTemplate,
                            null, new DiscoveryListener());
            }
            catch (RemoteException e)
            {
                s_logger.log(Level.SEVERE,
                        "Failed to connect, can't create Discovery Cache.", e);
               throw new ConnectionException(
                       "Failed to connect, can't create Discovery Cache", e);
            }
        }
    }
    
    /**
     * @see com.dratetro.workgroup.remoting.command.client.IServiceFinder#dispose()
     */
    public void dispose()
    {
        List<IRemoteClient> toDisconnect = null;
        LookupCache discoveryCache = null;
        ServiceDiscoveryManager discoveryManager = null;
        
        // Fields are captured and cleared under the lock, and the terminate and disconnect calls
        // run outside it. Once m_discoveryCache is null, any updateService still in flight returns
        // early instead of creating new clients.
        synchronized (m_lock)
        {
            discoveryCache = m_discoveryCache;
            discoveryManager = m_discoveryManager;
            
            toDisconnect =
                new ArrayList<IRemoteClient>(m_clients.values());
            
            m_discoveryCache = null;
            m_discoveryManager = null;
            m_clients.clear();
            m_services.clear();
            // With the listeners cleared, events raised while clients disconnect below reach no
            // outside listener.
            m_listeners.clear();
        }

        if (discoveryCache != null)
        {
            discoveryCache.terminate();
        }

        if (discoveryManager != null)
        {
            discoveryManager.terminate();
        }
        
        // Disconnect
        for (IRemoteClient client : toDisconnect)
        {
            // Clients whose set lost all its services are disconnected too, since removal never
            // takes them out of m_clients.
            client.disconnect();
        }
    }

    /**
     * Returns the Remote Client for a given redundancySetName.
     * 
     * @param redundancySetName
     *            Redundancy set name *may* be null
     * @return Remote Client or null if {@code redundancySetName == null} or not
     *         found
     */
    private IRemoteClient getRemoteClient(String redundancySetName)
    {
        // Null maps to null because callers pass the result of m_services.get, which is null for
        // unknown IDs.
        if (redundancySetName == null)
        {
            return null;
        }

        IRemoteClient client;
        
        synchronized (m_lock)
        {
            client = m_clients.get(redundancySetName);
        }
        
        return client;
    }
    
    /**
     * Method returning the Remote Client matching a given
     * serviceID.
     *
     * @param serviceID
     *            Jini serviceID used to find the Remote Client
     * @return Remote Client or null not found
     */
    public IRemoteClient getRemoteClient(ServiceID serviceID)
    {
        if (serviceID == null)
        {
            return null;
        }
        
        IRemoteClient remoteClient;
        
        synchronized (m_lock)
        {
            // The nested call takes m_lock again, which Java monitors allow, so the ID lookup and
            // the client lookup happen as one step. For example, if services A and B both carry
            // set S, either ID returns the same client.
            remoteClient = getRemoteClient(m_services.get(serviceID));
        }
        
        return remoteClient;
    }

    /**
     * Updates the service and client maps for a discovered service.
     * 
     * @param serviceItem
     *            Service notification
     * @param removed
     *            True if the service item is removed, False if it is
     *            added/changed.
     */
    private void updateService(ServiceItem serviceItem, boolean removed)
    {
        ServiceID serviceID = serviceItem.serviceID;
        s_logger.fine("Finder: updateService[" + serviceID + "]: removed: "
                + removed);

        // Get the redundancy set name
        Entry[] entry = serviceItem.attributeSets;
        String name = null;
        // The first RedundancySetNameEntry in the attributes decides the set; any later ones are
        // ignored.
        for (int i = 0; i < entry.length; i++)
        {
            if (entry[i] instanceof RedundancySetNameEntry)
            {
                name = ((RedundancySetNameEntry) entry[i]).m_name;
                break;
            }
        }
        
        // Services without that entry are logged and dropped without touching the maps.
        if (name == null)
        {
            // Ignore non-redundant service
            s_logger.warning("Finder: updateService: Ignoring non-redundant service");
            return;
        }
        
        s_logger.finest("Finder: updateService[" + serviceID + "]: " + name);

        IRemoteClient client = null;
        
        synchronized (m_lock)
        {
            // After dispose, or when creating the cache failed, this field is null and the update
            // is discarded.
            if (m_discoveryCache == null)
            {
                // We are disconnected
                return;
            }
            
            if (removed)
            {
                m_services.remove(serviceID);
            }
            else
            {
                m_services.put(serviceID, name);

                // Only the first service seen for a set creates its client; later members only add
                // their ID mapping.
                if (m_clients.get(name) == null)
                {
                    // Lookup search attributes
                    Entry[] templates =
                        (m_lookupArgs.attributeSetTemplates != null)
                                ? m_lookupArgs.attributeSetTemplates
                                : new Entry[0];
                    // The client's template is this finder's attributes with the set name
                    // prepended: two template entries give an array of three, with the name at
                    // index 0 and the templates at 1 and 2.
                    Entry[] attributes =
                        new Entry[templates.length
                                + 1];
                    attributes[0] = new RedundancySetNameEntry(name);

                    System
                            .arraycopy(templates,
                                    0, attributes, 1,
                                    templates.length);

                    // As in initialize, the service ID is left null, so any member of the set can
                    // match.
                    ServiceTemplate lookupArgs =
                        new ServiceTemplate(null, m_lookupArgs.serviceTypes,
                                attributes);

                    s_logger.finest("Finder: Create RemoteClient[" + serviceID
                            + "]: " + name);

                    client = new RemoteClient(lookupArgs);
                    // The client is stored before it connects, so a concurrent update for the same
                    // set finds it and does not create a second one.
                    m_clients.put(name, client);
                    // Attaching the listener before connect means events the client raises from
                    // connect onward are relayed.
                    client.addServiceListener(m_serviceListener);
                }
            }
        }

        if (null != client)
        {
            try
            {
                // connect runs outside the lock, so a slow connection does not stall other
                // updates; its failures are only logged, and the client stays registered for its
                // set.
                client.connect();
            }
            catch (ConnectionException e)
            {
                s_logger.log(Level.SEVERE,
                        "Can't initialize RemoteClient for redundancy set: " + name,
                        e);
            }
            catch (InitializationException e)
            {
                s_logger.log(Level.SEVERE,
                        "Can't initialize RemoteClient for redundancy set: " + name,
                        e);
            }
        }
    }

    /**
     * Listener of discovery events.
     */
    private class DiscoveryListener implements ServiceDiscoveryListener
    {
        /**
         * All three callbacks hand their item to updateService: removal uses the item from before
         * the event, the other two the item from after it.
         */
        public void serviceAdded(final ServiceDiscoveryEvent event)
        {
            ServiceItem item = event.getPostEventServiceItem();
            s_logger.finest("Finder: serviceAdded[" + item.serviceID + "]");
            
            updateService(item, false);
        }

        public void serviceRemoved(final ServiceDiscoveryEvent event)
        {
            ServiceItem item = event.getPreEventServiceItem();
            s_logger.finest("Finder: serviceRemoved[" + item.serviceID + "]");

            updateService(item, true);
        }

        public void serviceChanged(final ServiceDiscoveryEvent event)
        {
            ServiceItem item = event.getPostEventServiceItem();
            s_logger.finest("Finder: serviceChanged[" + item.serviceID + "]");

            updateService(item, false);
        }
    }
}
