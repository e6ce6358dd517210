package com.dratetro.workgroup.health.consumer;

/**
 * Told of the workgroup's list of required hosts whenever it is read or changes.
 */
interface IRequiredHostsChangeListener
{
	/**
	 * @param requiredHosts the host names now required, never null
	 */
	public void requiredHostsChanged( String[] requiredHosts );
}
