package com.dratetro.workgroup.remoting;

import com.dratetro.workgroup.prefs.PreferencesException;
import com.dratetro.workgroup.remoting.setting.GroupLocatorsSetting;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.NodeChangeEvent;
import java.util.prefs.NodeChangeListener;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

import net.jini.core.discovery.LookupLocator;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.discovery.DiscoveryGroupManagement;
import net.jini.discovery.DiscoveryManagement;

/**
*
* Class used by an application to determine the service lookup locators to
* which it is connected and the lookup locators that it expects to 
* discover, based on the groups of a discovery manager and the
* locators cached in the system preferences for those groups.
*
*/
public class DiscoveryManagerFacade 
{
   private static final Logger s_logger = Logger.getLogger(
      DiscoveryManagerFacade.class.getPackage().getName());

   private final DiscoveryManagement m_discMgr;
	/**
	 * This maps a group name to its preferences node, so each node gets its listeners attached
	 * only once, shared by the configured and expected lookups.
	 */
	private HashMap m_groupCache = new HashMap();
	private Set m_discoveredLocators = null;
	private Set m_expectedLocators = null;
   private Set m_configuredLocators = null;
	private String[] m_groups = null;


	/**
	 * Constructor
	 * 
    * Wraps the specified discovery manager.
	 */
	public DiscoveryManagerFacade(DiscoveryManagement discMgr )
	{
		this.m_discMgr = discMgr;
	}

	public DiscoveryManagement getDiscoveryManager()
	{
		return m_discMgr;
	}

	/**
	 * Returns the set of groups which the discovery manager
	 * discovers. The result is cached after the first call.
	 *
	 * @return the discovery groups, or null if they cannot be determined
	 */
	public String[] getGroups()
	{
		// The groups are fetched once and never refreshed; a null result is not cached and is
		// retried on the next call.
		if ( m_groups == null ) {
            if (m_discMgr instanceof DiscoveryGroupManagement)	{
                m_groups = ((DiscoveryGroupManagement)m_discMgr).getGroups();
            }
            else if (m_discMgr instanceof DefaultDiscoveryManager)   {
                m_groups = ((DefaultDiscoveryManager) m_discMgr).getGroups();
            }
		}
		return m_groups;
	}

	/**
	 * Returns the LookupLocators of the registrars that the
	 * DiscoveryManager has currently discovered.
	 *
	 * @return LookupLocator set representing discovered locators
	 */
	public Set getDiscoveredLocators()
	{
		// The same set instance is reused and cleared, so a set returned by an earlier call
		// changes on every later call.
		if ( m_discoveredLocators == null ) {
			m_discoveredLocators = new HashSet();
		}
		else {
			m_discoveredLocators.clear();
		}
		
		final ServiceRegistrar[] registrars = m_discMgr.getRegistrars();
		for(int i=0; i < registrars.length; i++) {
			try {
				// A registrar that cannot be reached is left out at FINE level, so it counts as
				// undiscovered. A registrar's locator may be a ConstrainableLookupLocator, which
				// never equals the plain locators read from the settings; the plain form is kept.
				m_discoveredLocators.add(DefaultDiscoveryManager.makeLowerCaseLocator(registrars[i].getLocator()));
			}
			catch(RemoteException e) {
            s_logger.log(Level.FINE,
               "Unable to get locator from registrar.", e);
			}
		}
		
		return m_discoveredLocators;
	}


   /**
    * Returns the set of configured locators associated with
    * my discovery groups. Obtains this information from the
    * system group cache for each group.
    *
    * @return Set of configured locators
    * @throws PreferencesException
    */
   public Set getConfiguredLocators()
    throws PreferencesException
   {
       String[] groups = getGroups();
       // This is computed once; later changes in preferences are not picked up, because the
       // listeners only log. A read error thrown midway leaves a partly filled set that is still
       // cached.
       if ( null != groups && m_configuredLocators == null )   {
           m_configuredLocators = new HashSet();
           for (int i=0; i < groups.length; i++) {
              String group = groups[i];

              // See if we have added a listener to the GroupCache node for this group
              Preferences groupNode = (Preferences)m_groupCache.get(group);
              if ( groupNode == null )	{

                  groupNode = GroupLocatorsSetting.getSystemCacheForGroup(group);
                  groupNode.addNodeChangeListener(new NodeChangeListener(){
                      public void childAdded(NodeChangeEvent evt) {
                         s_logger.info("Group Cache node added event received.");
                      }

                      public void childRemoved(NodeChangeEvent evt) {
                         s_logger.info("Group Cache node removed event received.");
                      }
                  });

              groupNode.addPreferenceChangeListener(new PreferenceChangeListener()   {
                     public void preferenceChange(PreferenceChangeEvent evt) {
                        s_logger.info("Group Cache preference change event received.");
                     }
                  });

                  m_groupCache.put(group, groupNode);
              }

              GroupLocatorsSetting groupLocSetting = GroupLocatorsSetting.read(groupNode);
              final LookupLocator[] configuredLocators = groupLocSetting.getConfiguredLocators();
              m_configuredLocators.addAll(Arrays.asList(configuredLocators));
           }
       }
       return m_configuredLocators;
   }


   /**
    * Determines which configured locators we have not yet discovered!
    *
    * @return undiscovered configured locators
    * @throws PreferencesException
    */
   public Set getUndiscoveredConfiguredLocators()
    throws PreferencesException
   {
		final Set rv = new HashSet();
		
		final Set configuredLocators = getConfiguredLocators();
		// This is null when no groups are known, and the result is then an empty set.
		if ( null != configuredLocators   )   {
			rv.addAll(configuredLocators);
			rv.removeAll(getDiscoveredLocators());
		}
		
		return rv;
	}


	/**
	 * Returns the set of expected locators associated with
	 * my discovery groups.
	 *
	 * @return Set of expected locators
	 * @throws PreferencesException
	 */
	public Set getExpectedLocators()
	   throws PreferencesException
	{
		String[] groups = getGroups();
		// This caches in the same way as getConfiguredLocators, and a partial failure leaves a
		// partial set cached.
		if ( null != groups && m_expectedLocators == null )	{
		   m_expectedLocators = new HashSet();
		   for (int i=0; i < groups.length; i++) {
		      String group = groups[i];
				
				// See if we have added a listener to the GroupCache node for this group
				Preferences groupNode = (Preferences)m_groupCache.get(group);
				if ( groupNode == null )	{
					
					groupNode = GroupLocatorsSetting.getSystemCacheForGroup(group);
					groupNode.addNodeChangeListener(new NodeChangeListener(){
						public void childAdded(NodeChangeEvent evt) {
							s_logger.info("Group Cache node added event received.");
						}
						
						public void childRemoved(NodeChangeEvent evt) {
							s_logger.info("Group Cache node removed event received.");
						}
					});
					
					groupNode.addPreferenceChangeListener(new PreferenceChangeListener()   {
                     public void preferenceChange(PreferenceChangeEvent evt) {
                        s_logger.info("Group Cache preference change event received.");
                     }
                  });
					
					m_groupCache.put(group, groupNode);
				}
				
				GroupLocatorsSetting groupLocSetting = GroupLocatorsSetting.read(groupNode);
				final LookupLocator[] expectedLocators = groupLocSetting.getExpectedLocators();
				m_expectedLocators.addAll(Arrays.asList(expectedLocators));
			}
		}
		return m_expectedLocators;
	}


   /**
    * Determines which expected locators we have not yet discovered!
    *
    * @return undiscovered expected locator set
    * @throws PreferencesException
    */
   public Set getUndiscoveredExpectedLocators()
    throws PreferencesException
   {
		final Set rv = new HashSet();
		
		final Set expectedLocators = getExpectedLocators();
		if ( null != expectedLocators   )   {
			rv.addAll(expectedLocators);
			// Every call re-queries the discovered registrars, so this part is always current even
			// though the expected set is cached.
			rv.removeAll(getDiscoveredLocators());
		}
		
		return rv;
	}

}
