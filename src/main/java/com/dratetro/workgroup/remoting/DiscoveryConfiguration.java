package com.dratetro.workgroup.remoting;

import com.dratetro.workgroup.prefs.PreferencesException;
import com.dratetro.workgroup.remoting.setting.GroupLocatorsSetting;
import com.dratetro.workgroup.remoting.setting.LookupLocatorSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.jini.config.Configuration;
import net.jini.config.ConfigurationException;
import net.jini.core.discovery.LookupLocator;
import net.jini.discovery.DiscoveryGroupManagement;
import net.jini.discovery.DiscoveryLocatorManagement;
import net.jini.discovery.DiscoveryManagement;

/**
 * Utility class to do discovery configuration.
 */
public class DiscoveryConfiguration
{
   /**
    * Private constructor.  Not meant to be instantiated.
    */
   private DiscoveryConfiguration()
   {
      // This trips only when assertions are enabled. Its purpose is to make accidental
      // instantiation visible.
      assert(false);
   }

   /**
    * Get the <code>DiscoveryManagement</code> instance for the current
    * Jini configuration.
    *
    * @return The configured discovery manager instance.
    * @throws ConfigurationException If there is a problem with the configuration
    *    specified in the configuration file.    
    */
   public static DiscoveryManagement getDiscoveryManager()
      throws ConfigurationException
   {
      Configuration cfg = JiniConfigurationProvider.getConfiguration();
      // Each call asks the configuration provider again; whether this returns a shared manager is
      // up to ServiceConfiguration.
      return ServiceConfiguration.getDiscoveryManager(cfg);
   }

   /**
    * Get the list of groups configured in the discoveryManager.
    *
    * @return A list of all the groups for discovery.
    * @throws ConfigurationException If there is a problem with the configuration
    *    specified in the configuration file.    
    */
   public static String[] getGroups()
      throws ConfigurationException
   {
      String[] rv = new String[0];

      DiscoveryManagement discMgr = getDiscoveryManager();
      // DefaultDiscoveryManager is checked first because it implements only DiscoveryManagement,
      // so the group interface check would miss it.
      if (discMgr instanceof DefaultDiscoveryManager)
      {
         return ((DefaultDiscoveryManager) discMgr).getGroups();
      }
      else if (discMgr instanceof DiscoveryGroupManagement)
      {
         DiscoveryGroupManagement discGroupMgr = (DiscoveryGroupManagement) discMgr;
         rv = discGroupMgr.getGroups();
      }
      // A manager of any other type yields an empty array, never null.
      return rv;
   }

   /**
    * Get the list of locators for discovery that are configured in the
    * discoveryManager.
    *
    * @return A list of all the locators of the lookup servers.
    * @throws ConfigurationException If there is a problem with the configuration
    *    specified in the configuration file.    
    */
   public static LookupLocator[] getLocators()
      throws ConfigurationException
   {
      LookupLocator[] rv = new LookupLocator[0];

      DiscoveryManagement discMgr = getDiscoveryManager();
      if (discMgr instanceof DefaultDiscoveryManager)
      {
         return ((DefaultDiscoveryManager) discMgr).getLocators();
      }
      else if (discMgr instanceof DiscoveryLocatorManagement)
      {
         DiscoveryLocatorManagement discLocMgr = (DiscoveryLocatorManagement)discMgr;
         rv = discLocMgr.getLocators();
      }

      return rv;
   }


    /**
     * 
     * <p> Sets a complete new set of locators as the
     * locators for the discovery manager, whether it is
     * a standalone discovery manager, or a discovery manager
     * within the DefaultDiscoveryManager.</p>
     * 
     * @param locators The new set of locators that will be
     *    monitored.
     * @throws ConfigurationException If there is a problem with the configuration
     *    specified in the configuration file.    
     * 
     * @see DefaultDiscoveryManager#setLocators(LookupLocator[])
     * @see net.jini.discovery.LookupDiscoveryManager#setLocators(LookupLocator[])
     */
    public static void setLocators(LookupLocator[] locators)
       throws ConfigurationException
    {
        final DiscoveryManagement discMgr = getDiscoveryManager();
        // If the manager supports neither type, the call is silently ignored.
        if (discMgr instanceof DefaultDiscoveryManager) {
           ((DefaultDiscoveryManager)discMgr).setLocators(locators);
        }
        else if (discMgr instanceof DiscoveryLocatorManagement) {
           DiscoveryLocatorManagement discLocMgr = (DiscoveryLocatorManagement)discMgr;
           discLocMgr.setLocators(locators);
        }
    }

    /**
     * This method adds a locator to the current discovery manager
     * and writes it to the locator cache of the specified workgroup.
     *
     * @param workgroup The workgroup being subscribed to.
     * @param locator The locator that now specifies the
     *    system that should be discovered.
     * @throws ConfigurationException If there is a problem with the configuration
     *    specified in the configuration file.
     * @see #setLocators(LookupLocator[])
     */
   public static void addLocator(String workgroup, LookupLocator locator)
      throws ConfigurationException
   {
      addLocator(workgroup, locator, true);
   }

   /**
    * This method adds a locator to the current discovery manager.
    * The subscribed-to workgroup is specified; and the caller
    * chooses whether the locator is also written to the
    * workgroup's locator cache.
    * 
    * <p>The locator is only added if it is not already known.
    * 
    * @param workgroup The workgroup being subscribed to.
    * @param locator The locator that now specifies the
    * system that should be discovered on.
    * @param write Whether we should write this locator to the
    * workgroup's locator cache
    * 
    * @throws ConfigurationException If there is a problem with the configuration
    * specified in the configuration file.
    *    
    * @see #setLocators(LookupLocator[])
    */
   public static void addLocator(String workgroup, LookupLocator locator, boolean write)
      throws ConfigurationException
   {
      // The new list is built from the current locators, so this read-then-set is not atomic
      // against other callers changing the locators at the same moment.
      LookupLocator[] oldLocators = getLocators();
      List locators = new ArrayList(Arrays.asList(oldLocators));
      // contains uses LookupLocator.equals on the locator exactly as passed, so no case lowering
      // is applied here.
      if ( !locators.contains(locator)) {
         locators.add(locator);
      }
      setLocators((LookupLocator[])locators.toArray(
            new LookupLocator[locators.size()] ));

      // if we want to persist the locator
      if (write)      {
         try   {
        GroupLocatorsSetting gls =
           GroupLocatorsSetting.read(workgroup);
        // The setting is written back only when addLocatorSetting reports a change.
        if (gls.addLocatorSetting(
           LookupLocatorSetting.makeInstance(locator, false) ) )
        {
           gls.write();
        }
         }
         catch (PreferencesException pe)         {
            // failures to persist the locator are ignored
         }
      }
   }
   
   public static void clearLocators(String workgroup)
      throws ConfigurationException
   {
      // This clears the locators on the active manager for every workgroup, not just for the one
      // given.
      LookupLocator[] locatorArray = new LookupLocator[0];
      setLocators(locatorArray);

      //delete the cache of locators for this workgroup
      try {
       // Any failure while deleting the cache node is swallowed, so the method still succeeds
       // after the locators have been cleared.
       GroupLocatorsSetting.getSystemCacheForGroup(workgroup).removeNode();
      } catch (Exception pe){
      }
   }
}
