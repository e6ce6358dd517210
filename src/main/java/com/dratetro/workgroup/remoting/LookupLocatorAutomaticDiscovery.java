package com.dratetro.workgroup.remoting;

import com.dratetro.workgroup.framework.concurrent.AsyncCallOptions;
import com.dratetro.workgroup.framework.concurrent.AsyncSerialExecutor;
import com.dratetro.workgroup.framework.concurrent.IAsyncExecutor;
import com.dratetro.workgroup.framework.concurrent.ICallable;
import com.dratetro.workgroup.prefs.PreferencesException;
import com.dratetro.workgroup.remoting.setting.GroupLocatorsSetting;
import com.dratetro.workgroup.remoting.setting.GroupsSetting;
import com.dratetro.workgroup.remoting.setting.LookupLocatorSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jini.core.discovery.LookupLocator;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.discovery.DiscoveryEvent;
import net.jini.discovery.DiscoveryListener;
import net.jini.discovery.DiscoveryManagement;
import net.jini.lookup.LookupCache;

/**
 * It's possible that a mechanically perfect setup can end up with
 * "invisible" RESes, such as when the RES listens on a different
 * network card than things like Workstation expect it to listen on.
 * This class provide logic to "automatically" add the locators for
 * those RESes to a user's configuration.
 * <p/>
 * The algorithm for this is, upon discovery of a new RES,
 * determine if the newly discovered RES is in the configuration,
 * and if not add it to the configuration.
 */
public final class LookupLocatorAutomaticDiscovery
{
  /**
   * Gets the single instance of this class.
   */
  public static LookupLocatorAutomaticDiscovery getInstance()
  {
    return s_instance;
  }

  private LookupLocatorAutomaticDiscovery()
  {
  }

  /**
   * Listens for lookup services found by the discovery manager and adds
   * the locators of those not yet configured to the first non-daemon
   * group of the setup. May only be called once.
   *
   * @throws Exception Sundry errors found.
   */
  public void install() throws Exception
  {
    // The installed flag is set before the remaining steps, so a failure part way still blocks any
    // later install.
    synchronized (m_lock)
    {
      if (m_installed)
      {
        throw new IllegalStateException("Already installed");
      }
      m_installed = true;

      //
      // Before doing anything, get all the locators that we're currently
      // configured to look at, so they aren't added again.
      //
      for (String group : RemotingSetup.getInstance().getGroups())
      {
        GroupLocatorsSetting locators = GroupLocatorsSetting.read(group);
        // Every configured locator across all groups is recorded, so a lookup service configured
        // in any group is never added again.
        m_seen.addAll(Arrays.asList(locators.getConfiguredLocators()));
      }

      //
      // First compute the non-daemon groups, and get the first one.
      //
      List<String> groups = new ArrayList<String>(Arrays.asList(RemotingSetup.getInstance().getGroups()));
      groups.removeAll(Arrays.asList(GroupsSetting.getLocalDaemonGroupsForMachine()));

      //
      // New locators are only added to the first group and not all the groups.
      //
      final String mainWorkgroup = groups.get(0);

      GroupLocatorsSetting locators = GroupLocatorsSetting.read(mainWorkgroup);

      //
      // Listen for lookup services found by the discovery manager
      //
      DiscoveryListener discoveryListener = new DiscoveryListener()
      {
        private final IAsyncExecutor m_executor =
          new AsyncSerialExecutor(LookupLocatorAutomaticDiscovery.class.getSimpleName());

        public void discovered(final DiscoveryEvent event)
        {
          for (final ServiceRegistrar reg : event.getRegistrars())
          {
            // Work runs on a serial executor, one task per registrar, so the remote getLocator
            // calls do not block the discovery thread and preference writes happen one at a time.
            m_executor.begin(new ICallable()
            {
              public Object call() throws Throwable
              {
                try
                {
                  // Rebuild the locator from its host and port only.
                  LookupLocator locator = reg.getLocator();
                  // Copying only host and port makes locators compare equal to the configured ones
                  // in the seen set whatever other state the registrar's locator carries.
                  locator = new LookupLocator(locator.getHost(), locator.getPort());
                  maybeAddLocator(locators, locator);
                }
                catch (Throwable t)
                {
                  s_logger.log(Level.WARNING, "Failed to get a locator for registrar ID " + reg.getServiceID(), t);
                }
                return null;
              }
            }, AsyncCallOptions.makeInterruptingTimeout(60000L));
          }
        }

        /**
         * Discarded lookup services are ignored.
         */
        public void discarded(DiscoveryEvent e)
        {
        }
      };
      final DiscoveryManagement discoveryMgr = DiscoveryConfiguration.getDiscoveryManager();
      discoveryMgr.addDiscoveryListener(discoveryListener);
    }
  }

  /**
   * Terminates the discovery cache if one is set. The installed flag stays set, so install cannot
   * be called again.
   */
  public void uninstall()
  {
    synchronized (m_lock)
    {
      if (null != m_discoveryCache)
      {
        m_discoveryCache.terminate();
        m_discoveryCache = null;
      }
    }
  }

  private void maybeAddLocator(final GroupLocatorsSetting locators, final LookupLocator locator)
  {
    s_logger.finer("I found a lookup service at hostname " + locator.getHost());
    synchronized (m_lock)
    {
      // A locator is marked seen before the write, so a failed write is not retried for the same
      // locator.
      if (m_seen.contains(locator))
      {
        return;
      }
      m_seen.add(locator);
      s_logger.info("I found a lookup service that I haven't seen before, "
                      + locators.getGroup() + " --> " + locator);

      final LookupLocatorSetting setting =
        LookupLocatorSetting.makeInstance(locator, false, System.currentTimeMillis());
      // The preferences are written only when the setting was actually added to the group.
      if (locators.addLocatorSetting(setting))
      {
        try
        {
          locators.write();
        }
        catch (PreferencesException e)
        {
          s_logger.log(Level.WARNING, "Unexpected failure to write a lookup locator to preferences: "
            + locators.getGroup() + " --> " + locator, e);
        }
      }
    }
  }

  private static final Logger s_logger = Logger.getLogger(LookupLocatorAutomaticDiscovery.class.getPackage().getName());
  private static final LookupLocatorAutomaticDiscovery s_instance = new LookupLocatorAutomaticDiscovery();
  private final Object m_lock = new Object();
  private final Set<LookupLocator> m_seen = new HashSet<LookupLocator>();
  private boolean m_installed = false;
  private LookupCache m_discoveryCache = null;
}
