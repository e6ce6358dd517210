package com.dratetro.workgroup.redundancy.election;

import com.dratetro.workgroup.redundancy.election.event.IPEPNationListener;
import com.dratetro.workgroup.redundancy.election.event.PEPNationEvent;
import com.sun.jini.thread.WakeupManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.rmi.MarshalledObject;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jini.config.Configuration;
import net.jini.config.ConfigurationException;
import net.jini.core.entry.Entry;
import net.jini.core.event.EventRegistration;
import net.jini.core.event.RemoteEvent;
import net.jini.core.event.RemoteEventListener;
import net.jini.core.event.UnknownEventException;
import net.jini.core.lease.UnknownLeaseException;
import net.jini.core.lookup.ServiceEvent;
import net.jini.core.lookup.ServiceID;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceMatches;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.core.lookup.ServiceRegistration;
import net.jini.core.lookup.ServiceTemplate;
import net.jini.export.Exporter;
import net.jini.jeri.BasicILFactory;
import net.jini.jeri.BasicJeriExporter;
import net.jini.jeri.tcp.TcpServerEndpoint;
import net.jini.lease.LeaseListener;
import net.jini.lease.LeaseRenewalEvent;
import net.jini.lease.LeaseRenewalManager;

/**
 * Handles election, maintainence, and destruction of a President in a workgroup.
 * A workgroup begins with no president.  When the first citizen is born, it is made
 * president after a period of time has elapsed.  When more citizens are born, their
 * unique IDs, weights, and start times determine which citizen should be president.
 * When the president dies, an election is held and the citizen with the highest weight
 * (or earliest start time, then lowest unique citizen ID, in the case of a tie), becomes
 * the president after a designated time.
 */
@Deprecated
public class
    PEPManager
    implements RemoteEventListener, LeaseListener, Serializable
{
    private static final String COMPONENT_NAME = "com.dratetro.workgroup.redundancy.manager";
    static final int MAX_MATCHES = 100;
    static final int ST_STARTING = 0;
    static final int ST_CITIZEN = 1;
    static final int ST_PRESIDENT = 2;
    static final int ST_ELECTING = 3;
    static final int ST_WAITING = 4;
    
    private static final long STARTUP_TIME = 2 * 1000L;
    private static final long ELECTION_TIME = 2 * 1000L;
    private static final long WAIT_TIME = 4 * 1000L;
    private static final long HEARTBEAT_TIME = 3 * 1000L;
    private static final int HEARTBEAT_LIMIT = 2;
    private static final InetSocketAddress HEARTBEAT_ADDRESS = 
        new InetSocketAddress("236.1.9.77", 1155);

    /** My service attributes */
	final PEPServiceEntry
        m_entry;
    
    /** Citizen whose lifetime corresponds to mine */
    IPEPCitizen
        m_citizen;
    
    /** Notifications sent here */
    IPEPNationListener
        m_listener;

    /** Cache attributes here for lookups */
    PEPServiceEntry
        m_entryTmpl;
    
	/** Notification template */
	ServiceTemplate
		m_notifTmpl;

    /** Proxy for this */
    Exporter
        m_exporter;
    
    Remote
        m_proxy;
	
	/** ServiceRegistrars in which we are registered, mapped to corresponding
     *  ServiceRegistration */
	HashMap
		m_regs;
	
    /** Event registrations with the registrars we are listening to */
    ArrayList
        m_ers;
    
	/** Manages the leases that we hold for our notifications */
	LeaseRenewalManager
		m_lrm;
    
    /** List of events waiting for publication */
    ArrayList
        m_eventQueue;

    /** Thread for firing election events */
    Thread
        m_eventThread;

    /** Service IDs to ignore */
    ArrayList
        m_ignoreSIDs;
    
    /** Who I think I am */
    int
        m_state;

    /** Ticket associated with the current round */
    WakeupManager
        m_timer;
    WakeupManager.Ticket
        m_ticket;
    long
        m_tmoImmigrant,
        m_tmoElection,
        m_tmoWaiting;
    
    /** Who I think is president */
    ServiceID
        m_sidPresident;
    int
        m_weightPresident;
    long
        m_startTimePresident;

    /** For sending and receiving heartbeats */
    InetSocketAddress
        m_addr;
    long
        m_tmoHeartbeat;
    int
        m_heartbeatCount;
    int
        m_healthPresident;
    MulticastSocket
        m_socket;
    DatagramPacket
        m_packet,
        m_packetReceived;
    Thread
        m_heartbeatThread;
    
    /**
	 * Creates an instance of <code>PEPManager</code> and publishes
	 * the service.
	 *
	 * @param	nation
	 *          Name of the nation to join.
	 *
     * @param   citizen
     *          Service that corresponds to the lifetime of this.
     *
     * @param   listener
     *          Listens for nation events.  May be null.
     */
    public
    PEPManager(
        String nation,
        IPEPCitizen citizen,
        IPEPNationListener listener
        )
    throws IOException
    {
        // A listener may be null
        m_citizen = citizen;
        m_listener = listener;

        // Forms all but the ServiceID
		m_entry = new PEPServiceEntry(nation, 10);

        // Initialize other members of this
        m_regs = new HashMap();
        m_ers = new ArrayList();
        m_state = ST_STARTING;
        m_ignoreSIDs = new ArrayList();
        
        // Allow the user's listener to receive events in another thread
        if (null != m_listener)
        {
            m_eventQueue = new ArrayList();
            m_eventThread = new Thread(
                new Runnable()
                {
                    public void run()
                    {
                        fireEvents();
                    }
                }
                );
            m_eventThread.setDaemon(true);
            m_eventThread.start();
        }
                
        // Get information from the citizen
        Configuration config = null;
        // Any failure to get the configuration is treated the same as having none, so the built-in
        // timing and address defaults are used.
        try{ config = citizen.getConfiguration(); } catch (Throwable th) {}
        setTimingParameters(config);
        // A heartbeat timeout of zero or less turns off multicast heartbeats completely: no socket
        // and no heartbeat thread are created.
        if (m_tmoHeartbeat > 0)
        {
            try
            {
                if (null == config)
                {
                    m_addr = HEARTBEAT_ADDRESS;
                }
                else
                {
                    m_addr = (InetSocketAddress)config.getEntry(
                        COMPONENT_NAME, "heartbeatAddress",
                        InetSocketAddress.class
                        );
                }
            }
            catch (ConfigurationException ex)
            {
                m_addr = HEARTBEAT_ADDRESS;
            }
            // The socket is bound to the group port before joining, so it receives every heartbeat
            // sent to that port by members of any group.
            MulticastSocket msocket = new MulticastSocket(m_addr.getPort());
            msocket.joinGroup(m_addr.getAddress());
            m_socket = msocket;
            // A 1 ms timeout makes receive almost non-blocking, so heartbeat() can drain the
            // socket while holding the m_entry lock without stalling other threads.
            m_socket.setSoTimeout(1);
            m_heartbeatThread = new Thread(
                new Runnable()
                {
                    public void run()
                    {
                        heartbeat();
                    }
                }
                );
            m_heartbeatThread.setDaemon(true);
            m_heartbeatThread.start();
        }

        // Get a LeaseRenewalManager from the host, if possible, or make one
        m_timer = new WakeupManager(new WakeupManager.ThreadDesc(null, true));
        // The misspelled accessor is the one the citizen interface provides; any failure falls
        // back to a private LeaseRenewalManager.
        try{ m_lrm = citizen.getLeaseRenwalManager(); } catch (Throwable th) {m_lrm = null;}
        if (null == m_lrm)
        {
            s_logger.info("Citizien did not have a LeaseRenewalManager.  Creating one...");
            m_lrm = new LeaseRenewalManager();
        }

        // Upon creation, build one template for use during the lifetime of this
        buildNotifyTemplate();

        // Create the proxy
        m_exporter = new BasicJeriExporter(
            TcpServerEndpoint.getInstance(0),
            new BasicILFactory()
            );
        // The exported proxy, not this, is what registrars call back through notify(RemoteEvent);
        // it must exist before addServiceRegistration is called.
        m_proxy = m_exporter.export(this);
        
        if (s_logger.isLoggable(Level.INFO))
        {
            s_logger.info(
                "PEPManager: nation=" + nation + ", sid=" + m_citizen.getServiceID()
                );
        }
        if (s_logger.isLoggable(Level.FINER))
        {
            s_logger.finer("Startup Timeout: " + m_tmoImmigrant);
            s_logger.finer("Election Duration: " + m_tmoElection);
            s_logger.finer("Wait For President Timeout: " + m_tmoWaiting);
        }
    }

    void setTimingParameters(Configuration config)
    {
        if (null == config)
        {
            m_tmoImmigrant = STARTUP_TIME;
            m_tmoElection = ELECTION_TIME;
            m_tmoWaiting = WAIT_TIME;
            m_tmoHeartbeat = HEARTBEAT_TIME;
            m_heartbeatCount = HEARTBEAT_LIMIT;
        }
        else
        {
            try
            {
                m_tmoImmigrant = ((Long)config.getEntry(
                    COMPONENT_NAME, "startupTimeout",
                    Long.class
                    )).longValue();
            }
            catch (ConfigurationException ex)
            {
                m_tmoImmigrant = STARTUP_TIME;
            }
            try
            {
                m_tmoElection = ((Long)config.getEntry(
                    COMPONENT_NAME, "electionDuration",
                    Long.class
                    )).longValue();
            }
            catch (ConfigurationException ex)
            {
                m_tmoElection = ELECTION_TIME;
            }
            try
            {
                m_tmoWaiting = ((Long)config.getEntry(
                    COMPONENT_NAME, "waitForPresidentTimeout",
                    Long.class
                    )).longValue();
            }
            catch (ConfigurationException ex)
            {
                m_tmoWaiting = WAIT_TIME;
            }
            try
            {
                m_tmoHeartbeat = ((Long)config.getEntry(
                    COMPONENT_NAME, "heartbeatTimeout",
                    Long.class
                    )).longValue();
            }
            catch (ConfigurationException ex)
            {
                m_tmoHeartbeat = HEARTBEAT_TIME;
            }
            try
            {
                m_heartbeatCount = ((Integer)config.getEntry(
                    COMPONENT_NAME, "heartbeatCount",
                    Integer.class
                    )).intValue();
            }
            catch (ConfigurationException ex)
            {
                m_heartbeatCount = HEARTBEAT_LIMIT;
            }
        }
        // The heartbeat period must be shorter than the wait for a president, or a waiting citizen
        // could time out before it has a chance to hear one beat; when the configuration breaks
        // this, both fall back to the defaults.
        if (m_tmoHeartbeat >= m_tmoWaiting)
        {
            m_tmoWaiting = WAIT_TIME;
            m_tmoHeartbeat = HEARTBEAT_TIME;
        }
    }
    
    /**
     * Cleans up all resources used by this.
     */
    public void
    terminate()
    {
        m_terminated = true;
        
        if (s_logger.isLoggable(Level.INFO))
        {
            s_logger.info(
                "Terminating, nation=" + m_entry.m_nation + ", sid=" + m_citizen.getServiceID()
                );
        }
        
        // All teardown happens under the election lock so no timer or heartbeat step can run
        // halfway through it; the keys are copied first because removeServiceRegistration changes
        // m_regs.
        synchronized(m_entry)
        {
            if (null != m_exporter)
            {
				// 'true' forces the unexport even if calls are in progress
				m_exporter.unexport(true);
            }
			m_exporter = null;
            m_proxy = null;

            stopTimer();
            
            // Stop the event firing thread
            if (null != m_eventThread)
            {
                m_eventThread.interrupt();
            }

            // Terminate the heartbeat threads
            if (null != m_heartbeatThread)
            {
                m_heartbeatThread.interrupt();
            }
            // Stopping the WakeupManager ends its threads; the manager cannot be restarted after
            // terminate().
            m_timer.cancelAll();
            m_timer.stop();
            if (null != m_socket)
            {
                m_socket.close();
            }
            
			Object[] regs = m_regs.keySet().toArray();
			for (int i = 0; i < regs.length; ++i)
			{
				ServiceRegistrar reg = (ServiceRegistrar)regs[i];
				try
                {
                    removeServiceRegistration(reg);
                }
                catch(Exception ex)
                {
                    logThrow("terminate", ex);
                }
			}
            m_regs.clear();
		}
    }
    
    /**
	 * Builds a lookup template for citizens in a given nation.
	 *
	 * @param	base
	 *          Base template to be used as a beginning point.  May not be null.
     *
     * @param   nation
     *          Name of the nation in which we want to find citizens.  May not be null.
     *
     * @param   presidentOnly
     *          True if only the president should be found.
     *          
     * @return	Template which finds citizens in the specified nation.
	 */
	public static ServiceTemplate
	buildLookupTemplate(
		ServiceTemplate base,
		String nation,
		boolean presidentOnly
        )
	{
        // Forms all but the ServiceID
		PEPServiceEntry entry = new PEPServiceEntry(nation);

        // Create a new template, the base serviceIDs and the base service types
		ServiceTemplate template = new ServiceTemplate(
			null, base.serviceTypes, base.attributeSetTemplates);
		// The president flag narrows the match to entries that publish themselves as president; a
		// null field in a template entry matches any value.
		if (presidentOnly)
		{
			entry.m_isPresident = new Boolean(true);
		}
		
		Entry[] attributes = null;
		if (null == base.attributeSetTemplates)
		{
			attributes = new Entry[1];
			attributes[0] = entry;
		}
		else
		{
			attributes = new Entry[base.attributeSetTemplates.length + 1];
			System.arraycopy(
				base.attributeSetTemplates, 0,
				attributes, 0,
				base.attributeSetTemplates.length
				);
			attributes[base.attributeSetTemplates.length] = entry;
		}
		template.attributeSetTemplates = attributes;
		return template;
	}
    void
	buildNotifyTemplate()
	{
        ServiceTemplate
            tmpl = null;
        
        try
        {
            tmpl = m_citizen.getServiceTemplate();
        }
        catch (Throwable e)
        {
            tmpl = new ServiceTemplate(
                null, new Class[] {m_citizen.getClass()}, null
                );
        }
		// m_entryTmpl holds only the nation, so it matches this node's entry whatever its weight
		// or state; updateServiceAttributes relies on that.
		m_entryTmpl = new PEPServiceEntry(m_entry.m_nation);
		m_notifTmpl = new ServiceTemplate(
			null, tmpl.serviceTypes, tmpl.attributeSetTemplates
			);
		Entry[] attributes = null;
		if (null == tmpl.attributeSetTemplates)
		{
			attributes = new Entry[1];
			attributes[0] = m_entryTmpl;
		}
		else
		{
			attributes = new Entry[tmpl.attributeSetTemplates.length + 1];
			System.arraycopy(
				tmpl.attributeSetTemplates, 0,
				attributes, 0,
				tmpl.attributeSetTemplates.length
				);
			attributes[tmpl.attributeSetTemplates.length] = m_entryTmpl;
		}
		m_notifTmpl.attributeSetTemplates = attributes;
    }
    
    /**
     * Sets the weight of this. and remotely updates it for all registrars.
     *
	 * The default weight is 10
     *
     * @param	weight
     *          The new weight of this.
     *
     * @throws	IOException
     *          A communication error occurred with at least one service registrar.
     *
     * @throws	UnknownLeaseException
     *          A lease was lost with remotely updating the weight.
     */
    public void
    setWeight(
        int weight)
    throws IOException, UnknownLeaseException
    {
        synchronized(m_entry)
        {
            // Changing weight during an election or a wait would change the ranking in the middle
            // of a decision, so it is refused.
            if (ST_ELECTING == m_state || ST_WAITING == m_state)
            {
                throw new IllegalStateException(
                    "Cannot change the citizen's weight during elections"
                    );
            }
            
            int oldWeight = m_entry.m_weight;
            m_entry.m_weight = new Integer(weight);

            if (ST_STARTING == m_state)
            {
                // We haven't started yet, so no election is necessary
                updateServiceAttributes();
            }
            else
            {
                // Determine if the weight change is of such magnitude that
                // we become citizen or president
                boolean
                    doElection = false;
                if (ST_PRESIDENT == m_state)
                {
                    m_weightPresident = weight;
                    // A president that lowers its weight may no longer be the best, so it runs an
                    // election; raising it just republishes the attributes.
                    doElection = weight < oldWeight;
                    if (!doElection)
                    {
                        updateServiceAttributes();
                    }
                }
                else
                {
                    // For a non-president the election is decided before the attributes are
                    // published, so the comparison uses the new weight against the recorded
                    // president.
                    doElection = shouldBePresident(m_citizen.getServiceID(), m_entry);
                    updateServiceAttributes();
                }
                if (doElection)
                {
                    startElection(true);
                }
            }
        }
    }
    
    /**
     * Returns the nation this citizen is part of.
     *
     * @return	Nation this citizen is part of.
     */
    public String
    getNation()
    {
        return m_entry.m_nation;
    }
    
    /**
     * Returns the weight of this citizen.
     *
     * @return	Weight of this citizen.
     */
    public int
    getWeight()
    {
        synchronized(m_entry)
        {
            return m_entry.m_weight;
        }
    }

    /**
     * Returns the start time of this citizen.
     *
     * @return	Start time of this citizen.
     */
    public long
    getStartTime()
    {
        return m_entry.m_startTime;
    }

	/**
	 * Returns a nation's president, or null.
	 *
	 * @return	Nation's president, or <code>null</code>.
	 *
     * @throws	RemoteException
     *          A remote exception occurred while fetching the president.
     *
     */
    public Object
    getPresident()
    throws RemoteException
    {
        synchronized(m_entry)
        {
            // Only a settled state has a trustworthy president ID; during startup, an election or
            // a wait this returns null.
            if (ST_CITIZEN != m_state &&
                ST_PRESIDENT != m_state)
            {
                return null;
            }
            
            ServiceTemplate
                t = new ServiceTemplate(m_sidPresident, null, null);
            Object
                president = null;
    
            Iterator i = m_regs.keySet().iterator();
            while (i.hasNext())
            {
                ServiceRegistrar sr = (ServiceRegistrar)i.next();
                // The first registrar that knows the president wins; null means none of them has
                // it registered.
                president = sr.lookup(t);
                if (null != president)
                {
                    break;
                }
            }
            return president;
        }
    }

    /**
     * Add a Registration with a Registrar and listen to it for citizens
     * of our nation.
     *
     * @param   reg
     *          Service registrar to be added.
     *
     * @param   sr
     *          Service registration obtained from adding this to the Service
     *          registrar with the service.addRegistration method.
     *
     * @throws  IOException
     *          Communication error occurred while adding the service.
     *
     * @throws  UnknownLeaseException
     *          Lease associated with supplied ServiceRegistration is unknown, or
     *          the specified ServiceRegistrar is not involved in a duration-based
     *          lease associated with this ServiceRegistration.
     */
    public void
    addServiceRegistration(
        ServiceRegistrar reg,
        ServiceRegistration sr)
    throws IOException, UnknownLeaseException
    {
        if (s_logger.isLoggable(Level.INFO))
        {
            s_logger.info("Adding new registration: " + reg.getLocator());
        }

        synchronized(m_entry)
        {
            // A registrar may be added only once, since its registration and event lease are
            // tracked per registrar.
            if (m_regs.containsKey(reg))
            {
                throw new IllegalArgumentException("Already registed with this registrar");
            }
            m_regs.put(reg, sr);
            
            // This will update the president with our new attributes
            sr.addAttributes(new Entry[] {m_entry});
    
            MarshalledObject handback = new MarshalledObject(reg);
            EventRegistration er = reg.notify(
                m_notifTmpl, ServiceRegistrar.TRANSITION_MATCH_NOMATCH |
                    ServiceRegistrar.TRANSITION_NOMATCH_MATCH |
                    ServiceRegistrar.TRANSITION_MATCH_MATCH,
                (RemoteEventListener)m_proxy,
                handback,
                -1
                );
            m_ers.add(er);
            // Event leases are renewed indefinitely; a failed renewal reaches
            // notify(LeaseRenewalEvent) through this listener.
            m_lrm.renewFor(er.getLease(), Long.MAX_VALUE, this);

            // If I'm starting up, see if I can find the election winner
            if (ST_STARTING == m_state)
            {
                findPresident();

                // See if I can still start an election
                if (ST_STARTING == m_state &&
                    null == m_ticket)
                {
                    startTimer(m_tmoImmigrant);
                }
            }
        }
    }
    void
    findPresident()
    throws IOException, UnknownLeaseException
    {
        assert(Thread.holdsLock(m_entry));
        assert(null == m_sidPresident); // Pre-condition
        assert(ST_STARTING == m_state || ST_ELECTING == m_state);
        Iterator i = m_regs.keySet().iterator();
        while (i.hasNext())
        {
            ServiceRegistrar
                reg = (ServiceRegistrar)i.next();
            ServiceMatches
                matches = reg.lookup(m_notifTmpl, MAX_MATCHES);
            // Only the first MAX_MATCHES (100) citizens per registrar are looked at; the rest are
            // only logged.
            if (matches.totalMatches > MAX_MATCHES)
            {
                s_logger.warning("Found more citizens than expected");
            }
            for (int j = 0; j < matches.items.length; ++j)
            {
                ServiceItem
                    si = matches.items[j];
                
                // Don't use any SID we were told to ignore
                if (ST_ELECTING != m_state ||
                    !m_ignoreSIDs.contains(si.serviceID))
                {
                    // Search for a PEPEntry
                    for (int k = 0; k < si.attributeSets.length; ++k)
                    {
                        if (si.attributeSets[k] instanceof PEPServiceEntry)
                        {
                            PEPServiceEntry
                                pep = (PEPServiceEntry)si.attributeSets[k];
                
                            boolean
                                isPresident = ST_ELECTING == m_state ? shouldBePresident(si.serviceID, pep) :
                                    pep.m_isPresident.booleanValue();
                            
                            if (isPresident)
                            {
                                // Found the President
                                m_sidPresident = si.serviceID;
                                m_weightPresident = pep.m_weight;
                                m_startTimePresident = pep.m_startTime;
                                
                                // Only at startup does finding a president end the search state;
                                // during an election the choice is settled when the election timer
                                // expires.
                                if (ST_STARTING == m_state)
                                {
                                    setState(ST_CITIZEN);
                                    createPackets();
                                    if (null != m_listener)
                                    {
                                        // "President elected" event
                                        PEPNationEvent event = new PEPNationEvent(
                                            this, PEPNationEvent.PRESIDENT_ELECTED, m_sidPresident, pep
                                            );
                                        queueEvent(event);
                                    }
                                }
                            }
                            else if (null != m_listener)
                            {
                                // Not the president; sending a "new citizen" message
                                PEPNationEvent event = new PEPNationEvent(
                                    this, PEPNationEvent.CITIZEN_BORN, si.serviceID, pep
                                    );
                                queueEvent(event);
                            }
                        }
                    }
                }
            }
        }
        if (s_logger.isLoggable(Level.FINE))
        {
            if (null == m_sidPresident)
            {
                s_logger.fine("Did not initially find a president");
            }
            else
            {
                s_logger.fine("Initially found president: " + m_sidPresident);
            }
        }
    }
    
    /**
     * Remove a Registration from a Registrar and stop listening to it.
     *
     * @param   reg
     *          Service registrar from which to remove the service.
     *
     * @throws  RemoteException
     *          Communication error occurred while removing the service.
     *
     * @throws  UnknownLeaseException
     *          Lease associated with supplied ServiceRegistrar is unknown, or the
     *          supplied ServiceRegistrar is not involved in a duration-based
     *          lease associated with the ServiceRegistration specified.
     */
    public void
    removeServiceRegistration(ServiceRegistrar reg)
    throws RemoteException, UnknownLeaseException
    {
        if (s_logger.isLoggable(Level.INFO))
        {
            s_logger.info("Removing registration: " + reg.getLocator());
        }

        synchronized(m_entry)
        {
            ServiceRegistration
                sr = (ServiceRegistration)m_regs.get(reg);
            if (null == sr)
            {
                throw new IllegalArgumentException("Unknown service registrar");
            }
            
            // Remove our PEP attributes from the registration
            sr.modifyAttributes(new Entry[] {m_entry}, new Entry[] {null});
            
			m_regs.remove(reg);
			// At most one event registration per registrar is cancelled; the loop breaks right
			// after removing from the list it is walking.
			for (int i = 0; i < m_ers.size(); ++i)
			{
				EventRegistration
					er = (EventRegistration)m_ers.get(i);
				if (er.getSource().equals(reg))
				{
					m_lrm.cancel(er.getLease());
					m_ers.remove(er);
					break;
				}
			}
        }
    }

    /**
     * Notifies listener that a state change occurred on any service which matches
     * template.
     * 
     * @param   e
     *          Event object.  It is expected to be an instance of
     *          <code>ServiceEvent</code>; otherwise the failure is logged.
     *
     * @throws	UnknownEventException
     *          The event's identifier was not recognized.
     *
     * @throws  RemoteException
     *          Communication error occurred while notifying this.
     */
    public void
    notify(RemoteEvent e)
    throws UnknownEventException, RemoteException
    {
        // The flag is set before unexporting, so callbacks that arrive during or after terminate()
        // are dropped.
        if (m_terminated)
        {
            // We may still get a notify after we've unexported
            return;
        }
        
        try{
        ServiceEvent
            se = (ServiceEvent)e;
        ServiceRegistrar
            reg = (ServiceRegistrar)(se.getRegistrationObject().get());
        ServiceID
            sid = se.getServiceID();
        PEPServiceEntry
            pep = null;

        if (s_logger.isLoggable(Level.FINER))
        {
            int trans = se.getTransition();
            String
                t = (ServiceRegistrar.TRANSITION_MATCH_NOMATCH == trans ? "M->NoM" : (
                ServiceRegistrar.TRANSITION_MATCH_MATCH == trans ? "M->M" : "NoM->M"));
            s_logger.finer("LUS event (" + t + ") received from citizen: " + sid);
        }
        
        // Removal events carry no service to look up, so pep stays null and is only used for the
        // other transitions.
        if (ServiceRegistrar.TRANSITION_MATCH_NOMATCH != se.getTransition())
        {
            // See if there is a matching PEPEntry that we can use
            ServiceMatches
                matches = null;
            ServiceTemplate
                st = new ServiceTemplate(sid, null, null);
            matches = reg.lookup(st, 1);
            // The lookup asks for at most one item, so this limit check never trips.
            if (matches.items.length > 2)
            {
                throw new RemoteException(
                    "At most one service should match: actually matched " + matches.items.length
                    );
            }
            if (null == matches ||
                0 == matches.items.length)
            {
                // No matching service, so no PEP entry
                pep = null;
            }
            else
            {
                // Search for a PEPEntry
                ServiceItem
                    si = matches.items[0];
                for (int i = 0; i < si.attributeSets.length; ++i)
                {
                    Entry entry = si.attributeSets[i];
                    if (entry instanceof PEPServiceEntry)
                    {
                        pep = (PEPServiceEntry)entry;
                        break;
                    }
                }
            }
        }
        if (s_logger.isLoggable(Level.FINER) &&
            null != pep)
        {
            s_logger.finer("PEP entry: " + pep.toString());
        }
            
        // Was this my own notification?
        if (sid.equals(m_citizen.getServiceID()))
        {
            s_logger.finer("Ignoring our own LUS event");

            // Announce ourselves as a citizen to the listener
            if (null != m_listener)
            {
                PEPNationEvent event = new PEPNationEvent(
                    this, PEPNationEvent.CITIZEN_BORN, sid, m_entry
                    );
                queueEvent(event);
            }
            return;
        }
            
        if (ServiceRegistrar.TRANSITION_MATCH_NOMATCH == se.getTransition())
        {
            if (sid.equals(m_sidPresident))
            {
                notifyPresidentDied();
            }
            else
            {
                notifyCitizenDied(sid);
            }
        }
        else if (!sid.equals(m_sidPresident) &&
            !pep.m_isPresident.booleanValue())
        {
            notifyNewCitizen(sid, pep);
        }
        else
        {
            notifyNewPresident(sid, pep);
        }
        }catch(Exception ex)
        {
            logThrow("notify", ex);
        }
    }

    void
	notifyTimerExpired()
	throws IOException, UnknownLeaseException
	{
        s_logger.finer("Timer expired");
        synchronized(m_entry)
        {
            // A cancelled ticket can still fire if cancellation races with the wakeup; stopTimer
            // nulls m_ticket under the same lock, so a null here means this firing is stale.
            if (null == m_ticket)
            {
                // This timer has been cancelled
                return;
            }
            m_ticket = null;
            // Timer expiry drives the state machine: STARTING and WAITING begin an election,
            // ELECTING ends one. The WAITING case deliberately falls through so the silent
            // expected president is ignored during the new election.
            switch (m_state)
            {
            case ST_WAITING:
                s_logger.finer("Adding " + m_sidPresident + " to ignore list");
                m_ignoreSIDs.add(m_sidPresident);
            case ST_STARTING:
                startElection(false);
                break;
            case ST_CITIZEN:
            case ST_PRESIDENT:
                throw new IllegalArgumentException();
            case ST_ELECTING:
                // See if I'm the president
                if (m_citizen.getServiceID().equals(m_sidPresident))
                {
                    setState(ST_PRESIDENT);
                    updateServiceAttributes();
                    if (null != m_listener)
                    {
                        // "President elected" event
                        PEPNationEvent event = new PEPNationEvent(
                            this, PEPNationEvent.PRESIDENT_ELECTED, m_sidPresident, m_entry
                            );
                        queueEvent(event);
                    }
                }
                else
                {
                    m_healthPresident = 0;
                    setState(ST_WAITING);
                    // Other nodes wait for the winner to announce itself, either by registrar
                    // attributes (notifyNewPresident) or by a matching heartbeat; otherwise the
                    // wait timer restarts the election.
                    startTimer(m_tmoWaiting);
                }
                // Rebuilt after every election outcome so heartbeats carry the new president's ID.
                createPackets();
                break;
            }
        }
    }
                
    void
    queueEvent(PEPNationEvent event)
    {
        // Events are produced under m_entry and delivered on their own thread, so listener
        // callbacks never run while the election lock is held.
        synchronized(m_eventQueue)
        {
            m_eventQueue.add(event);
            m_eventQueue.notify();
        }
    }
    void
    fireEvents()
    {
        assert(null != m_listener);
        try{
        ArrayList
            events = new ArrayList();
        while (true)
        {
            events.clear();
            synchronized(m_eventQueue)
            {
                // A single wait is enough because the queue is re-checked as a whole; if it is
                // still empty the loop just copies nothing and waits again.
                if (m_eventQueue.isEmpty())
                {
                    m_eventQueue.wait();
                }
                events.addAll(m_eventQueue);
                m_eventQueue.clear();
            }
            for (int i = 0; i < events.size(); ++i)
            {
                PEPNationEvent event = (PEPNationEvent)events.get(i);
                fireEvent(event);
            }
        }
        }catch(InterruptedException ex){}
    }
    void
    fireEvent(PEPNationEvent event)
    {
        assert(!Thread.holdsLock(m_entry));
        if (null == m_listener)
        {
            return;
        }
        try{
        // Event types: 1 citizen born, 2 citizen died, 3 election started, 4 president elected;
        // any other value is ignored.
        switch (event.getType())
        {
            case PEPNationEvent.CITIZEN_BORN:
                m_listener.citizenBorn(event);
                break;
                
            case PEPNationEvent.CITIZEN_DIED:
                m_listener.citizenDied(event);
                break;
                
            case PEPNationEvent.ELECTION_STARTED:
                m_listener.electionStarted(event);
                break;
                
            case PEPNationEvent.PRESIDENT_ELECTED:
                m_listener.presidentElected(event);
                break;
        }
        }catch(Exception ex)
        {
            logThrow("fireEvent", ex);
        }
    }
        
    void
    startElection(
        boolean clearIgnoreSIDs)
    throws IOException, UnknownLeaseException
    {
        assert(Thread.holdsLock(m_entry));

        s_logger.fine("Declaring an election");
        
        if (clearIgnoreSIDs)
        {
            m_ignoreSIDs.clear();
        }
        // The old state must be captured before setState, because setState clears the president
        // flag in m_entry and the registrars are only updated if this node was president.
        int
            oldState = m_state;
        setState(ST_ELECTING);
        // The timer starts before findPresident so the election window begins now; startTimer
        // throws if a ticket is still active, so callers must stop or consume the old one first.
        startTimer(m_tmoElection);
        if (ST_PRESIDENT == oldState)
        {
            // Let everyone know we're no longer president
            updateServiceAttributes();
        }
        // findPresident requires a null president; during ELECTING it picks candidates with
        // shouldBePresident, which accepts the first entry it sees when no president is set.
        m_sidPresident = null;
        findPresident();
        if (null != m_listener)
        {
            // "Election started" event
            PEPNationEvent event = new PEPNationEvent(
                this, PEPNationEvent.ELECTION_STARTED, null, null
                );
            queueEvent(event);
        }
    }
    void
    notifyNewPresident(
        ServiceID sid,
        PEPServiceEntry pep)
    throws IOException, UnknownLeaseException
    {
        if (s_logger.isLoggable(Level.INFO))
        {
            s_logger.info(
                "New president: sid=" + sid + ", weight=" + pep.m_weight.intValue()
                );
        }

        synchronized(m_entry)
        {
        switch (m_state)
        {
        // Fall-through is deliberate: at startup the announced president is first compared with
        // the best known, then all three states stop their timer and accept it only if it matches
        // the expected president.
        case ST_STARTING:
            s_logger.info("ST_STARTING");
            calculateExpectedPresident(sid, pep);
        case ST_WAITING:
            s_logger.info("ST_WAITING");
        case ST_ELECTING:
            s_logger.info("ST_ELECTING");
            stopTimer();
            if (sid.equals(m_sidPresident))
            {
                s_logger.info("Setting to ST_CITIZEN");
                setState(ST_CITIZEN);
                createPackets();
                if (null != m_listener)
                {
                    s_logger.info("Queueing event to announce that we are no longer President");
                    // "President elected" event
                    PEPNationEvent event = new PEPNationEvent(
                        this, PEPNationEvent.PRESIDENT_ELECTED, sid, pep
                        );
                    queueEvent(event);
                }
            }
            else
            {
                // We weren't expecting this one...
                if (ST_WAITING == m_state)
                {
                    s_logger.info("Starting Election...");
                    startElection(true);
                }
                else if (ST_ELECTING == m_state)
                {
                    startTimer(m_tmoElection);
                }
            }
            break;
        case ST_CITIZEN:
            s_logger.info("ST_CITIZEN");
            updatePresidentInfo(sid, pep);
            break;
        // Two nodes both claiming presidency is resolved by a fresh election.
        case ST_PRESIDENT:
            s_logger.warning("I think I'm president, and so does: " + sid);
            startElection(true);
            break;
        default:
            s_logger.info("ST_DEFAULT");
            break;
        }
        }
    }
    /**
     * Also synchronizes on this besides m_entry; callers already hold m_entry, so locks are always
     * taken in the order m_entry then this.
     */
    synchronized void
	updatePresidentInfo(
		ServiceID sid,
		PEPServiceEntry pep)
	throws IOException, UnknownLeaseException
	{
        assert(Thread.holdsLock(m_entry));

		// If our president stays president, see if we still are qualified
		if (!sid.equals(m_sidPresident))
		{
            s_logger.warning("President's sid changed unexpectedly.");

			// This shouldn't have happened. Re-elect
			if (ST_ELECTING != m_state)
			{
				startElection(true);
			}
			return;
		}
			
		// Update the president info
		int oldWeight = m_weightPresident;
		m_weightPresident = pep.m_weight;
		m_startTimePresident = pep.m_startTime;
		
		// See if I qualify to be president
		if (oldWeight <= m_weightPresident &&
			!shouldBePresident(m_citizen.getServiceID(), m_entry))
		{
			// No qualifications for president
			if (null != m_listener)
			{
				PEPNationEvent event = new PEPNationEvent(
					this, PEPNationEvent.CITIZEN_BORN, sid, pep
					);
				queueEvent(event);
			}
		}
		else
		{
			// I should be president now
			startElection(true);
		}
    }
    void
	notifyPresidentDied()
	throws IOException, UnknownLeaseException
	{
        s_logger.fine("President died");

        if (null != m_listener)
        {
            // "Citizen died" event
            PEPNationEvent event = new PEPNationEvent(
                this, PEPNationEvent.CITIZEN_DIED, m_sidPresident, null
                );
            queueEvent(event);
        }

        synchronized(m_entry)
        {
            switch (m_state)
            {
            // STARTING and WAITING cancel their pending timer before falling through, because
            // startElection would fail while a ticket is active.
            case ST_STARTING:
            case ST_WAITING:
                stopTimer();
            case ST_CITIZEN:
                startElection(true);
                break;
            case ST_PRESIDENT:
                startElection(true);
                break;
            }
        }
    }
    void
    notifyNewCitizen(
        ServiceID sid,
        PEPServiceEntry entry)
    throws IOException, UnknownLeaseException
    {
        if (s_logger.isLoggable(Level.FINER))
        {
            s_logger.finer("New citizen: " + sid.toString());
        }
        
        if (null != m_listener)
        {
            // "Citizen born" event
            PEPNationEvent event = new PEPNationEvent(
                this, PEPNationEvent.CITIZEN_BORN, sid, entry
                );
            queueEvent(event);
        }

        synchronized(m_entry)
        {
        switch (m_state)
        {
        case ST_CITIZEN:
        case ST_PRESIDENT:
            boolean
                doElection = false;
            if (shouldBePresident(sid, entry))
            {
                // This could be the president
                doElection = true;
            }
            if (doElection)
            {
                startElection(true);
            }
            break;
        case ST_ELECTING:
            // A citizen that re-registers during an election is removed from the ignore list so it
            // can win again.
            if (m_ignoreSIDs.contains(sid))
            {
                m_ignoreSIDs.remove(sid);
            }
            if (shouldBePresident(sid, entry))
            {
                // This could be the president
                m_sidPresident = sid;
                m_weightPresident = entry.m_weight;
                m_startTimePresident = entry.m_startTime;
            }
            break;
        }
        }
    }
    void
    notifyCitizenDied(
        ServiceID sid)
    {
        if (s_logger.isLoggable(Level.FINER))
        {
            s_logger.finer("Citizen died: " + sid.toString());
        }

        if (null != m_listener)
        {
            // "Citizen died" event
            PEPNationEvent event = new PEPNationEvent(
                this, PEPNationEvent.CITIZEN_DIED, sid, null
                );
            queueEvent(event);
        }

        synchronized(m_entry)
        {
        switch (m_state)
        {
        case ST_STARTING:
        case ST_ELECTING:
        case ST_WAITING:
        case ST_CITIZEN:
        case ST_PRESIDENT:
            break;
        }
        }
    }
    
    /**
     * Returns true if the service should be president.  The caller should hold
     * a lock on m_entry.
     */
    boolean
    shouldBePresident(
		ServiceID sid,
		PEPServiceEntry pep)
    {
		assert(Thread.holdsLock(m_entry));

		// Prefer the highest weight, then the earliest start time, then the smallest ServiceID
		int weight = pep.m_weight;
		long startTime = pep.m_startTime;
		// With no known president any candidate qualifies. Ranking: higher weight wins, then
		// earlier start time, then smaller ID compared as signed 64-bit halves, most significant
		// first. Example: weights 10 and 12, the 12 wins regardless of start time.
		if (null == m_sidPresident)
		{
			return true;
		}
		else if (m_weightPresident < weight)
		{
			return true;
		}
		else if (m_weightPresident == weight)
		{
			if (m_startTimePresident > startTime)
			{
				return true;
			}
			else if (m_startTimePresident == startTime)
			{
				// All else being equal, president is the one with the smallest msb
				if (sid.getMostSignificantBits() < m_sidPresident.getMostSignificantBits())
				{
					return true;
				}
				else if (sid.getMostSignificantBits() == m_sidPresident.getMostSignificantBits())
				{
					// Finally, if all else equal, president is the one with the smaller lsb
					return sid.getLeastSignificantBits() < m_sidPresident.getLeastSignificantBits();
				}
			}
		}
		return false;
    }
    
	/**
	 * The caller should hold
	 * a lock on m_entry.
	 */
    void
    calculateExpectedPresident(
		ServiceID sid,
		PEPServiceEntry pep)
    {
        assert(ST_ELECTING == m_state || ST_STARTING == m_state);
        assert(null != sid);
        assert(Thread.holdsLock(m_entry));

		if (shouldBePresident(sid, pep))
		{
			int weight = pep.m_weight;
            long startTime = pep.m_startTime;
			m_sidPresident = sid;
			m_weightPresident = weight;
			m_startTimePresident = startTime;
		}

		if (s_logger.isLoggable(Level.FINER))
		{
			s_logger.finer("Calculated president: sid=" + m_sidPresident +
				", weight=" + m_weightPresident);
		}
    }
        
	/**
	 * The caller should hold
	 * a lock on m_entry.
	 */
	void
	setState(int state)
	{
		assert(Thread.holdsLock(m_entry));

        if (s_logger.isLoggable(Level.FINE))
        {
            s_logger.fine(
                "Changing state: " + m_state + " --> " + state
                );
        }

        // The published president flag always follows the state; the election time is stamped only
        // on becoming president.
        m_entry.m_isPresident = new Boolean(ST_PRESIDENT == state);
        if (ST_PRESIDENT == state)
        {
            m_entry.m_electionTime = new Long((new Date()).getTime());
        }
		m_state = state;
	}
    
    void
    updateServiceAttributes()
    throws RemoteException, UnknownLeaseException
    {
        Iterator i = m_regs.values().iterator();
        while (i.hasNext())
        {
            ServiceRegistration
                sr = (ServiceRegistration)i.next();
                
            // This will update the president with our new attributes
            sr.modifyAttributes(new Entry[] {m_entryTmpl}, new Entry[] {m_entry});
        }
    }
    
    /**
     * Notifies listener that a notification renewal failed.
     *
     * @param   e
     *          Contains a lease and an exception stating why renewal failed.
     */
	public void
	notify(LeaseRenewalEvent e)
	{
		s_logger.warning("Notify lease could not be renewed.  Verify the lookup service for your Avid workgroup.");
        if (null != e.getException())
        {
            logThrow("notify", e.getException());
        }
        synchronized(m_entry)
        {
			Iterator i = m_ers.iterator();
			while (i.hasNext())
			{
				EventRegistration er = (EventRegistration)i.next();
				// Only removes bookkeeping for the lost lease; no new notification is registered,
				// so that registrar's events stop.
				if (er.getLease().equals(e.getLease()))
				{
					i.remove();
					break;
				}
			}
        }
	}
	
    void
	startTimer(long tmo)
	{
        assert(Thread.holdsLock(m_entry));

		// Check to make sure things are copasetic
		if (null != m_ticket)
		{
			throw new IllegalStateException(
				"Timer is already running."
				);
		}
		
		if (s_logger.isLoggable(Level.FINER))
		{
			s_logger.finer(
				"Starting timer, tmo=" + tmo);
		}
		// WakeupManager takes an absolute time, so the relative timeout is added to the current
		// clock.
		tmo += System.currentTimeMillis();
		m_ticket = m_timer.schedule(
			tmo,
			new Runnable()
			{
                public void run()
                {
                    try{
                    notifyTimerExpired();
                    }catch(Exception ex){
                        logThrow("notifyTimerExpired", ex);
                    }
                }
			}
			);
	}
    void
	stopTimer()
	{
        assert(Thread.holdsLock(m_entry));

		// Cancel the timer event, if necessary
		if (null == m_ticket)
		{
			return;
		}
		s_logger.finer("Stopping timer");
		m_timer.cancel(m_ticket);
		m_ticket = null;
	}

    void
    createPackets()
    throws IOException
    {
        assert(Thread.holdsLock(m_entry));
        
        // Create two packets for receiving and sending
        if (null == m_entry ||
            null == m_sidPresident)
        {
            s_logger.warning("Not sending heartbeat because entry or sidPresident is null");
            return;
        }
        // Capacity hint only: writeChars emits two bytes per character, followed by the two longs
        // of the president ID; the stream grows if the hint is short.
        int
            size = m_entry.m_nation.length() * 2 +
                8 + 8 + 8 + 8;
        ByteArrayOutputStream
            bos = new ByteArrayOutputStream(size);
        DataOutputStream
            stream = new DataOutputStream(bos);
        stream.writeChars(m_entry.m_nation);
        stream.writeLong(m_sidPresident.getMostSignificantBits());
        stream.writeLong(m_sidPresident.getLeastSignificantBits());
        stream.flush();
        byte[]
            buffer = bos.toByteArray();
        // The send packet is built once with m_addr and later only gets new data, so it keeps
        // sending to the same group.
        if (null == m_packet)
        {
            m_packet = new DatagramPacket(buffer, buffer.length, m_addr);
        }
        else
        {
            m_packet.setData(buffer);
        }
        // The receive buffer only grows, so it can always hold a packet as long as the current
        // one; Arrays.equals in heartbeat compares whole arrays, so a larger old buffer will never
        // match.
        if (null == m_packetReceived)
        {
            m_packetReceived = new DatagramPacket(
                new byte[buffer.length], buffer.length
                );
        }
        else if (m_packetReceived.getLength() < buffer.length)
        {
            m_packetReceived.setData(new byte[buffer.length]);
        }
    }
    
    void
    heartbeat()
    {
        // This thread will be interrupted during terminate()
        try{
        while (true)
        {
            // Runs once per heartbeat period for every state; only the president sends, everyone
            // else counts missed periods in m_healthPresident and checks it against
            // m_heartbeatCount.
            Thread.sleep(m_tmoHeartbeat);
            synchronized(m_entry)
            {
                if (ST_PRESIDENT == m_state)
                {
                    // Good heart
                    s_logger.finer("Sending president heartbeat");
					m_citizen.verify();
                    m_socket.send(m_packet);
                    m_healthPresident = 0;
                    try{
                    while (true)
                    {
                        // The socket timeout is 1 ms, so this loop drains any queued datagrams,
                        // including the president's own multicast echo, and ends on the first
                        // SocketTimeoutException, which the surrounding catch of IOException
                        // absorbs.
                        m_socket.receive(m_packetReceived);
                        // Clear the socket
                    }
                    }catch (IOException ex)
                    {
                    }
                }
                else
                {
                    try{
                    // The heart is sick, but the body is still going
                    if (m_healthPresident > m_heartbeatCount)
                    {
                        if (ST_CITIZEN == m_state)
                        {
                            m_ignoreSIDs.add(m_sidPresident);
                            startElection(true);
                        }
                    }
                    else if (null != m_packetReceived)
                    {
                        // Read packets until the socket times out
                        while (true)
                        {
                            m_socket.receive(m_packetReceived);
                            if (Arrays.equals(
                                m_packet.getData(),
                                m_packetReceived.getData()
                                ))
                            {
                                m_healthPresident = 0;
                                // A matching heartbeat while waiting confirms the president chosen
                                // in the election, so the waiting timer is cancelled before it can
                                // add this president to the ignore list.
                                if (ST_WAITING == m_state)
                                {
                                    stopTimer();
                                    setState(ST_CITIZEN);
                                    if (null != m_listener)
                                    {
                                        PEPServiceEntry
                                            entry = new PEPServiceEntry(
                                                m_entry.m_nation,
                                                m_weightPresident,
                                                m_startTimePresident,
                                                true
                                                );
                                        // "President elected" event
                                        PEPNationEvent event = new PEPNationEvent(
                                            this, PEPNationEvent.PRESIDENT_ELECTED,
                                            m_sidPresident, entry
                                            );
                                        queueEvent(event);
                                    }
                                }
                            }
                        }
                    }
                    }catch(SocketTimeoutException ex)
                    {
                        // Reached every period, even after a good packet, because the drain loop
                        // always ends in a timeout; a matching packet resets the count to 0 and
                        // this raises it to 1, so only counts above 1 mean a missed beat.
                        ++m_healthPresident;
                        if (1 != m_healthPresident)
                        {
                            s_logger.finer("Missed a president heartbeat?");
                        }
                    }
                }
            }
        }
        }catch (InterruptedException ex)
        {
            return;
        }catch (Exception ex)
        {
            logThrow("heartbeat", ex);
            // Any unexpected failure in the heartbeat loop shuts the whole manager down, not just
            // this thread.
            terminate();
        }
    }
    
    private static void
    logThrow(String methodName, Throwable ex)
    {
        s_logger.logp(Level.WARNING, PEPManager.class.getName(), methodName, "THROW", ex);
    }

    boolean
        m_terminated = false;

	/* Logger for this class */
	private static final Logger
	    s_logger =
            Logger.getLogger(COMPONENT_NAME + ".PEPManager");

    /**
     * Get the lease renewal manager associated with this object.
     *@return The lease renewal manager
     */
    public LeaseRenewalManager getLeaseRenewalManager()
    {
        return m_lrm;
    }
}
