package com.dratetro.workgroup.redundancy.election;

import net.jini.config.Configuration;
import net.jini.config.ConfigurationException;
import net.jini.core.lookup.ServiceID;
import net.jini.core.lookup.ServiceTemplate;
import net.jini.lease.LeaseRenewalManager;

/**
 * The contract signed by the citizens of the PEP nation.
 *  
 */
@Deprecated
public interface IPEPCitizen
{
	/**
	 * Return the Service ID that should be used to register the citizen in the Nation.  
	 */
	public ServiceID getServiceID();
	
	/**
	 *  Return the template that all Citizens of the Nation  must use to browse for other citizens.
	 */
	public ServiceTemplate getServiceTemplate();
	
	/**
	 * The lease renewal manager that should be used by this Citizen.
	 */
	public LeaseRenewalManager getLeaseRenwalManager();

	/**
	 * Return the configuration that should be used by this Citizen
	 * 
	 * @throws ConfigurationException
	 */
	public Configuration getConfiguration() throws ConfigurationException;
	
	/**
	 * Verify that the functionality provided by this Citizen is operating correctly.
	 * Throw an exception if the Citizen detects any problem with itself that would cause it to be unable to provide functionality
	 * to a service client.
	 */
	public void verify();
}
