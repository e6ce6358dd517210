package com.dratetro.workgroup.remoting;

import java.io.File;
import java.io.IOException;
import java.rmi.RMISecurityManager;
import java.rmi.Remote;
import java.rmi.server.ExportException;
import java.rmi.server.SocketSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.logging.Logger;

import net.jini.config.ConfigurationException;
import net.jini.core.discovery.LookupLocator;
import net.jini.core.entry.Entry;
import net.jini.discovery.DiscoveryGroupManagement;
import net.jini.discovery.DiscoveryLocatorManagement;
import net.jini.discovery.DiscoveryManagement;
import net.jini.export.Exporter;
import net.jini.jeri.AbstractILFactory;
import net.jini.jeri.BasicJeriExporter;
import net.jini.lease.LeaseRenewalManager;
import net.jini.lookup.AvidJoinManagerFactory;
import net.jini.lookup.JoinManager;

/**
 * The (default) implementation for {@link IServiceRegistrant}.
 * 
 */
final class ServiceRegistrantImpl
	implements IServiceRegistrant
{
	private static final Logger		s_logger = Logger.getLogger(ServiceRegistrantImpl.class.getPackage().getName());
	private static final String		NL = System.getProperty("line.separator");

	/** 
	 * The structure for collating exporter objects into a single instance for caching.
	 */
	private static class Export
	{
		final Exporter	m_exporter;
		final Object	m_outerProxy; // The outer-proxy, if any
		final Remote	m_remoteProxy; // The remote proxy (returned by the exporter)
		final JoinManager m_joinMgr;
		
		Export(
			Exporter	exporter,	
			Object		outerProxy,
			Remote		remoteProxy,
			JoinManager	joinMgr)
			{
			m_exporter = exporter;
			m_outerProxy = outerProxy;
			m_remoteProxy = remoteProxy;
			m_joinMgr = joinMgr;
			}
	}
	
	/**
	 * Guards m_export and m_outerProxyFactory. Register, unregister and the getters all take this
	 * lock, so a registration is seen either whole or not at all.
	 */
	private final Object				m_mutex = new Object();
	
	private final Remote 				m_service;
	private ServiceConfigurationParameters	m_configParam;
	private ServiceConfiguration					m_config;
	private IOuterProxyFactory				m_outerProxyFactory = null;
	private Export								m_export = null;
	
	/**
	 * Create an instance of the service. 
	 * 
	 * <P>If you don't need a service ID prefix (see the description in 
	 * {@link ServiceConfiguration#ServiceConfiguration(String, ServiceConfigurationParameters, Configuration)} then you can use 
	 * {@link #ServiceRegistrantImpl(Remote, ServiceConfigurationParameters)} instead.
	 *
	 * @param service the service being registered.
	 * @param serviceIDPrefix the ServiceID prefix in the configuration file.
	 * @param configParam the service configuration parameters.
	 * @throws ConfigurationException if there is a problem with the Jini configuration.
	 * @see #ServiceRegistrantImpl(Remote, ServiceConfigurationParameters)
	 */
	public ServiceRegistrantImpl(
		Remote 						service, 
		String 						serviceIDPrefix,
	    ServiceConfigurationParameters	configParam)
		throws ConfigurationException
		{
		m_service = service;
		m_configParam = configParam;
	    m_config = new ServiceConfiguration(serviceIDPrefix, m_configParam);
		}
		
	/**
	 * Create an instance of the service. 
	 * 
	 * <P>Note: No service name is used, so the serviceID is only looked up (and preserved
	 * in a file) if the parameters specify a configuration component.
	 *
	 * @param service the service being registered.
	 * @param configParam the service configuration parameters.
	 * @throws ConfigurationException if there is a problem with the Jini configuration.
	 */
	public ServiceRegistrantImpl(
		Remote 							service,
		ServiceConfigurationParameters	configParam)
		throws ConfigurationException
		{
		m_service = service;
		m_configParam = configParam;
	    m_config = new ServiceConfiguration(null, m_configParam);
		}
	
	/**
	 * A factory object for creating an outer-proxy.
	 * 
	 * <P>Note: This functionality is only made available to other Avid Jini services - not 3rd parties. This is
	 * because we cannot guarantee any sort of compatibility - current or future - of the Jini service run-time configuration 
	 * for this instance and the outer-proxies we are using.
	 * 
	 * <p>This method never unregisters any already-registered service.
	 * 
	 * @param factory for creating outer proxies.
	 * @see #register()
	 * @see IOuterProxyFactory
	 */
	public final void setOuterProxyFactory(IOuterProxyFactory factory)
		{
		synchronized (m_mutex)
			{
			m_outerProxyFactory = factory;
			}
		}

	/**
	 * Returns the Jini configuration instance.
	 * 
	 * @return the Jini service configuration used by this instance.
	 */
	public final ServiceConfiguration getServiceConfiguration()
		{
		synchronized(m_mutex)
			{
			return m_config;
			}
		}

	/**
	 * Determines whether the service is currently registered.
	 * 
	 * @return <code>true</code> if the service is registered; <code>false</code> if not.
	 */
	public boolean isRegistered()
		{
		synchronized (m_mutex)
			{
			return null != m_export;
			}
		}
	  
	/**
	 * Returns the Jini join manager.
	 *
	 * @return the Jini join manager, or <code>null</code> if the service is not registered.
	 */
	public final JoinManager getJoinManager()
		{
		synchronized (m_mutex)
			{
			return null == m_export ? null : m_export.m_joinMgr;
			}
		}
	  
	/**
	 * Returns the Remote proxy object used to represent the service.
	 *
	 * @return the Remote proxy object used to represent the service, or <code>null</code>
	 * if the service is not registered.
	 */
	public Remote getRemoteProxy()
		{
		synchronized (m_mutex)
			{
			return null == m_export ? null : m_export.m_remoteProxy;
			}
		}
		
	/**
	 * Returns the outer-proxy object used to represent the service (if one is installed).
	 *
	 * @return the outer-proxy object used to represent the service, or <code>null</code>
	 * if the service is not registered.
	 */
	public Object getOuterProxy()
		{
		synchronized (m_mutex)
			{
			return null == m_export ? null : m_export.m_outerProxy;
			}
		}

	/**
	 * Registers the service.
	 * 
	 * <p>This method installs a new {@link RMISecurityManager} if no security manager is set.
	 *
	 * @throws RegistrationException if an error occurs.
	 * 
	 * @see #getJoinManager()
	 */
	public void register()
		throws RegistrationException
		{
		synchronized (m_mutex)
			{
			// The lock is reentrant, so calling isRegistered here is safe. It makes a second
			// register call fail rather than export the service twice.
			if (isRegistered())
				{
				throw new RegistrationException("Service is already registered.");
				}
			ensureSecurityManager();
			ServiceConfiguration 	config = getServiceConfiguration();
			try
				{
				// A new exporter per registration, because an exporter cannot be reused after
				// unexport.
				Exporter exporter = config.getNewExporter();
				register(exporter, null /*attrSets*/);
				}
			catch (RegistrationException e)
				{
				throw e;
				}
			catch (ConfigurationException e)
				{
				throw new RegistrationException("Registration failed due to configuration error.", e);
				}
			catch (Exception e)
				{
				throw new RegistrationException("Registration failed.  Details: " + e, e);
				}
			}
		}
		
	/**
	 * Unregister the service.
	 * 
	 * @see #register()
	 */
	public void unregister()
		{
		synchronized (m_mutex)
			{
			boolean bForceUnexport = false;
			if (null != m_export)
				{
				try
					{
					String sProxy = describeRegisteredProxy();
					s_logger.info("Beginning to unregister Jini service " + sProxy + ".");
					// The join manager is terminated before unexport, so lookup services stop
					// handing out the proxy before its endpoint goes away.
					m_export.m_joinMgr.terminate();
					// Should not need to force unexport since the
					// join manager and joining lookup service give the lease to the renewal
					// manager and nobody else.
					m_export.m_exporter.unexport(bForceUnexport);
					StringBuffer	msg = new StringBuffer();
					msg.append("Unregistering service " + sProxy + ".");
					msg.append(NL + "  serviceID=" + getServiceConfiguration().getServiceID().toString());
					s_logger.info(msg.toString());
					}
				finally
					{
					// Cleared in finally, so even a failed unexport leaves the object unregistered
					// and able to register again.
					m_export = null;
					}
				}
			}
		}
	
	private void register(
		Exporter 		exporter, 
		Entry[]			attrSets)
		throws RegistrationException, IOException
  	{
		s_logger.info("Beginning to register Jini service " + m_service.getClass().getName());
		synchronized (m_mutex)
			{
			// Ok we have everything we need - start managing the service
			ServiceConfiguration 	config = getServiceConfiguration();
			Entry[] allAttrs = config.getAttributes();
			if (null != attrSets)
				{
				// Add the service-specific attributes to the configuration attributes.
			   	// TODO Potential bug here: Entries with the same subtype
			   	// may occur (on the same machine), depending on the order
			   	// of the entries in the array.
			   	ArrayList listAttr = new ArrayList();
				// Config attributes come first and the extra sets are appended; no duplicates are
				// removed.
				listAttr.addAll(Arrays.asList(config.getAttributes()));
				listAttr.addAll(Arrays.asList(attrSets));
			   	allAttrs = (Entry[])listAttr.toArray(new Entry[0]); 
				}
			
			ensureSecurityManager();
			
			// Export the service - may return the original service
			Remote remoteProxy;
			try
			{
				remoteProxy = exporter.export(m_service);
				}
			catch(java.lang.IllegalStateException e)
			{
				// The exporter may have been used already, for example a static one shared through
				// the configuration.
				throw new RegistrationException("Could not export service. Verify exporter in configuration is not static.", e);
			}
			catch(java.rmi.server.SocketSecurityException e)
			{
				throw new RegistrationException("Could not export service. Insufficient permission to open server socket.", e);
			}
			catch(java.rmi.server.ExportException e)
			{
				throw new RegistrationException("Could not export service.", e);
			}
			Object outerProxy;
			if (null == m_outerProxyFactory)
				{
				// No outer proxy available
				outerProxy = remoteProxy;
				}
			else
				{
				// The factory is read under the lock, so a change made during registration applies
				// only to the next register.
				outerProxy = m_outerProxyFactory.createOuterProxy(remoteProxy, m_config);
				}
			// Join the service to the configured groups
			try
				{
				assert null != config.getConfiguration();
				// Reusing the discovery manager from the configuration may cause a problem at
				// the time we use the DiscoverListener to obtain the serviceID (for agent proxies).
				// You may need to provide a new discovery manager at this time and/or provide a way
				// of providing a new discovery manager for a ServiceConfiguration. 
				DiscoveryManagement discMgr = config.getDiscoveryManager();
				File[] files = null;
				try {
				// The codebase files may be null; the join manager receives null in that case.
				files = RemotingSetup.getInstance().getCodebaseSetup().getFilesOnCodebase();
				}
				catch (NullPointerException npe)
				{
					// This is expected if AS is not installed.
				}
				JoinManager joinMgr = AvidJoinManagerFactory.getInstance().createJoinManager(
					outerProxy, 
					allAttrs,
					config.getServiceID(),
					discMgr,
					new LeaseRenewalManager(),
					config.getConfiguration(),
					files);
				// m_export is set only after the join manager exists. A failure earlier leaves the
				// service unregistered, though the exporter is not unexported.
				m_export = new Export(
					exporter,
					outerProxy,
					remoteProxy,
					joinMgr);
				logRegistration(config, exporter, allAttrs);
				}
			catch (ConfigurationException e)
				{
				throw new RegistrationException("Service join failed due to configuration error.", e);
				}
			catch (IOException e)
				{
				throw new RegistrationException("Service join failed due to I/O exception.", e);
				}
			}
		}
	
	private void logRegistration(ServiceConfiguration config, Exporter exporter, Entry[] allAttrs)
		{
		DiscoveryManagement discMgr = config.getDiscoveryManager();
		// Log the descriptions of the attributes
		StringBuffer msg = new StringBuffer();
		msg.append("Registering service " + describeRegisteredProxy() + ".");
		msg.append(NL + "  serviceID=" + config.getServiceID().toString());
		if (config.getParameters() != null)
			{
			msg.append(NL + "  component=" + config.getParameters().getConfigurationComponent());
			}
		if (discMgr instanceof DiscoveryGroupManagement)
			{
			String[] groups = ((DiscoveryGroupManagement)discMgr).getGroups();
			msg.append(NL + "  groups=" + (null == groups ? "ALL_GROUPS" : arrayToString(groups)));
			}
		if (discMgr instanceof DiscoveryLocatorManagement)
			{
			LookupLocator[] locators = ((DiscoveryLocatorManagement)discMgr).getLocators();
			msg.append(NL + "  locators=" + arrayToString(locators));
			}
		msg.append(NL + "  attributes=" + arrayToString(allAttrs));
		if (exporter instanceof BasicJeriExporter
			&& ((BasicJeriExporter)exporter).getInvocationLayerFactory() instanceof AbstractILFactory)
			{
			msg.append(NL + "  remote interfaces=" + remoteInterfacesToString(m_service.getClass()));
			}
		s_logger.info(msg.toString());
		}
		
	private String describeRegisteredProxy()
		{
		synchronized (m_mutex)
			{
			StringBuffer msg = new StringBuffer();
			if (null == m_export)
				{
				msg.append("null");
				}
			else if (m_export.m_outerProxy == m_export.m_remoteProxy)
				{
				msg.append(m_service.getClass().getName());
				}
			else
				{
				msg.append(m_export.m_outerProxy.getClass().getName());
				msg.append("[" + m_service.getClass().getName() + "]");
				}
			return msg.toString();
			}
		}
	
	private static String arrayToString(Object[] array)
		{
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		// An empty array gives "{}"; a null array would throw.
		if (0 < array.length)
			{
			sb.append(array[0]);
			for (int i=1; i<array.length; ++i)
				{
				sb.append(",");
				sb.append(array[i]);
				}
			}
		sb.append("}");
		return sb.toString();
		}
		
	private void ensureSecurityManager() throws RegistrationException
		{
		try
			{
			// Only installs one when none is set, so an existing manager is never replaced.
			if (null == System.getSecurityManager())
				{
				System.setSecurityManager(new RMISecurityManager());
				}
			}
		catch (SecurityException e)
			{
			// ok if previous security manager has meanwhile been installed
			if (null == System.getSecurityManager())
				{
				throw new RegistrationException("Unexpected failure to set security manager.", e);
				}
			}
		}

	private static String remoteInterfacesToString(Class cls)
		{
		HashSet set = new HashSet();
		remoteInterfacesToStringAux(cls, set);
		// Class.toString prefixes "interface ", which is removed. For example "{interface a.B}"
		// becomes "{a.B}".
		return arrayToString(set.toArray()).replaceAll("interface ", "");
		}
	
	/**
	 * A HashSet removes interfaces repeated across the hierarchy. Interfaces that are only
	 * inherited by other interfaces are not included.
	 */
	private static void remoteInterfacesToStringAux(Class cls, HashSet set)
		{
		// Recurse to discover any remote interfaces via the superclass(es) first
		Class superclass = cls.getSuperclass();
		if (null != superclass)
			{
			remoteInterfacesToStringAux(superclass, set);
			}
		// Find the remote interfaces directly implemented by this class
		Class[] interfaces = cls.getInterfaces();
		for (int i=0; i<interfaces.length; ++i)
			{
			Class iface = interfaces[i];
			// The bare Remote marker is excluded; only its subinterfaces are listed.
			if (Remote.class.isAssignableFrom(iface)
				&& !iface.equals(Remote.class))
				{
				set.add(interfaces[i]);
				}
			}		
		}
	}
