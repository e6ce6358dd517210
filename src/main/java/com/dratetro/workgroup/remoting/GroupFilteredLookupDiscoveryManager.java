/*
 * Narrows Jini lookup discovery to registrars that share at least one group with this manager's
 * own groups. getRegistrars filters the superclass's list, using a weak cache of each registrar's
 * groups. addDiscoveryListener wraps each caller listener in an internal one whose discovered and
 * changed callbacks pass through filterDiscovery. An identity map links each caller listener to
 * its wrapper so removeDiscoveryListener can unregister the right object. A null from getGroups
 * means all groups, which disables filtering, and registrars whose groups are unknown are kept.
 */
package com.dratetro.workgroup.remoting;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.logging.Logger;

import net.jini.config.Configuration;
import net.jini.config.ConfigurationException;
import net.jini.core.discovery.LookupLocator;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.discovery.DiscoveryChangeListener;
import net.jini.discovery.DiscoveryEvent;
import net.jini.discovery.DiscoveryListener;
import net.jini.discovery.LookupDiscoveryManager;

final class GroupFilteredLookupDiscoveryManager extends LookupDiscoveryManager {
     private static final Logger s_logger = Logger.getLogger(GroupFilteredLookupDiscoveryManager.class.getPackage().getName());

     /**
      * Keys are compared by identity, so adding the same listener twice reuses one wrapper and
      * removal finds it again.
      */
     private final Map</* external */ DiscoveryListener,
                       /* internal */ DiscoveryListener> m_listenerMap = new IdentityHashMap<DiscoveryListener,DiscoveryListener>();
     
     /**
      * Weak keys let registrars that are no longer referenced drop out of the cache. A stored null
      * cannot be told apart from a missing entry, so a failed lookup is retried on the next call.
      */
     private final Map<ServiceRegistrar,String[]> m_groupsCache
             = new WeakHashMap<ServiceRegistrar,String[]>();
     
     /**
      * Groups already named in a rejection warning; entries are only ever added.
      */
     private final Set<String> m_loggedGroups = new HashSet<String>();
     
     GroupFilteredLookupDiscoveryManager(String[] groups,
                            LookupLocator[] locators,
                            DiscoveryListener listener,
                            Configuration config
                                    ) throws IOException, ConfigurationException
     {
         super(groups, locators, listener, config);
     }
     
     /**
      * Filter registrars MTAs that don't match configured workgroup.
      */
     @Override
     public ServiceRegistrar[] getRegistrars() {
         // Snapshot of registrars from the base manager; when nothing is rejected this same array
         // is returned.
         ServiceRegistrar[] registrars = super.getRegistrars();
         String[] myGroupsArr = getGroups();
         // All groups: nothing to filter
         if(myGroupsArr == null)
             return registrars;
         // Set once any registrar is dropped, so a new array is built only when needed.
         boolean filtered = false;
         List<ServiceRegistrar> ret = new ArrayList<ServiceRegistrar>();
         Set<String> myGroups = new HashSet<String>(Arrays.asList(myGroupsArr));
         for(ServiceRegistrar reg : registrars) {
             String[] groups = null;
             
             // Check cache for groups returned by registrar
             synchronized(m_groupsCache) {
                 groups = m_groupsCache.get(reg); 
             }
             
             // If not in cache, retrieve their groups 
             if(null == groups) {
                 try {
                     // The remote call runs outside the cache lock so a slow registrar does not
                     // block other threads. Two threads may fetch the same registrar's groups, and
                     // the last put wins.
                     groups = reg.getGroups();
                 } catch(RemoteException e) {
                     // Groups stay unknown.
                 }
                 
                 synchronized(m_groupsCache) {
                     // If group's couldn't be retrieved, put a temporary null.
                     m_groupsCache.put(reg,groups);
                 }
             }
             
             // Accepted if any group overlaps. For example, with own groups {a}, a registrar in
             // {b, a} is kept and one in {b} is dropped; an empty group array is dropped.
             if(null != groups) {
                 boolean accepted = false;
                 for(String group : groups) {
                     if(myGroups.contains(group)) {
                         accepted = true;
                         break;
                     }
                 }
                 
                 if(accepted) 
                     ret.add(reg);
                 else
                     filtered = true;
             } else {
                 // To be on the safe side, just accept registrars we couldn't
                 // retrieve the groups from.
                 ret.add(reg);
             }
         }
         
         // If no registrars were rejected, just return the original array
         return filtered ? ret.toArray(new ServiceRegistrar[ret.size()]) : registrars;
     }
     
     /**
      * Filter discovered MTAs that don't match configured workgroup.
      */
     @Override
     public void addDiscoveryListener(final DiscoveryListener listener) {
         // Checked up front because IdentityHashMap would accept a null key.
         if(listener == null)
             throw new NullPointerException("can't add null listener");

         DiscoveryListener internal = null;
         // The lookup and the put share one lock so concurrent adds of the same listener create a
         // single wrapper.
         synchronized(m_listenerMap) {
             internal = m_listenerMap.get(listener);
             if(null == internal) {
                 // Change listeners get a wrapper that is itself a DiscoveryChangeListener, so
                 // changed events can still reach them.
                 if(listener instanceof DiscoveryChangeListener) {
                     internal = new DiscoveryChangeListener() {
                         public void discovered(DiscoveryEvent e) {
                             DiscoveryEvent filteredEvent = 
                                     filterDiscovery(e);
                             // A null result means every registrar in the event was rejected, so
                             // the caller is not notified at all.
                             if(filteredEvent == null)
                                 return;
                             listener.discovered(filteredEvent);
                         }
                         public void discarded(DiscoveryEvent e) {
                             // Discarded events are forwarded without filtering.
                             listener.discarded(e);
                         }
                         public void changed(DiscoveryEvent e) {
                             DiscoveryEvent filteredEvent = 
                                     filterDiscovery(e);
                             if(filteredEvent == null)
                                 return;
                             ((DiscoveryChangeListener)listener)
                                     .changed(filteredEvent);
                         }
                     };
                 } else {
                     internal = new DiscoveryListener() {
                         public void discovered(DiscoveryEvent e) {
                             DiscoveryEvent filteredEvent = 
                                     filterDiscovery(e);
                             if(filteredEvent == null)
                                 return;
                             listener.discovered(filteredEvent);
                         }
                         public void discarded(DiscoveryEvent e) {
                             listener.discarded(e);
                         }
                     };
                 }
                 
                 m_listenerMap.put(listener,internal);                 
             }
         }
         
         // Registered outside the lock, and also when the wrapper already existed; repeat
         // registrations are left to the superclass.
         super.addDiscoveryListener(internal);
     }
     
     /**
      * Remove from filtering map and unregister from Lookup discovery.
      */
     @Override
     public void removeDiscoveryListener(DiscoveryListener listener) {
         DiscoveryListener internal = null;
         
         synchronized(m_listenerMap) {
             // An unknown listener yields null here and nothing is unregistered.
             internal = m_listenerMap.remove(listener);
         }
         
         if(null != internal) {
             super.removeDiscoveryListener(internal);
         }
     }
     
     /**
      * Returns the same event if nothing is rejected, null if everything is rejected, or a new
      * event holding only the accepted registrars.
      */
     private DiscoveryEvent filterDiscovery(DiscoveryEvent e) {
         String[] myGroupsArr = getGroups();
         
         if(myGroupsArr == null)
             return e;
         
         // Maps each registrar in the event to its member groups; a null value means those groups
         // are unknown.
         Map<ServiceRegistrar,String[]> registrars = e.getGroups();
         
         if(registrars == null)
             return e;
         
         boolean filtered = false;
         Set<String> myGroups = new HashSet<String>(Arrays.asList(myGroupsArr));
         Map<ServiceRegistrar,String[]> ret = new HashMap<ServiceRegistrar,String[]>();
         for(Map.Entry<ServiceRegistrar,String[]> entry : registrars.entrySet()) {
             String[] otherGroups = entry.getValue();
             ServiceRegistrar registrar = entry.getKey();
          
             // Registrars with unknown groups are kept, the same as in getRegistrars.
             if(otherGroups == null) {
                 // Record registrars who we didn't get the groups for.
                 ret.put(registrar,null);
             }
             else {
                 boolean accept = false;
                 for(String otherGroup : otherGroups) {
                     if(myGroups.contains(otherGroup)) {
                         accept = true;
                         break;
                     }
                 }
                 if(accept)
                     ret.put(registrar,otherGroups);
                 else {
                     // Log rejection once for each group.
                     filtered = true;
                     // A warning is logged only if some group is new to m_loggedGroups. For
                     // example, rejecting {x, y} logs, a later {y} does not, and {y, z} logs
                     // again.
                     boolean log = false;
                     synchronized(m_loggedGroups) {
                         for(String group : otherGroups) {
                             if(m_loggedGroups.add(group))
                                 log = true;
                         }
                     }
                     
                     if(log)
                         s_logger.warning("Reject discovery of groups: " 
                                         + Arrays.toString(otherGroups) 
                                         + "\n" + "**** You may have a stale lookup locator pointing at the wrong workgroup ****");
                 }
             }
         }
         
         // If nothing was rejected, the original event goes out unchanged.
         if(!filtered)
             return e;
         
         if(ret.size() == 0)
             return null;
         
         // Keeps the original source and carries only the accepted subset.
         return new DiscoveryEvent(e.getSource(),ret);
     }
}
