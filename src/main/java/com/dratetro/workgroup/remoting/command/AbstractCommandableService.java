/*
 * Base for non-redundant services that run commands: it passes the configuration to
 * AbstractServiceImpl and installs an outer proxy factory only when one is supplied.
 */
package com.dratetro.workgroup.remoting.command;

import com.dratetro.workgroup.remoting.AbstractServiceImpl;
import com.dratetro.workgroup.remoting.IOuterProxyFactory;
import com.dratetro.workgroup.remoting.ServiceConfigurationParameters;

import net.jini.config.ConfigurationException;

public abstract class AbstractCommandableService extends AbstractServiceImpl implements
		ICommandable
{
	public AbstractCommandableService(ServiceConfigurationParameters configParam,
	        IOuterProxyFactory outerProxyFactory) throws ConfigurationException
	{
	    super(configParam);

		// A null factory skips the setter and leaves the inherited setting unchanged.
		if (null != outerProxyFactory)
		{
		    setOuterProxyFactory(outerProxyFactory);
		}
	}
}
