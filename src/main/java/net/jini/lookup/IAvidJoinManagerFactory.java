package net.jini.lookup;

import java.io.File;
import java.io.IOException;

import net.jini.config.Configuration;
import net.jini.config.ConfigurationException;
import net.jini.core.entry.Entry;
import net.jini.core.lookup.ServiceID;
import net.jini.discovery.DiscoveryManagement;
import net.jini.lease.LeaseRenewalManager;

/**
 * Factory interface for creating AvidJoinManagers.
 */
public interface IAvidJoinManagerFactory {

	/**
	 * Create a new AvidJoinManager or base JoinManager object based on 
	 * property setting "net.jini.lookup.joinmanager.useAvidJoinManager".
	 *  
	 * @param serviceProxy The service's proxy
	 * @param attrSets The service's Entry array attributes
	 * @param serviceID ServiceID of the service or null if the manager is to obtain
	 *		the ServiceID from a registrar.
	 * @param discMgr The DiscoveryManager object used by the service for
	 *		discovery
	 * @param leaseMgr A lease manager which handles leases for this 
	 *		JoinManager and in addition allows the service to manage
	 *		other leases. If this parameter is null, a lease renewal manager
	 *		will be created.
	 * @param config The Configuration for the JoinManager.
	 * @param codebaseFiles Codebase files to export to the system managed webserver to be downloaded.
	 * 	  Can be null for no files to be uploaded.
	 *
	 * @throws IOException if there is an I/O problem.
	 * @throws ConfigurationException if there are problems with
	 *		the configuration.
	 */
	public JoinManager createJoinManager(
            Object serviceProxy,
            Entry[] attrSets,
            ServiceID serviceID,
            DiscoveryManagement discMgr,
            LeaseRenewalManager leaseMgr,
            Configuration config,
            File[] codebaseFiles)
                throws IOException, ConfigurationException;

}
