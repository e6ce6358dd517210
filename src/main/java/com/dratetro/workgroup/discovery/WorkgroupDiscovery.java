package com.dratetro.workgroup.discovery;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jini.core.lookup.ServiceRegistrar;
import net.jini.discovery.DiscoveryEvent;
import net.jini.discovery.DiscoveryListener;
import net.jini.discovery.DiscoveryManagement;

/**
 * An instance of this class provides notification of discovered and discarded Media Console workgroup names.
 * If a Media Console workgroup is launched after an association has been made with this discovery instance,
 * a discovery notification will be given. If all Media Console instances serving a workgroup are shutdown
 * after an association has been made with this discovery instance, a discarded notification will be given.
 *
 */
public final class WorkgroupDiscovery
{
	private static final Logger s_logger = Logger.getLogger(WorkgroupDiscovery.class.toString());

	/**
	 * An interface to integrate method implementations for discovered and discarded notifications.
	 *
	 * @see WorkgroupDiscovery#addListener(com.dratetro.workgroup.discovery.WorkgroupDiscovery.IListener)
	 * @see WorkgroupDiscovery#removeListener
	 */
	public static interface IListener
	{
		/**
		 * Discovered method.
		 *
		 * @param workgroups Array of workgroup IDs that have just been discovered
		 */
		public void discovered(WorkgroupID[] workgroups);
		/**
		 * Discarded method.
		 *
		 * @param workgroups Array of workgroup IDs that have just been discarded
		 */
		public void discarded(WorkgroupID[] workgroups);
	}

	// Method to query discovered workgroups at anytime
	public WorkgroupID[] getWorkgroups()
	{
		// Returns a snapshot copy of the keys; later discoveries or discards do not change the
		// returned array.
		return (WorkgroupID[]) m_workgroups.keySet().toArray(new WorkgroupID[0]);
	}

	// Method to associate an implemented discovered and/or discarded methods with this discovery instance
	public void addListener(IListener listener)
	{
		if (null == listener)
		{
			throw new NullPointerException();
		}
		// The listener is added before the catch-up call, so a discovery task running meanwhile
		// may report a workgroup to it twice.
		m_listeners.add(listener);

		// Catchup
		if (!m_workgroups.isEmpty())
		{
			listener.discovered((WorkgroupID[]) m_workgroups.keySet().toArray(new WorkgroupID[0]));
		}
	}

	// Method to disassociate a previously associated discovered and/or discarded implementation
	public void removeListener(IListener listener)
	{
		if (null == listener)
		{
			throw new NullPointerException();
		}
		m_listeners.remove(listener);
	}

	/**
	 * Both collections are touched by the per-event task threads and by callers, hence the
	 * synchronized wrappers; iteration over them still needs care.
	 */
	private Set m_listeners = Collections.synchronizedSet(new HashSet());
	/**
	 * Maps each WorkgroupID to a Vector of registrar service IDs; a workgroup stays here while at
	 * least one registrar serving it is known.
	 */
	private Map m_workgroups = Collections.synchronizedMap(new HashMap());

	private DiscoveryManagement m_dm;


	/**
	 * @param dm DiscoveryManagement instance to use for registration of notification methods.
	 * @exception NullPointerException If dm is <code>null</code>.
	 */
	public WorkgroupDiscovery(DiscoveryManagement dm)
	{
		if (null == dm)
		{
			throw new NullPointerException();
		}
		m_dm = dm;
		// Each discovery or discard event is handed off to its own thread, so events may be
		// processed concurrently and out of order.
		m_dm.addDiscoveryListener(new WorkgroupDiscoveryListener());
	}


	private final class WorkgroupDiscoveryListener implements DiscoveryListener
	{
		public void discovered(DiscoveryEvent discoveryEvent)
		{
			// The task starts its own thread in its constructor; no reference needs to be kept.
			new WorkgroupDiscoveredTask(discoveryEvent);
		}
		public void discarded(DiscoveryEvent discoveryEvent)
		{
			new WorkgroupDiscardedTask(discoveryEvent);
		}
	}

	private final class WorkgroupDiscoveredTask implements Runnable
	{
		DiscoveryEvent discoveryEvent = null;
		public WorkgroupDiscoveredTask(DiscoveryEvent e)
		{
			discoveryEvent = e;
			new Thread(this).start();
		}
		public void run()
		{
			try
			{
				ServiceRegistrar[] foundRegistrars = discoveryEvent.getRegistrars();
			
				Set discoveredWorkgroups = new HashSet();

				for (int i = 0; i < foundRegistrars.length; ++i)
				{
					String[] workgroupNames = (String[]) discoveryEvent.getGroups().get(foundRegistrars[i]);
					for (int j = 0; j < workgroupNames.length; ++j)
					{
						WorkgroupID nuID = new WorkgroupID(workgroupNames[j]);
						
						// A workgroup is announced only when it is first seen; further registrars
						// for it are just recorded.
						synchronized (m_workgroups)
						{
							if ( m_workgroups.containsKey(nuID) )
							{
								if( ! ((Vector)m_workgroups.get(nuID)).contains(foundRegistrars[i].getServiceID()) )
								{
									((Vector)m_workgroups.get(nuID)).add(foundRegistrars[i].getServiceID());
								}
							}
							else
							{
								Vector toAdd = new Vector();
								toAdd.add(foundRegistrars[i].getServiceID());
								m_workgroups.put( nuID, toAdd );
								discoveredWorkgroups.add(nuID);
							}
						}
					}
				}
				
				// Listeners are called once per event with all newly seen workgroups, and not at
				// all if none are new.
				if ( !discoveredWorkgroups.isEmpty() )
				{
					Iterator announceList = Arrays.asList(m_listeners.toArray()).iterator();
					while (announceList.hasNext())
					{
						((IListener) announceList.next()).discovered( (WorkgroupID[]) discoveredWorkgroups.toArray(new WorkgroupID[0]) );
					}
				}
			}
			catch (Throwable e)
			{
				s_logger.log(Level.WARNING, "Problem while processing discovered event.", e);
			}
		}
	}

	private final class WorkgroupDiscardedTask implements Runnable
	{
		DiscoveryEvent discoveryEvent = null;
		public WorkgroupDiscardedTask(DiscoveryEvent e)
		{
			discoveryEvent = e;
			new Thread(this).start();
		}
		public void run()
		{
			try
			{
				ServiceRegistrar[] rmRegistrars = discoveryEvent.getRegistrars();

				Set rmWorkgroups = new HashSet();

				for (int i = 0; i < rmRegistrars.length; ++i)
				{
					String[] workgroupNames = (String[]) discoveryEvent.getGroups().get(rmRegistrars[i]);
					for (int j = 0; j < workgroupNames.length; ++j)
					{
						WorkgroupID rmID = new WorkgroupID(workgroupNames[j]);
						
						// The discard path skips a workgroup name that is not recorded as
						// discovered, so the remaining workgroups of this event are still handled.
						synchronized (m_workgroups)
						{
							if (!m_workgroups.containsKey(rmID))
							{
								continue;
							}
							if( ((Vector) m_workgroups.get(rmID)).contains(rmRegistrars[i].getServiceID()) )
							{
								((Vector) m_workgroups.get(rmID)).remove(rmRegistrars[i].getServiceID());
							}
							
							// A workgroup is reported discarded only when its last registrar is gone;
							// e.g. two registrars serving one group need two discards.
							if (((Vector) m_workgroups.get(rmID)).isEmpty())
							{
								m_workgroups.remove(rmID);
								rmWorkgroups.add(rmID);
							}
						}
					}
				}
				
				if (!rmWorkgroups.isEmpty())
				{
					Iterator announceList = Arrays.asList(m_listeners.toArray()).iterator();
					while (announceList.hasNext())
					{
						((IListener) announceList.next()).discarded( (WorkgroupID[]) rmWorkgroups.toArray(new WorkgroupID[0]) );
					}
				}
			}
			catch (Throwable e)
			{
				s_logger.log(Level.WARNING, "Problem while processing discarded event.", e);
			}
		}
	}
}
