/*
 * Chooses between AvidJoinManager and the plain JoinManager from the useAvidJoinManager system
 * property, and records every manager it creates in one static list shared by all factory
 * instances. Adds to that list and the copy handed out by getJoinManagers both lock on the list
 * itself.
 */
package net.jini.lookup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.jini.config.Configuration;
import net.jini.config.ConfigurationException;
import net.jini.core.entry.Entry;
import net.jini.core.lookup.ServiceID;
import net.jini.discovery.DiscoveryManagement;
import net.jini.lease.LeaseRenewalManager;

/**
 * @see net.jini.lookup.AvidJoinManager
 */
public class AvidJoinManagerFactory implements IAvidJoinManagerFactory
{
	/**
	 * Read once when the class initialises, so changing the property later has no effect.
	 */
	private static final boolean s_useAvidJoinManager = Boolean.getBoolean("net.jini.lookup.joinmanager.useAvidJoinManager"); 
	private static final IAvidJoinManagerFactory s_instance = new AvidJoinManagerFactory();
	/**
	 * Entries are only ever added in this class, so every manager created stays referenced here.
	 */
	private static final ArrayList<JoinManager> s_joinManagerList = new ArrayList<JoinManager>();
	
	/**
	 * @return The shared AvidJoinManagerFactory instance. 
	 */
	public static IAvidJoinManagerFactory getInstance()
	{
		return s_instance;
	}
	
	/**
	 * @return A copy of the List of JoinManagers created, NEVER <code>null</code>.
	 */
	public static List<JoinManager> getJoinManagers()
	{
		synchronized (s_joinManagerList)
		{
			// Cloning under the lock gives callers a snapshot they can iterate or change without
			// affecting, or racing with, later additions.
			return (List<JoinManager>) s_joinManagerList.clone();
		}
	}

	
	/* (non-Javadoc)
	 * @see net.jini.lookup.IAvidJoinManagerFactory#createJoinManager(java.lang.Object, net.jini.core.entry.Entry[], net.jini.core.lookup.ServiceID, net.jini.discovery.DiscoveryManagement, net.jini.lease.LeaseRenewalManager, net.jini.config.Configuration, java.io.File[])
	 */
	public JoinManager createJoinManager(
			Object serviceProxy,
			Entry[] attrSets,
			ServiceID serviceID,
			DiscoveryManagement discMgr,
			LeaseRenewalManager leaseMgr,
			Configuration config,
			File[] codebaseFiles) throws IOException, ConfigurationException
	{
		JoinManager jm = s_useAvidJoinManager 
				? new AvidJoinManager(serviceProxy, attrSets, serviceID, discMgr, leaseMgr, config, codebaseFiles)
				: new JoinManager(serviceProxy, attrSets, serviceID, discMgr, leaseMgr, config);
				
		synchronized (s_joinManagerList)
		{
			s_joinManagerList.add(jm);
		}
		return jm; 
	}
}
