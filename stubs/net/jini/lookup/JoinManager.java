/*
 * Stand-in for net.jini.lookup.JoinManager of Jini 2.2 (net.jini:jsk-platform), which it shadows
 * on the class path. The project's AvidJoinManager (src/main/java/net/jini/lookup) overrides two
 * hooks, fixCodebaseAnnotation(ServiceRegistrar) and resetCodebaseAnnotation(), that the join
 * manager calls around each registration with a lookup service; the served JoinManager has no
 * such hooks. This replacement keeps the served class's public members that the project and
 * reggie call, and does the join itself: it registers the service with every lookup service the
 * discovery manager finds, keeps the registration leases renewed through the
 * LeaseRenewalManager, applies attribute changes to every registration, and cancels the leases
 * on terminate().
 */
package net.jini.lookup;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.sun.jini.lookup.entry.LookupAttributes;

import net.jini.config.Configuration;
import net.jini.config.ConfigurationException;
import net.jini.config.EmptyConfiguration;
import net.jini.core.entry.Entry;
import net.jini.core.lease.Lease;
import net.jini.core.lookup.ServiceID;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.core.lookup.ServiceRegistration;
import net.jini.discovery.DiscoveryEvent;
import net.jini.discovery.DiscoveryListener;
import net.jini.discovery.DiscoveryManagement;
import net.jini.discovery.LookupDiscoveryManager;
import net.jini.lease.LeaseRenewalManager;

/**
 * Registers a service with the lookup services found by a discovery manager and keeps it
 * registered until {@link #terminate()}.
 */
public class JoinManager
{
	private static final Logger s_logger = Logger.getLogger("net.jini.lookup.JoinManager");

	private final Object m_lock = new Object();
	private Object m_service;
	private Entry[] m_attrSets;
	private ServiceID m_serviceID;
	private final ServiceIDListener m_callback;
	private final DiscoveryManagement m_discMgr;
	private final boolean m_ownDiscMgr;
	private final LeaseRenewalManager m_leaseMgr;
	private final Map<ServiceRegistrar, ServiceRegistration> m_joinSet = new HashMap<ServiceRegistrar, ServiceRegistration>();
	private boolean m_terminated = false;

	private final DiscoveryListener m_listener = new DiscoveryListener() {
		public void discovered(DiscoveryEvent e)
		{
			ServiceRegistrar[] regs = e.getRegistrars();
			for (int i = 0; i < regs.length; i++)
			{
				register(regs[i]);
			}
		}

		public void discarded(DiscoveryEvent e)
		{
			ServiceRegistrar[] regs = e.getRegistrars();
			for (int i = 0; i < regs.length; i++)
			{
				ServiceRegistration reg;
				synchronized (m_lock)
				{
					reg = m_joinSet.remove(regs[i]);
				}
				if (null != reg)
				{
					removeLease(reg.getLease());
				}
			}
		}
	};

	public JoinManager(Object serviceProxy, Entry[] attrSets, ServiceIDListener callback,
		DiscoveryManagement discoveryMgr, LeaseRenewalManager leaseMgr) throws IOException
	{
		this(serviceProxy, attrSets, null, callback, discoveryMgr, leaseMgr, null);
	}

	public JoinManager(Object serviceProxy, Entry[] attrSets, ServiceIDListener callback,
		DiscoveryManagement discoveryMgr, LeaseRenewalManager leaseMgr, Configuration config)
		throws IOException, ConfigurationException
	{
		this(serviceProxy, attrSets, null, callback, discoveryMgr, leaseMgr, config);
	}

	public JoinManager(Object serviceProxy, Entry[] attrSets, ServiceID serviceID,
		DiscoveryManagement discoveryMgr, LeaseRenewalManager leaseMgr) throws IOException
	{
		this(serviceProxy, attrSets, serviceID, null, discoveryMgr, leaseMgr, null);
	}

	public JoinManager(Object serviceProxy, Entry[] attrSets, ServiceID serviceID,
		DiscoveryManagement discoveryMgr, LeaseRenewalManager leaseMgr, Configuration config)
		throws IOException, ConfigurationException
	{
		this(serviceProxy, attrSets, serviceID, null, discoveryMgr, leaseMgr, config);
	}

	private JoinManager(Object serviceProxy, Entry[] attrSets, ServiceID serviceID,
		ServiceIDListener callback, DiscoveryManagement discoveryMgr, LeaseRenewalManager leaseMgr,
		Configuration config) throws IOException
	{
		if (null == serviceProxy)
		{
			throw new NullPointerException("serviceProxy");
		}
		m_service = serviceProxy;
		m_attrSets = (null == attrSets) ? new Entry[0] : attrSets.clone();
		m_serviceID = serviceID;
		m_callback = callback;
		if (null == config)
		{
			config = EmptyConfiguration.INSTANCE;
		}
		try
		{
			// A null discovery manager means: discover the lookup services of the public group.
			m_ownDiscMgr = (null == discoveryMgr);
			m_discMgr = m_ownDiscMgr ? new LookupDiscoveryManager(new String[] { "" }, null, null, config) : discoveryMgr;
			m_leaseMgr = (null == leaseMgr) ? new LeaseRenewalManager(config) : leaseMgr;
		}
		catch (ConfigurationException e)
		{
			// Unlike Jini's JoinManager, which throws ConfigurationException for a bad
			// configuration, this stub wraps it in an IOException, so the public constructors
			// never throw ConfigurationException.
			throw new IOException("Configuration error: " + e, e);
		}
		m_discMgr.addDiscoveryListener(m_listener);
	}

	/**
	 * Called before the service is registered with the given lookup service. Does nothing here.
	 */
	protected void fixCodebaseAnnotation(ServiceRegistrar registrar)
	{
	}

	/**
	 * Called after a registration, to undo {@link #fixCodebaseAnnotation(ServiceRegistrar)}.
	 * Does nothing here.
	 */
	protected void resetCodebaseAnnotation()
	{
	}

	private void register(ServiceRegistrar registrar)
	{
		ServiceRegistration reg;
		synchronized (m_lock)
		{
			if (m_terminated || m_joinSet.containsKey(registrar))
			{
				return;
			}
			ServiceItem item = new ServiceItem(m_serviceID, m_service, m_attrSets);
			try
			{
				fixCodebaseAnnotation(registrar);
				try
				{
					reg = registrar.register(item, Lease.FOREVER);
				}
				finally
				{
					resetCodebaseAnnotation();
				}
			}
			catch (RemoteException e)
			{
				s_logger.log(Level.WARNING, "Could not register with lookup service " + registrar, e);
				m_discMgr.discard(registrar);
				return;
			}
			m_joinSet.put(registrar, reg);
			if (null == m_serviceID)
			{
				m_serviceID = reg.getServiceID();
				if (null != m_callback)
				{
					m_callback.serviceIDNotify(m_serviceID);
				}
			}
		}
		m_leaseMgr.renewUntil(reg.getLease(), Lease.FOREVER, null);
	}

	private void removeLease(Lease lease)
	{
		try
		{
			m_leaseMgr.remove(lease);
		}
		catch (Exception e)
		{
			// The lease is not managed (any more), which is what is wanted.
		}
		try
		{
			lease.cancel();
		}
		catch (Exception e)
		{
			// The lease has expired or the lookup service is gone.
		}
	}

	public DiscoveryManagement getDiscoveryManager()
	{
		return m_discMgr;
	}

	public LeaseRenewalManager getLeaseRenewalManager()
	{
		return m_leaseMgr;
	}

	/**
	 * @return the lookup services the service is registered with.
	 */
	public ServiceRegistrar[] getJoinSet()
	{
		synchronized (m_lock)
		{
			return m_joinSet.keySet().toArray(new ServiceRegistrar[0]);
		}
	}

	public Entry[] getAttributes()
	{
		synchronized (m_lock)
		{
			return m_attrSets.clone();
		}
	}

	public void addAttributes(Entry[] attrSets)
	{
		addAttributes(attrSets, false);
	}

	public void addAttributes(Entry[] attrSets, boolean checkSC)
	{
		// Unlike Jini's JoinManager, this stub throws no IllegalStateException after terminate(),
		// and it updates each lookup service in turn while holding the lock, not in the
		// background.
		synchronized (m_lock)
		{
			m_attrSets = LookupAttributes.add(m_attrSets, attrSets, checkSC);
			for (Iterator<ServiceRegistration> it = registrations().iterator(); it.hasNext();)
			{
				ServiceRegistration reg = it.next();
				try
				{
					reg.addAttributes(attrSets);
				}
				catch (Exception e)
				{
					s_logger.log(Level.WARNING, "Could not add attributes at a lookup service", e);
				}
			}
		}
	}

	public void setAttributes(Entry[] attrSets)
	{
		synchronized (m_lock)
		{
			// The same holds here and in modifyAttributes: there is no terminated check, and a
			// failure at a lookup service is only logged.
			m_attrSets = attrSets.clone();
			for (Iterator<ServiceRegistration> it = registrations().iterator(); it.hasNext();)
			{
				ServiceRegistration reg = it.next();
				try
				{
					reg.setAttributes(attrSets);
				}
				catch (Exception e)
				{
					s_logger.log(Level.WARNING, "Could not set attributes at a lookup service", e);
				}
			}
		}
	}

	public void modifyAttributes(Entry[] attrSetTemplates, Entry[] attrSets)
	{
		modifyAttributes(attrSetTemplates, attrSets, false);
	}

	public void modifyAttributes(Entry[] attrSetTemplates, Entry[] attrSets, boolean checkSC)
	{
		synchronized (m_lock)
		{
			m_attrSets = LookupAttributes.modify(m_attrSets, attrSetTemplates, attrSets, checkSC);
			for (Iterator<ServiceRegistration> it = registrations().iterator(); it.hasNext();)
			{
				ServiceRegistration reg = it.next();
				try
				{
					reg.modifyAttributes(attrSetTemplates, attrSets);
				}
				catch (Exception e)
				{
					s_logger.log(Level.WARNING, "Could not modify attributes at a lookup service", e);
				}
			}
		}
	}

	public void replaceRegistration(Object serviceProxy)
	{
		replaceRegistration(serviceProxy, null);
	}

	public void replaceRegistration(Object serviceProxy, Entry[] attrSets)
	{
		ServiceRegistrar[] regs;
		synchronized (m_lock)
		{
			m_service = serviceProxy;
			if (null != attrSets)
			{
				m_attrSets = attrSets.clone();
			}
			regs = getJoinSet();
			for (int i = 0; i < regs.length; i++)
			{
				removeLease(m_joinSet.remove(regs[i]).getLease());
			}
		}
		for (int i = 0; i < regs.length; i++)
		{
			register(regs[i]);
		}
	}

	/**
	 * Cancels the registrations and stops discovering; a discovery manager made here is
	 * terminated.
	 */
	public void terminate()
	{
		List<ServiceRegistration> regs;
		synchronized (m_lock)
		{
			if (m_terminated)
			{
				return;
			}
			m_terminated = true;
			regs = registrations();
			m_joinSet.clear();
		}
		m_discMgr.removeDiscoveryListener(m_listener);
		for (ServiceRegistration reg : regs)
		{
			removeLease(reg.getLease());
		}
		if (m_ownDiscMgr)
		{
			m_discMgr.terminate();
		}
	}

	private List<ServiceRegistration> registrations()
	{
		return new ArrayList<ServiceRegistration>(m_joinSet.values());
	}
}
