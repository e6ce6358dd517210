/*
 * Wraps a Jini LookupDiscoveryManager and re-delivers its discovery events to the caller's own
 * listeners. The constructor lower-cases the locators passed in, merges them with the locators
 * cached in preferences for each requested group, and hands the merged set plus an internal
 * listener to a new LookupDiscoveryManager. That internal listener only queues each event; a
 * daemon thread drains the queue in FIFO order, updates the list of known registrars and calls the
 * external listeners, all under one shared lock. A listener added later is first sent one event
 * holding every registrar known so far. terminate stops the wrapped manager and then the push
 * thread.
 */
package com.dratetro.workgroup.remoting;

import com.dratetro.workgroup.prefs.PreferencesException;
import com.dratetro.workgroup.remoting.setting.GroupLocatorsSetting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jini.config.Configuration;
import net.jini.config.ConfigurationException;
import net.jini.core.discovery.LookupLocator;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.discovery.DiscoveryEvent;
import net.jini.discovery.DiscoveryListener;
import net.jini.discovery.DiscoveryManagement;
import net.jini.discovery.LookupDiscoveryManager;

/**
 * 
 * This class is a wrapper around the standard Jini LookupDiscoveryManager.  
 * It provides these features: 
 * 
 * <li>
 * Logs and tolerates an invalid configuration
 * </li>
 * <li>
 * Initializes lookup service locators from the system preferences cache
 * </li>
 * <li>
 * Relays discovered and discarded events to its listeners on a
 * background thread, and replays known registrars to new listeners.
 * </li>
 *
 */
@Deprecated
public class DefaultDiscoveryManager implements DiscoveryManagement 
{
   /**
    * Named after the package rather than the class, so every class in the package logs through the
    * same logger.
    */
   private static final Logger s_logger =
      Logger.getLogger(DefaultDiscoveryManager.class.getPackage().getName());
   
   /**
    * Registered with the wrapped manager as its only listener; its callbacks just enqueue, and the
    * push thread does the delivery.
    */
   private class InternalDiscoveryListener implements DiscoveryListener
   {
      private class InternalDiscoThread extends Thread
      {
         /**
          * The flag is set before start() so the run loop cannot see false and exit before it
          * begins.
          */
         InternalDiscoThread()
         {
            super("DefaultDiscoveryManager discovery push thread");
            setDaemon(true);
            m_isRunning = true;

            start();
         }

         /**
          * Clearing the flag alone would not wake a thread blocked in wait(); the interrupt does
          * that. Events still queued are then never delivered.
          */
         void dispose()
         {
            m_isRunning = false;
            interrupt(); // interrupt getting an event
         }

         public void run()
         {
            while (m_isRunning)
            {
               // get event type & data
               QueuedEvent queuedEvent;
               // The queue's own monitor guards it, not m_sync, so enqueueing never waits on a
               // slow external listener. The inner while re-checks emptiness after every wake-up.
               synchronized (m_discoQueue)
               {
                  while (m_discoQueue.isEmpty())
                  {
                     try
                     {
                        // Wait for more jobs
                        m_discoQueue.wait();
                     }
                     catch (InterruptedException ie)
                     {
                        // Interruption comes from dispose(), so the thread simply ends.
                        return; // no need to log - shutting down
                     }
                  }

                  // FIFO so remove from head
                  queuedEvent = (QueuedEvent) m_discoQueue.removeFirst();
               }

               // execute the work
               try
               {
               // An event of any other type code is dequeued and dropped.
               if (queuedEvent.m_eventType == QueuedEvent.DISCOVERED)
               {
                  doDiscovered(queuedEvent.m_event);
               }
               else if (queuedEvent.m_eventType == QueuedEvent.DISCARDED)
               {
                  doDiscarded(queuedEvent.m_event);
               }
               }
               catch (RuntimeException re)
               {
                  // Only RuntimeException is caught here, so one failing listener does not end the
                  // push thread; an Error would still end it.
                  s_logger.log(Level.WARNING,
                     "Problem while delivering discovery event to listeners.", re);
               }
            }  // end while
         }  // end run

         /**
          * volatile so the false written by dispose() on another thread is seen by the loop test.
          */
         private volatile boolean m_isRunning;
      }  // end class InternalDiscoThread
      
      /**
       * Raw list of QueuedEvent objects; producers add at the tail and the push thread removes
       * from the head.
       */
      private final LinkedList m_discoQueue = new LinkedList();
      /**
       * Declared after m_discoQueue on purpose: field initializers run in order, and this one
       * starts the thread that reads the queue, so swapping them would let run() see a null queue.
       */
      private final InternalDiscoThread m_discoThread =
         new InternalDiscoThread();

      /**
       * Constructor
       */
      InternalDiscoveryListener()
      {
      }
      
      void dispose()
      {
         m_discoThread.dispose();
      }

      /**
       * Called on the wrapped manager's thread; it only logs and enqueues, so external listener
       * code never runs on that thread.
       */
      public void discovered(DiscoveryEvent e) 
      {
         try   {
            // The Exception is never thrown; it is passed to the logger so the caller's stack
            // trace is printed with the message.
            Exception callstack = new Exception("discovered callstack");
            s_logger.log(Level.INFO, "Lookup Service 0...", callstack);
            
            synchronized (m_discoQueue)
            {
               m_discoQueue.add(new QueuedEvent(
                  QueuedEvent.DISCOVERED, e));
               // notifyAll wakes the push thread waiting on the same monitor.
               m_discoQueue.notifyAll();
            }
         }
         catch(Throwable th)   {
            // Catching Throwable keeps any failure from propagating back into the wrapped manager.
            s_logger.log(Level.WARNING, 
                  "Problem while processing discovered event.", th);
         }
      }

      public void discarded(DiscoveryEvent e) 
      {
         try   {
            Exception callstack = new Exception("discarded callstack");
            s_logger.log(Level.INFO, "Lookup Service 1...", callstack);
            
            synchronized (m_discoQueue)
            {
               m_discoQueue.add(new QueuedEvent(
                  QueuedEvent.DISCARDED, e));
               m_discoQueue.notifyAll();
            }
         }
         catch(Throwable th)   {
            s_logger.log(Level.WARNING, 
                  "Problem while processing discarded event.", th);
         }
      }
      
      /**
       * Runs on the push thread. Builds a new event holding only the registrars whose purge flag
       * is false and forwards it with this wrapper as the source. If none are left, the event is
       * dropped.
       */
      public void doDiscovered(DiscoveryEvent discoveryEvent)   {
         logDiscovery(discoveryEvent, "doDiscovered");

         final ServiceRegistrar[] eventRegistrars = discoveryEvent.getRegistrars();
         final boolean[] shouldPurgeFromEvent = new boolean[eventRegistrars.length];
         int numToPurgeFromEvent = 0;
         ServiceRegistrar registrar = null;
         Set  setLocatorsToPurge = new HashSet();

         for (int i = 0; i < eventRegistrars.length; ++i) {
            shouldPurgeFromEvent[i] = false;  // don't purge by default
            try	{
               registrar = eventRegistrars[i];
            }
            catch( Exception e )  {
               s_logger.log(Level.WARNING,
                  "Could not getLocator for registrar " + registrar.getServiceID() + ".");
            }
         }
         
         // The wrapped manager's locators are only changed when something was collected for
         // removal and it still has locators.
         if(!setLocatorsToPurge.isEmpty())   {
            //remove locators from this discovery manager
            if ( m_ldm.getLocators().length > 0 )
               m_ldm.removeLocators(
                  (LookupLocator[]) setLocatorsToPurge.toArray(new LookupLocator[0]));
         }

         // Only forward the event if there are registrars left
         int numKeepRegistrars = eventRegistrars.length - numToPurgeFromEvent;
         // Example: three registrars with one flagged gives numKeepRegistrars 2, and the copy loop
         // fills indexes 0 and 1 in the original order.
         if ( numKeepRegistrars > 0 )   {
            // remove purged registrars from the event and add the rest to our collection.
            ServiceRegistrar[] keepRegistrars = new ServiceRegistrar[numKeepRegistrars];
            int newix = 0;
            for (int i = 0; i < eventRegistrars.length; ++i) {
               if ( !shouldPurgeFromEvent[i] )  {
                  keepRegistrars[newix] = eventRegistrars[i];
                  ++newix;
               }
            }

            // Checks that the copy loop filled exactly the array it sized.
            assert(newix == numKeepRegistrars);

            // The source becomes this wrapper, so external listeners see the same source as in the
            // replay event from addDiscoveryListener.
            DiscoveryEvent newDiscoveryEvent = new DiscoveryEvent(
               DefaultDiscoveryManager.this, keepRegistrars);

            // Recording the registrars and notifying listeners under the same lock that
            // addDiscoveryListener holds means a new listener gets each registrar exactly once: in
            // its replay event or in this live event, never both and never neither. Listeners run
            // while the lock is held, so a slow listener delays adds and removes.
            synchronized(m_sync)   {
               for (int i = 0; i < keepRegistrars.length; ++i) {
                  m_knownRegistrars.add(keepRegistrars[i]);
               }
               
               for (Iterator it = m_externalDiscoveryListeners.iterator(); it.hasNext();) {
                  DiscoveryListener listener = (DiscoveryListener)it.next();
                  listener.discovered(newDiscoveryEvent);
               }   
            }
         }
         // otherwise drop this event
      }
      

      /**
       * Removes the registrars from the known list, then forwards the original event unchanged, so
       * its source is the wrapped manager and not this wrapper.
       */
      public void doDiscarded(DiscoveryEvent discoveryEvent)   {
         logDiscovery(discoveryEvent, "doDiscarded");

         synchronized(m_sync)   {
            ServiceRegistrar registrars[] = discoveryEvent.getRegistrars();
            for (int i = 0; i < registrars.length; ++i) {
               m_knownRegistrars.remove(registrars[i]);
            }

            
            //invoke the set of discarded callbacks
            for (Iterator it = m_externalDiscoveryListeners.iterator(); it.hasNext();) {
               DiscoveryListener listener = (DiscoveryListener)it.next();
               listener.discarded(discoveryEvent);
            }
         }
      }
      
      /**
       * Logs info about the registrars of this event to our logfile.
       * 
       */
      private void logDiscovery(
         DiscoveryEvent discoveryEvent, String eventType)   {
         
         // Writes one line per registrar; each iteration has its own try so one bad registrar does
         // not stop logging the rest.
         ServiceRegistrar[] regs = discoveryEvent.getRegistrars();
         
         for ( int loop = 0; loop < regs.length; loop++ ) {
            try    {
               s_logger.info("Lookup Service ServiceRegistrar "+eventType+" (" +
                  regs[loop].toString() + ")");

               LookupLocator locator = null;
               if ( locator != null )  {
                  s_logger.info("Lookup Service locator "+eventType+" at " +
                     locator.getHost() + ":"  + locator.getPort());
               }
            }
            catch(Throwable th)   {
               s_logger.log(Level.WARNING, 
                  "Could not output log information about " + eventType + " Lookup Service.  Details: ", th);
            }
         }
      }

   }  // end class InternalDiscoveryListener

   /**
    * Pairs a type code with the event so a single queue can carry both kinds in arrival order.
    */
   private static class QueuedEvent   {

      static final int DISCOVERED = 0;
      static final int DISCARDED  = 1;

      QueuedEvent(int jobType, DiscoveryEvent event)
      {
         m_eventType = jobType;
         m_event = event;
      }

      int m_eventType;
      DiscoveryEvent m_event;
   }

   private final InternalDiscoveryListener m_internalDiscoveryListener;
   private final List  m_externalDiscoveryListeners;
   private final List  m_knownRegistrars;

   /**
    * Guards m_externalDiscoveryListeners and m_knownRegistrars, which are read and changed on the
    * push thread and on caller threads.
    */
   private final Object m_sync = new Object();
   /**
    * Not final because it stays unassigned when the configuration is rejected in the constructor.
    */
   private LookupDiscoveryManager m_ldm;
   /**
    * Filled only in the constructor, from the groups argument exactly as given.
    */
   private final Set m_setGroupsFromAPI = new HashSet();
   /**
    * Holds the lower-cased form of each locator passed to the constructor.
    */
   private final Set m_setLocatorsFromAPI = new HashSet();

   public DefaultDiscoveryManager(String[] groups,
                                  LookupLocator[] locators,
                                  DiscoveryListener listener)
      throws IOException
   {
      // A null configuration selects the manager's default constructor rather than the
      // Configuration path.
      this(groups, locators, listener, null);
   }

   public DefaultDiscoveryManager(String[] groups,
                                  LookupLocator[] locators,
                                  DiscoveryListener listener,
                                  Configuration configuration)
      throws IOException
   {
      // Jini treats null groups as all groups and an empty array as no groups, so only a non-null
      // empty array disables group discovery. Example: null gives true, {} gives false, {"a"}
      // gives true.
      boolean hasGroupDiscovery = (  (null == groups)
                                  || (0 != groups.length)
                                  );
      boolean hasLocatorDiscovery = (  (null != locators)
                                    && (0 != locators.length)
                                    );

      // Only logged; the wrapped manager is still created, and locators or groups can be set on it
      // later.
      if (!hasGroupDiscovery && !hasLocatorDiscovery) {
         s_logger.fine(
              "No groups or locators specified."
            + " This discovery manager will not discover.");
      }
      
      // output a message about all the API specified groups and locators             
      if ( null != groups )   {
         // Save a set of the groups so we can merge with these later
         final List apiSpecifiedGroups = Arrays.asList(groups);
         s_logger.info("Configuring DefaultDiscoveryManager with the following API specified groups:");
         logListOfObjects(Level.INFO, "  API Group: ", apiSpecifiedGroups.iterator() );
         m_setGroupsFromAPI.addAll(apiSpecifiedGroups);
      }
      if ( null != locators )             {
         s_logger.info("Configuring DefaultDiscoveryManager with the following API specified locators:");
         for (int i = 0; i < locators.length; i++) {
            // !!!!All names must be lower case!!!!
            LookupLocator lowerCaseLocator = makeLowerCaseLocator(locators[i]);
            s_logger.info("  API Locator: "+lowerCaseLocator);
            m_setLocatorsFromAPI.add(lowerCaseLocator);
         }
      }

      // A HashSet merges API and cached locators, so a cached locator equal to an API one appears
      // once. Cached locators are not lower-cased here.
      final Set setLocatorsAll = new HashSet(m_setLocatorsFromAPI);
      final Set cachedLocators = getCachedLocatorsForGroups(groups);
      s_logger.info("Configuring DefaultDiscoveryManager with the following Cached locators:");
      logListOfObjects(Level.INFO, "  Cached Locator: ", cachedLocators.iterator() );
      setLocatorsAll.addAll(cachedLocators);

      // Must exist before the wrapped manager is built because it is passed to that constructor;
      // creating it also starts the push thread.
      m_internalDiscoveryListener = new InternalDiscoveryListener();
      m_externalDiscoveryListeners = new ArrayList();
      m_knownRegistrars = new ArrayList();

      // Added without a replay event because nothing has been discovered yet.
      if (listener != null)            {
         m_externalDiscoveryListeners.add(listener);
      }

      //create a lookupdiscoverymanager from our properties
      s_logger.info("Creating LookupDiscoveryManager...");
      // On ConfigurationException the warning is logged and construction completes without a
      // wrapped manager.
      if (configuration != null)         {
         try   {
            m_ldm = new LookupDiscoveryManager(groups,
               (LookupLocator[]) setLocatorsAll.toArray(new LookupLocator[setLocatorsAll.size()]),
                                                m_internalDiscoveryListener, configuration);
         }
         catch (ConfigurationException e)   {
            s_logger.log(Level.WARNING,
               "Invalid configuration specified - LookupDiscoveryManager uninitialized", e);
         }
      }
      else   {
         m_ldm = new LookupDiscoveryManager(groups,
            (LookupLocator[]) setLocatorsAll.toArray(new LookupLocator[setLocatorsAll.size()]),
                                            m_internalDiscoveryListener);
      }
   }

   /**
    * A failure stops the loop, so items after a failing one are not logged; only the prefix is
    * reported.
    */
   private void logListOfObjects( Level logLevel, String msgPrefix, Iterator it )   {
      try   {
         while ( it.hasNext() )   {
            Object item = it.next();
            s_logger.log(logLevel, msgPrefix + item.toString());
         }
      }
      catch( Exception e ) {
         s_logger.warning(
            "Could not log list of objects.  MsgPrefix = " + msgPrefix);
      }
   }
   
   /**
    * Returns an empty set for null groups. A group whose preferences cannot be read is logged and
    * skipped, and the other groups still contribute.
    */
   static final Set getCachedLocatorsForGroups(final String[] groups)
   {
      final Set rv = new HashSet();
      if (null != groups)         {
         for (int i = 0; i < groups.length; i++) {
            final String group = groups[i];
            try   {
               final Set locatorSettings = getCachedLocatorsForGroup(group);
   
               rv.addAll(locatorSettings);
            }
            catch (PreferencesException e)   {
               s_logger.log(Level.WARNING,
                  "Could not obtain system-specified mapping"
                  + " to lookup locators for group.", e);
            }
         }
      }
      return rv;
   }

   private static final Set getCachedLocatorsForGroup(String group)
      throws PreferencesException
   {
      // Reads the group's locator setting from preferences and keeps only its configured locators,
      // with duplicates merged by the set.
      final LookupLocator[] configuredLocators =
         GroupLocatorsSetting.read(group).getConfiguredLocators();
      return new HashSet(Arrays.asList(configuredLocators));
   }


   /**
    * Sends the new listener one event holding every registrar known so far, even an empty one, and
    * adds it only afterwards, both under m_sync so no push-thread delivery falls between the two
    * steps.
    */
   public void addDiscoveryListener(DiscoveryListener listener)
   {
      if (listener == null)         {
         s_logger.severe("addDiscoveryListener: null listener ignored");
      }
      else   {
         synchronized (m_sync)         {
            s_logger.info("addDiscoveryListener: adding new listener of type:"
              + listener.getClass().toString()
              + "with # known registrars:" + m_knownRegistrars.size());
            
            // On an add, create one event with all known registrars and send
            // this to the specified listener.
            DiscoveryEvent event = new DiscoveryEvent(
               this, (ServiceRegistrar[])(m_knownRegistrars.toArray(new ServiceRegistrar[0])) );
            listener.discovered(event);
   
            m_externalDiscoveryListeners.add(listener);
         }
      }
   }

   /**
    * A null listener is logged and ignored; removing one that was never added leaves the list
    * unchanged.
    */
   public void removeDiscoveryListener(DiscoveryListener listener)
   {
      if (listener == null)         {
         s_logger.severe("removeDiscoveryListener: null listener ignored");
      }
      else   {
         synchronized (m_sync)         {
            m_externalDiscoveryListeners.remove(listener);
         }
      }
   }

   /**
    * Answered by the wrapped manager, not by the known-registrar list kept here.
    */
   public ServiceRegistrar[] getRegistrars()   {
      return m_ldm.getRegistrars();
   }

   public void discard(ServiceRegistrar proxy)   {
      m_ldm.discard(proxy);
   }

   /**
    * The wrapped manager is stopped first so it adds no further events, then the push thread is
    * told to stop.
    */
   public void terminate()   {
      m_ldm.terminate();
      
      m_internalDiscoveryListener.dispose();
   }

   public String[] getGroups()   {
      return m_ldm.getGroups();
   }

   public LookupLocator[] getLocators()   {
      return m_ldm.getLocators();
   }

   /**
    * 
    * <p>Sets a complete new set of locators as the
    * locators for this discovery manager.</p>
    * 
    * @param locators Set of all locators to be discovered.
    * 
    * @see #addLocator(LookupLocator)
    */
   public void setLocators(LookupLocator[] locators)   {
      // Passed straight through; unlike addLocator, these locators are not lower-cased.
      m_ldm.setLocators(locators);
   }

   /**
    * This method adds a locator to ensure discovery of
    * the corresponding system (if it is running). Any equal
    * locator already present is replaced by the lower-case form.
    *
    * @param locator The locator that now specifies the
    * system that should be discovered on.
    * @see #setLocators(LookupLocator[])
    */
   public void addLocator(LookupLocator locator ) {
      
      // Any current locator equal to the argument is dropped, then the lower-cased form is
      // appended, and the whole list is set again. Example: with Host1:4160 present, adding
      // Host1:4160 leaves a single host1:4160.
      LookupLocator[] locators = m_ldm.getLocators();
      ArrayList newLocators = new ArrayList();
      
      for (LookupLocator loc : locators) {
         if ( !loc.equals(locator)) {
            newLocators.add(loc);
         }
      }
      newLocators.add(makeLowerCaseLocator(locator));
      setLocators((LookupLocator[]) newLocators.toArray(new LookupLocator[0]));
   }
   
   /**
    * Builds a plain LookupLocator from the host in lower case and the port; nothing else from the
    * argument is kept. Example: Host1 with port 4160 gives host1 with port 4160.
    */
   static LookupLocator makeLowerCaseLocator(final LookupLocator locator)
   {
      return new LookupLocator(locator.getHost().toLowerCase(),
                               locator.getPort());
   }
}
