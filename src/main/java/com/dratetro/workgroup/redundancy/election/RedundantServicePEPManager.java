/*
 * Elects one "president" among services that share a nation name. Each service advertises a
 * weight, start time and service ID, and the election ranks candidates on those three values.
 * Lookup-service events on m_notifTmpl report citizens that join, change or leave. The
 * WakeupManager timer bounds the startup, election and waiting windows. A UDP multicast heartbeat
 * lets citizens detect a president that has gone silent. The state moves from STARTING to either
 * CITIZEN (a president was found) or ELECTING. ELECTING ends in PRESIDENT, or in WAITING, which
 * becomes CITIZEN once the winner's heartbeat is heard. Lookup events, timer callbacks, the
 * heartbeat thread and discovery tasks all change the shared state under m_entryLock. Listener
 * callbacks are queued and delivered on a separate event thread, so they never run while that lock
 * is held.
 */
package com.dratetro.workgroup.redundancy.election;

import com.dratetro.workgroup.redundancy.election.event.IPEPNationListener;
import com.dratetro.workgroup.redundancy.election.event.PEPNationEvent;
import com.dratetro.workgroup.remoting.DiscoveryConfiguration;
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
import net.jini.discovery.DiscoveryEvent;
import net.jini.discovery.DiscoveryListener;
import net.jini.discovery.DiscoveryManagement;
import net.jini.export.Exporter;
import net.jini.jeri.BasicILFactory;
import net.jini.jeri.BasicJeriExporter;
import net.jini.jeri.tcp.TcpServerEndpoint;
import net.jini.lease.LeaseListener;
import net.jini.lease.LeaseRenewalEvent;
import net.jini.lease.LeaseRenewalManager;
import net.jini.lookup.JoinManager;
import net.jini.lookup.ServiceIDListener;

/**
 * Runs the president election among the citizens of a nation.
 */
@Deprecated
public class RedundantServicePEPManager implements RemoteEventListener, DiscoveryListener, LeaseListener, Serializable
{
    private static final long   serialVersionUID                = 1L;

	/**
	 * Configuration component under which setTimingParameters and the constructor read the timing
	 * values and "heartbeatAddress".
	 */
	private static final String COMPONENT_NAME                 = "com.dratetro.workgroup.redundancy.manager";
	
    /**
     * Cap on matches per lookup service in findPresident; when a registrar holds more citizens,
     * only a warning is logged and the extra citizens are not examined.
     */
    static final int            MAX_MATCHES                    = 100;

    // Internal service states
    static final int            ST_STARTING                    = 0;
    /**
     * CITIZEN means a president other than us is known; PRESIDENT means this service won; ELECTING
     * is a timed window that collects the best candidate; WAITING means another candidate won and
     * we wait for its heartbeat.
     */
    static final int            ST_CITIZEN                     = 1;
    static final int            ST_PRESIDENT                   = 2;
    static final int            ST_ELECTING                    = 3;
    static final int            ST_WAITING                     = 4;

    // Timing intervals
    private static final long   STARTUP_TIME                   = 2000;
    /**
     * All timing defaults are in milliseconds and are used when there is no configuration or when
     * an entry is missing.
     */
    private static final long   ELECTION_TIME                  = 2000;
    private static final long   WAIT_TIME                      = 4000;
    private static final long   HEARTBEAT_TIME                 = 3000;
    /**
     * Misses tolerated before a citizen re-elects. The check is m_healthPresident > limit, so with
     * 2 it takes three missed cycles and the election starts on the fourth. With the 3000 ms
     * default that is about 12 seconds.
     */
    private static final int    HEARTBEAT_LIMIT                = 2;

    /**
     * Default multicast group and port, used when configuration is absent or has no
     * heartbeatAddress entry.
     */
    private static final InetSocketAddress HEARTBEAT_ADDRESS = new InetSocketAddress("236.1.9.77",
                                                                                                    1155);
    
    /** This service's attribute */
    PEPServiceEntry             m_entry;
    /**
     * Guards m_state, m_ticket, the president fields, m_ignoreSIDs and changes to m_entry. It is
     * final, so every thread synchronizes on the same monitor.
     */
    final Object                m_entryLock;

    /** Our associated citizen */
    IPEPCitizen                 m_citizen;
    /**
     * Optional listener. When it is null, no event queue or event thread is created, and each
     * caller of queueEvent checks it first.
     */
    IPEPNationListener          m_listener;

    /** Templates */
    PEPServiceEntry             m_entryTmpl;
    /**
     * The citizen's template with a nation entry appended. It is used both for the notify
     * registrations and for the findPresident lookups, so both see the same set of citizens.
     */
    ServiceTemplate             m_notifTmpl;

   
    /**
     * Exports this object for remote event callbacks; terminate unexports it with force.
     */
    Exporter                    m_exporter;

    /** This service's proxy */
    Remote                      m_proxy;

    /**
     * Maps registrar to this service's ServiceRegistration. It is filled only by
     * addServiceRegistration, which rejects a second entry for the same registrar.
     */
    HashMap                     m_regs;

    /** Event registrations */
    ArrayList                   m_ers;

    /** registration manager */
    LeaseRenewalManager         m_lrm;

    /** Event processing */
    ArrayList                   m_eventQueue;
    /**
     * Daemon thread that drains m_eventQueue. It exists only when a listener was given, and
     * terminate interrupts it.
     */
    Thread                      m_eventThread;

    /** Citizens that we exclude from the next election. */
    ArrayList                   m_ignoreSIDs;

    /** My current state of existance */
    int                         m_state;

    /** Timer stuff */
    WakeupManager               m_timer;
    /**
     * Non-null exactly while a timeout is scheduled. startTimer refuses to schedule a second one,
     * and notifyTimerExpired treats null as "cancelled".
     */
    WakeupManager.Ticket        m_ticket;
    /**
     * Startup window: how long STARTING waits for a president to appear before starting an
     * election.
     */
    long                        m_tmoImmigrant;
    /**
     * Length of the election window that collects candidates before the leader is decided.
     */
    long                        m_tmoElection;
    /**
     * How long WAITING waits for the chosen candidate's heartbeat before excluding it and
     * re-electing.
     */
    long                        m_tmoWaiting;

    /** Pending president's information */
    ServiceID                   m_sidPresident;
    /**
     * Together with m_sidPresident these describe the current president, or the leading candidate
     * during an election; shouldBePresident ranks everyone against them.
     */
    int                         m_weightPresident;
    long                        m_startTimePresident;

    /** Heartbeat stuff */
    InetSocketAddress           m_addr;
    /**
     * Sleep between heartbeat cycles. A value of zero or less disables the multicast socket and
     * the heartbeat thread altogether.
     */
    long                        m_tmoHeartbeat;
    int                         m_heartbeatCount;
    /**
     * Consecutive heartbeat cycles that ended without a further packet. It is reset to 0 on a
     * matching packet, when the president sends, and on entering WAITING.
     */
    int                         m_healthPresident;
    MulticastSocket             m_socket;
    /**
     * Encoded nation plus president ID. The president sends it, and citizens compare incoming
     * datagrams against its bytes.
     */
    DatagramPacket              m_packet;
    /**
     * Receive buffer, sized by createPackets to at least the length of m_packet.
     */
    DatagramPacket              m_packetReceived;
    Thread                      m_heartbeatThread;

    /**
     * Primary Constructor
     * 
     * @param joinManager Service's JoinManager
     * @param svcEntry This service's attribute
     * @param nation The name of the nation
     * @param citizen The citizen
     * @param listener Our listener
     * @throws IOException
     */
    public RedundantServicePEPManager(JoinManager joinManager, PEPServiceEntry svcEntry, String nation, IPEPCitizen citizen,
        IPEPNationListener listener) throws IOException
    {
        m_citizen = citizen;
        m_listener = listener;

        // Created before any thread starts, because the threads and the timer task all synchronize
        // on it.
        m_entryLock = new Object();
        m_entry = svcEntry;
        m_regs = new HashMap();
        m_ers = new ArrayList();
        // No president is known yet; findPresident or the startup timer moves the manager out of
        // STARTING.
        m_state = ST_STARTING;

        m_ignoreSIDs = new ArrayList();

        // May be null; getJoinManager then creates one on first use and marks it as owned by this
        // object.
        m_joinManager = joinManager;
        
        // Event processing thread
        if (null != m_listener)
        {
            // queueEvent synchronizes on this list, so it must exist before any event is queued;
            // it is built only together with the listener.
            m_eventQueue = new ArrayList();
            m_eventThread = new Thread(new Runnable()
            {
                public void run()
                {
                    fireEvents();
                }
            });
            // Daemon, so the event thread never keeps the JVM alive.
            m_eventThread.setDaemon(true);
            m_eventThread.start();
        }

        Configuration config;
        try
        {
            // Any failure, including a runtime exception from the citizen, leaves config null so
            // that every built-in default applies.
            config = citizen.getConfiguration();
        }
        catch (Throwable th)
        {
            config = null;
        }

        // Timing parameters
        setTimingParameters(config);

        // Heartbeat stuff
        if (m_tmoHeartbeat > 0)
        {
            // The address comes from the "heartbeatAddress" entry, falling back to the default
            // when there is no configuration or when the entry is missing or invalid.
            try
            {
                if (config == null)
                {
                    m_addr = HEARTBEAT_ADDRESS;
                }
                else
                {
                    m_addr = (InetSocketAddress) config.getEntry(
                        COMPONENT_NAME, "heartbeatAddress", InetSocketAddress.class);
                }
            }
            catch (ConfigurationException e)
            {
                m_addr = HEARTBEAT_ADDRESS;
            }

            MulticastSocket msocket;
            // Binds to the group's port and joins the group, so this socket receives heartbeats
            // from every member, including its own looped-back packets.
            msocket = new MulticastSocket(m_addr.getPort());
            msocket.joinGroup(m_addr.getAddress());

            m_socket = msocket;
            // A 1 ms timeout keeps receive from blocking while the heartbeat loop holds
            // m_entryLock. Each timeout surfaces as an exception that the loop counts or uses to
            // stop draining.
            m_socket.setSoTimeout(1);
            m_heartbeatThread = new Thread(new Runnable()
            {
                public void run()
                {
                    heartbeat();
                }
            });
            m_heartbeatThread.setDaemon(true);
            m_heartbeatThread.start();
        }

        // Timer stuff
        m_timer = new WakeupManager(new WakeupManager.ThreadDesc(
            null, true));

        // Renewal manager
        try
        {
            // Reuses the citizen's renewal manager when it offers one; a null result or any
            // failure falls back to a new manager.
            m_lrm = citizen.getLeaseRenwalManager();
        }
        catch (Throwable th)
        {
            m_lrm = null;
        }
        if (null == m_lrm)
        {
            s_logger.info("Citizien did not have a LeaseRenewalManager.  Creating one...");
            m_lrm = new LeaseRenewalManager();
        }

        // Event registrations
        // Just look for a service that has the PEPServiceEntry as one of it's
        // attributes, anything else is up to our service.
        buildNotifyTemplate();

        // Export this manager
        m_exporter = new BasicJeriExporter(TcpServerEndpoint.getInstance(0),
            new BasicILFactory());
        // m_proxy is what registrars call back through notify(RemoteEvent) and what an internally
        // created JoinManager registers, so it must be set before either is used. The server
        // endpoint listens on an anonymous port (0).
        m_proxy = m_exporter.export(this);

        if (s_logger.isLoggable(Level.INFO))
            s_logger.info("RedundantServicePEPManager: nation=" + nation +
                ", sid=" + m_citizen.getServiceID());
        if (s_logger.isLoggable(Level.FINER))
        {
            s_logger.finer("Startup Timeout: " + m_tmoImmigrant);
            s_logger.finer("Election Duration: " + m_tmoElection);
            s_logger.finer("Wait For President Timeout: " + m_tmoWaiting);
        }
        
        try
        {
            // Registered last because discovered() starts addEventRegistration, which needs
            // m_notifTmpl, m_proxy and m_lrm already set. If the discovery manager is unavailable,
            // this is only logged.
            DiscoveryManagement dm = DiscoveryConfiguration.getDiscoveryManager();
            dm.addDiscoveryListener(this);
        } catch (ConfigurationException e)
        {
            s_logger.log(Level.SEVERE, "Could not register for Discovery Events.", e);
        }
    }

    /**
     * Reads the five values independently, so one missing or invalid entry falls back alone. A
     * null config uses all defaults. Afterwards the heartbeat interval must stay below the waiting
     * timeout.
     */
    void setTimingParameters(Configuration config)
    {
        if (config == null)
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
                m_tmoImmigrant = ((Long) config.getEntry(COMPONENT_NAME, "startupTimeout",
                    Long.class)).longValue();
            }
            catch (ConfigurationException e)
            {
                m_tmoImmigrant = STARTUP_TIME;
            }
            try
            {
                m_tmoElection = ((Long) config.getEntry(COMPONENT_NAME, "electionDuration",
                    Long.class)).longValue();
            }
            catch (ConfigurationException e)
            {
                m_tmoElection = ELECTION_TIME;
            }
            try
            {
                m_tmoWaiting = ((Long) config.getEntry(COMPONENT_NAME,
                    "waitForPresidentTimeout", Long.class)).longValue();
            }
            catch (ConfigurationException e)
            {
                m_tmoWaiting = WAIT_TIME;
            }
            try
            {
                m_tmoHeartbeat = ((Long) config.getEntry(COMPONENT_NAME, "heartbeatTimeout",
                    Long.class)).longValue();
            }
            catch (ConfigurationException e)
            {
                m_tmoHeartbeat = HEARTBEAT_TIME;
            }
            try
            {
                m_heartbeatCount = ((Integer) config.getEntry(COMPONENT_NAME, "heartbeatCount",
                    Integer.class)).intValue();
            }
            catch (ConfigurationException e)
            {
                m_heartbeatCount = HEARTBEAT_LIMIT;
            }
        }

        // Heartbeat MUST occur FASTER than election / waiting!!
        if (m_tmoHeartbeat >= m_tmoWaiting)
        {
            // Both values revert together rather than one being adjusted. For example,
            // heartbeatTimeout 5000 with waitForPresidentTimeout 4000 becomes 3000 and 4000. A
            // WAITING citizen needs a heartbeat cycle to complete before its wait timer fires.
            // heartbeatCount is left as read.
            m_tmoWaiting = WAIT_TIME;
            m_tmoHeartbeat = HEARTBEAT_TIME;
        }
    }

    /**
     * Sets m_terminated first so that remote events arriving during shutdown return at once. It
     * then drops the discovery listener and, under the lock, unexports, cancels the timer,
     * interrupts both threads, stops the WakeupManager and closes the socket.
     */
    public void terminate()
    {
    	m_terminated = true;
    	if ( s_logger.isLoggable( Level.INFO))
    	{
    		s_logger.info( "Terminating, nation=" + m_entry.m_nation + ", sid=" + m_citizen.getServiceID());
    	}
    	
    	try
        {
            DiscoveryManagement dm = DiscoveryConfiguration.getDiscoveryManager();
            if (dm != null)
                dm.removeDiscoveryListener(this);
	    }
		catch ( ConfigurationException e)
		{
		    s_logger.log( Level.WARNING, "Could not unregister for Discovery events.", e);
		}

    	
        synchronized ( m_entryLock)
        {
	        if ( null != m_exporter)
	        {
	    		// Forced unexport, so calls already in progress do not delay shutdown.
	    		m_exporter.unexport( true);
	    	}
	    	m_exporter = null;
	    	m_proxy = null;
	    	
	    	stopTimer();
	    	// The event and heartbeat threads only exist when enabled
	    	if ( null != m_eventThread)
	    		m_eventThread.interrupt();
	    	if ( null != m_heartbeatThread)
	    		m_heartbeatThread.interrupt();
	    	
	    	// All pending tasks are cancelled before the timer's thread is stopped, so no timeout
	    	// fires after shutdown.
	    	m_timer.cancelAll();
	    	m_timer.stop();	
	        
	    	if ( null != m_socket)
	    		m_socket.close();
	    	
	    	// A JoinManager supplied from outside belongs to the caller and is left running; only
	    	// one created by getJoinManager is terminated.
	    	if(m_joinManager != null && m_joinManagerCreatedInternally)
	    	    getJoinManager().terminate();
	    	
        }
    }

    /**
     * Builds a template for clients from base. It keeps base's types and attribute templates,
     * drops any service ID, and appends a nation entry. With presidentOnly that entry also
     * requires m_isPresident true. For example, a base with two attribute templates yields three,
     * with the nation entry last.
     */
    public static ServiceTemplate buildLookupTemplate(ServiceTemplate base, String nation,
        boolean presidentOnly)
    {
        PEPServiceEntry entry = new PEPServiceEntry(nation);
        // A null service ID lets any instance match, not one particular service.
        ServiceTemplate template = new ServiceTemplate(
            null, base.serviceTypes, base.attributeSetTemplates);

        if (presidentOnly)
            entry.m_isPresident = new Boolean(true);

        Entry[] attributes;
        if (null == base.attributeSetTemplates)
        {
            attributes = new Entry[1];
            attributes[0] = entry;
        }
        else
        {
            attributes = new Entry[base.attributeSetTemplates.length + 1];
            // Copies into a new array, so the caller's base template is not modified.
            System.arraycopy(base.attributeSetTemplates, 0, attributes,
                0, base.attributeSetTemplates.length);
            attributes[base.attributeSetTemplates.length] = entry;
        }
        template.attributeSetTemplates = attributes;

        return template;
    }

    /**
     * Build the template that is used to look for citizens.
     */
    void buildNotifyTemplate()
    {
        ServiceTemplate tmpl = null; 
        try
        {
            // The citizen's own template decides service types and extra attributes. If obtaining
            // it throws, the citizen's class is used as the only service type.
            tmpl = m_citizen.getServiceTemplate();
        }
        catch (Throwable e)
        {
            tmpl = new ServiceTemplate(null, 
                new Class[] {m_citizen.getClass()},  
            	null);
        }
        
        // Template should only look for the nation entry..
        m_entryTmpl = new PEPServiceEntry(m_entry.m_nation);
        // Same append as buildLookupTemplate. m_entryTmpl is kept in a field because
        // updateServiceAttributes uses it to find our entry when replacing attributes.
        m_notifTmpl = new ServiceTemplate(null, tmpl.serviceTypes,
            tmpl.attributeSetTemplates);
        Entry[] attributes;
        if (null == tmpl.attributeSetTemplates)
        {
            attributes = new Entry[1];
            attributes[0] = m_entryTmpl;
        }
        else
        {
            attributes = new Entry[tmpl.attributeSetTemplates.length + 1];
            System.arraycopy(tmpl.attributeSetTemplates, 0, attributes,
                0, tmpl.attributeSetTemplates.length);
            attributes[tmpl.attributeSetTemplates.length] = m_entryTmpl;
        }
        m_notifTmpl.attributeSetTemplates = attributes;
    }

    /**
     * Change the weight of the service.
     * 
     * @param weight
     * @throws IOException
     * @throws UnknownLeaseException
     */
    public void setWeight(int weight) throws IOException, UnknownLeaseException
    {
        // Changing the weight is refused with IllegalStateException during ELECTING or WAITING,
        // when a candidate ranking is in progress.
        synchronized (m_entryLock)
        {
            if (m_state == ST_ELECTING || m_state == ST_WAITING)
                throw new IllegalStateException("Cannot change the citizen's weight during elections");

            int oldWeight = m_entry.m_weight;
            m_entry.m_weight = new Integer(weight);
            
            // In STARTING there is no president to compare with, so only the new weight is
            // published.
            if (m_state == ST_STARTING)
            {
                updateServiceAttributes();
                return;
            }
            
            boolean doElection = false;
            // A president that gets lighter re-elects, because a citizen may now outrank it. A
            // heavier president only republishes. For example, going from 10 to 5 starts an
            // election, while going from 10 to 12 updates the attributes. startElection
            // republishes by itself when leaving PRESIDENT.
            if (m_state == ST_PRESIDENT)
            {
                m_weightPresident = weight;
                doElection = weight < oldWeight;
                if (!doElection)
                    updateServiceAttributes();
            }
            else
            {
                // As a citizen, the new entry is ranked against the recorded president's weight,
                // start time and ID.
                doElection = shouldBePresident(m_citizen.getServiceID(), m_entry);
                updateServiceAttributes();
            }
            // Passing true clears the ignore list, so previously excluded candidates can take part
            // again.
            if (doElection)
                startElection(true);
        }
    }

    /**
     * Query the nation of the service.
     * 
     * @return The nation.
     */
    public String getNation()
    {
        return m_entry.m_nation;
    }

    /**
     * Query the weight of the service, set in the constructor, or by
     * setWeight();
     * 
     * @return The weight.
     */
    public int getWeight()
    {
        // m_weight is an Integer and is unboxed here under the lock.
        synchronized (m_entryLock)
        {
            return m_entry.m_weight;
        }
    }

    /**
     * Retrieve the system boot time, this is needed to uniquely identify the
     * current president while preserving 0 == unassigned.
     * 
     * @return Boot time.
     */
    public long getStartTime()
    {
        return m_entry.m_startTime;
    }

    /**
     * Look up the president's service in the known lookup services.
     * 
     * @return The president, or null if there is none or it was not found.
     */
    public Object getPresident() throws RemoteException
    {
        // Only CITIZEN and PRESIDENT have a settled president; any other state returns null. Each
        // registrar known to the join manager's discovery manager is asked in turn, and the first
        // non-null proxy wins. The lock stays held across these remote lookups.
        synchronized (m_entryLock)
        {
            if (m_state != ST_CITIZEN && m_state != ST_PRESIDENT)
                return null;
            
            // A template with only a service ID matches that one service, whatever its type or
            // attributes.
            ServiceTemplate t = new ServiceTemplate(m_sidPresident, null, null);
            
            // Call the president directly.
            s_logger.info("Looking for " + m_sidPresident + " in LUS");
           
            Object president = null;
            ServiceRegistrar[] regs = getJoinManager().getDiscoveryManager().getRegistrars();
            
            for(int loop = 0; loop < regs.length; loop++)
            {
            	ServiceRegistrar sr = regs[loop];
            	
            	president = sr.lookup(t);
            	if(null != president)
            		return president;
            }
            
            s_logger.warning(m_sidPresident + " was not found!");
            return null;
        }
    }

    /**
     * Add a LUS to the registration list, it will monitor this LUS for events.
     * 
     * @param reg Lookup service registrar.
     * @param sr This service's registration with the registrar.
     * @throws IOException
     * @throws UnknownLeaseException
     */
    public void addServiceRegistration(ServiceRegistrar reg, ServiceRegistration sr)
        throws IOException, UnknownLeaseException
    {
        if (s_logger.isLoggable(Level.INFO))
            s_logger.info("Adding new registration: " + reg.getLocator());
        synchronized (m_entryLock)
        {
            // A duplicate registrar fails before anything is changed.
            if (m_regs.containsKey(reg))
                throw new IllegalArgumentException("Already registed with this registrar");
            m_regs.put(reg, sr);
            // Adds our entry to this registration, so other members' nation templates match us on
            // that registrar.
            sr.addAttributes(new Entry[]{m_entry});
            // addEventRegistration takes m_entryLock again, which the reentrant monitor allows.
            addEventRegistration(reg);
        }
    }

    /**
     * Subscribes to the registrar for all three transitions on m_notifTmpl. The registrar itself
     * is passed as the handback so notify can tell which lookup service sent an event. The lease
     * requested is -1 (any duration), and m_lrm renews it. While still STARTING, this also scans
     * for an existing president and, if none is found, starts the startup timer.
     */
    public void addEventRegistration(ServiceRegistrar reg)
        throws IOException, UnknownLeaseException
    {

        if (s_logger.isLoggable(Level.INFO))
            s_logger.info("Adding new event registration: " + reg.getLocator());

        /*
         * Initial window may contain no president, set a timer to signal us if
         * a president has not appeared by the end of this interval.
         */
        MarshalledObject handback = new MarshalledObject(reg);
        // notify reads this handback back through getRegistrationObject().get() to query the same
        // registrar.
        EventRegistration er = reg.notify(m_notifTmpl, 
            ServiceRegistrar.TRANSITION_MATCH_MATCH
                | ServiceRegistrar.TRANSITION_NOMATCH_MATCH
                | ServiceRegistrar.TRANSITION_MATCH_NOMATCH,
            (RemoteEventListener) m_proxy, handback, -1);
        // Kept so that removeEventRegistration and lease-failure notices can find this
        // registration again.
        m_ers.add(er);

        // Asks for renewal with no end; this object receives a LeaseRenewalEvent if a renewal
        // fails.
        m_lrm.renewFor(er.getLease(), Long.MAX_VALUE, this);
        // findPresident and startTimer run under the entry lock, as they require.
        synchronized (m_entryLock)
        {
        if (ST_STARTING == m_state)
        {
            findPresident();
            // Rechecked because findPresident may already have moved us to CITIZEN. The ticket
            // check skips scheduling when an earlier registrar already opened the window. For
            // example, with two registrars discovered, the first starts the 2000 ms timer and the
            // second leaves it running.
            if (ST_STARTING == m_state && null == m_ticket)
                startTimer(m_tmoImmigrant);
        }
        }
    }

    /**
     * Look through all Lookup Services for a president.
     * 
     * @throws IOException
     * @throws UnknownLeaseException
     */
    void findPresident() throws IOException, UnknownLeaseException
    {
        // Callers must hold the lock, have cleared m_sidPresident, and be STARTING or ELECTING;
        // these conditions are checked only when assertions are enabled.
        assert (Thread.holdsLock(m_entryLock));
        assert (null == m_sidPresident);
        assert (ST_STARTING == m_state || ST_ELECTING == m_state);

        // Scans the registrars the join manager is registered with. A citizen listed on several
        // registrars is visited once per registrar.
        ServiceRegistrar[] srs = getJoinManager().getJoinSet();
        for (int loop = 0; loop < srs.length; loop++)
        {
            ServiceRegistrar reg = srs[loop];
            ServiceMatches matches = reg.lookup(m_notifTmpl, MAX_MATCHES);
            if (matches.totalMatches > MAX_MATCHES)
                s_logger.warning("Found more citizens than expected");
            for (int j = 0; j < matches.items.length; j++)
            {
                boolean isPresident;
                ServiceItem si = matches.items[j];
                // During an election, services excluded after failing a heartbeat or a wait are
                // skipped.
                if (ST_ELECTING == m_state && m_ignoreSIDs.contains(si.serviceID))
                    continue;

                for (int k = 0; k < si.attributeSets.length; k++)
                {
                    if (si.attributeSets[k] instanceof PEPServiceEntry)
                    {
                        PEPServiceEntry pep = (PEPServiceEntry) si.attributeSets[k];
                        // In STARTING, a candidate's own m_isPresident flag is trusted. In
                        // ELECTING, each candidate is ranked against the best one so far. The
                        // first candidate always wins because m_sidPresident starts null, so the
                        // scan ends on the highest-ranked service. For example, with weights 3, 7
                        // and 7, the 7 with the earlier start time wins.
                        isPresident = ST_ELECTING == m_state ? 
                        	  shouldBePresident(si.serviceID, pep)
                            : pep.m_isPresident.booleanValue();

                        if (isPresident)
                        {
                            m_sidPresident = si.serviceID;
                            m_weightPresident = pep.m_weight;
                            m_startTimePresident = pep.m_startTime;
                            // Only STARTING settles on an advertised president here; during
                            // ELECTING the result stays a candidate until the election timer
                            // fires.
                            if (ST_STARTING == m_state)
                            {
                                setState(ST_CITIZEN);
                                // The heartbeat packet embeds the president's ID, so it can only
                                // be built once that ID is known.
                                createPackets();
                                if (null != m_listener)
                                {
                                    PEPNationEvent event = new PEPNationEvent(
                                        this, PEPNationEvent.PRESIDENT_ELECTED, m_sidPresident, pep);
                                    queueEvent(event);
                                }
                            }
                        }
                        else
                        {
                            // Candidates that are not chosen at this point are reported to the
                            // listener as citizens.
                            if (null != m_listener)
                            {
                                PEPNationEvent event = new PEPNationEvent(
                                    this, PEPNationEvent.CITIZEN_BORN, si.serviceID, pep);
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
                s_logger.fine("Did not initially find a president");
            else
                s_logger.fine("Initially found president: " + m_sidPresident);
        }
    }

    /**
     * Cancels the lease of the first event registration whose source equals the registrar and
     * forgets it. With no match nothing happens, so repeated discard notices are harmless. The
     * m_regs entry is not touched.
     */
    public void removeEventRegistration(ServiceRegistrar reg)
        throws UnknownLeaseException, RemoteException
    {
        // This may be called multiple times because of the LUS discoverer.
        for (int i = 0; i < m_ers.size(); i++)
        {
            EventRegistration er = (EventRegistration) m_ers.get(i);
            if (er.getSource().equals(reg))
            {
                m_lrm.cancel(er.getLease());
                // The loop breaks right after removal, so the index shift caused by the removal
                // never matters.
                m_ers.remove(er);
                break;
            }
        }
    }

    /**
     * Receive a lookup service event about a citizen of our nation.
     * 
     * @param e Lookup service event.
     * @throws UnknownEventException
     * @throws RemoteException
     */
    public void notify(RemoteEvent e) throws UnknownEventException, RemoteException
    {
    	// After terminate, events still delivered by registrars are dropped without any work.
    	if ( m_terminated)
    	{
    		return;
    	}
    	
        try
        {
            // Only the ServiceEvents from the registrations in addEventRegistration are expected.
            // Any other event type fails the cast, and the catch below logs it.
            ServiceEvent se = (ServiceEvent) e;
            ServiceRegistrar reg = (ServiceRegistrar) se.getRegistrationObject().get();
            ServiceID sid = se.getServiceID();
            PEPServiceEntry pep = null;

            if (s_logger.isLoggable(Level.FINER))
            {
                int trans = se.getTransition();
                String t = ServiceRegistrar.TRANSITION_MATCH_NOMATCH == trans ? "M->NoM" : 
                      ServiceRegistrar.TRANSITION_MATCH_MATCH == trans ? "M->M" : "NoM->M";
                s_logger.finer("LUS event (" + t + ") received from citizen: " + sid);
            }

            // Get the PEP entry from the service, only look for it if we are
            // not deleting a service.
            if (ServiceRegistrar.TRANSITION_MATCH_NOMATCH != se.getTransition())
            {
                ServiceMatches matches = null;

                // Attempt to match the service attribute to the service ID
                // This uniquely ids the requested service.
                ServiceTemplate st = new ServiceTemplate(sid, null, null);
                // For joins and changes, the service is looked up by ID on the sending registrar
                // to read its current attributes. For a removal the service is gone and pep stays
                // null.
                matches = reg.lookup(st, 1);
                if (matches.items.length > 2)
                    throw new RemoteException("At most one service should match: actually matched "
                        + matches.items.length);
                if (null != matches && 0 != matches.items.length)
                {
                    ServiceItem si = matches.items[0];
                    // Uses the first PEPServiceEntry among the service's attributes.
                    for (int i = 0; i < si.attributeSets.length; i++)
                    {
                        Entry entry = si.attributeSets[i];
                        if (entry instanceof PEPServiceEntry)
                        {
                            pep = (PEPServiceEntry) entry;
                            break;
                        }
                    }                    
                }
            }
            if (s_logger.isLoggable(Level.FINER))
            {
                if (null != pep)
                    s_logger.finer("PEP entry: " + pep.toString());
            }

            // Ignore events from ourself
            if (sid.equals(m_citizen.getServiceID()))
            {
                // Our own registration changes come back as events. They are reported as
                // CITIZEN_BORN but never drive the state machine.
                s_logger.finer("Ignoring our own LUS event");
                if (null != m_listener)
                {
                    PEPNationEvent event = new PEPNationEvent(this, PEPNationEvent.CITIZEN_BORN, sid,
                        m_entry);
                    queueEvent(event);
                }
                return;
            }

            // m_notifTmpl will ensure that we only process events for our
            // nation.

            if (ServiceRegistrar.TRANSITION_MATCH_NOMATCH == se.getTransition())
            {
                // Losing the recorded president triggers election handling; losing any other
                // service is only reported.
                if (sid.equals(m_sidPresident))
                    notifyPresidentDied();
                else
                    notifyCitizenDied(sid);
            }
            else
            {
                // A changed or joined service that is neither the recorded president nor claiming
                // presidency is a plain citizen. Anything from the recorded president, or any
                // presidency claim, goes through notifyNewPresident.
                if (!sid.equals(m_sidPresident) && !pep.m_isPresident.booleanValue())
                {
                    notifyNewCitizen(sid, pep);
                }
                else
                {
                    notifyNewPresident(sid, pep);
                }
            }
        }
        catch (Exception ex)
        {
            // Failures are logged and not rethrown, so the registrar sees a delivered event.
            logThrow("notify", ex);
        }
    }

    /**
     * Runs on the WakeupManager thread. From STARTING with no president, it starts an election.
     * From ELECTING, it either takes office (when we lead) or waits in WAITING for the winner's
     * heartbeat. From WAITING, it excludes the silent candidate and elects again while keeping
     * earlier exclusions. CITIZEN and PRESIDENT never have a timer, so an expiry there throws, and
     * the timer task logs it.
     */
    void notifyTimerExpired() throws IOException, UnknownLeaseException
    {
        s_logger.finer("Timer expired");

        synchronized (m_entryLock)
        {
            // stopTimer nulls the ticket, so a task that was already dispatched when its ticket
            // was cancelled does nothing here.
            if (null == m_ticket)
                return; // Timer was cancelled
            m_ticket = null;

            switch (m_state)
            {
                case ST_STARTING:
                    startElection(false);
                    break;

                case ST_CITIZEN:
                case ST_PRESIDENT:
                    throw new IllegalArgumentException();

                case ST_ELECTING:
                    if (m_citizen.getServiceID().equals(m_sidPresident))
                    {
                        setState(ST_PRESIDENT);
                        updateServiceAttributes();
                        if (null != m_listener)
                        {
                            PEPNationEvent event = new PEPNationEvent(this,
                                PEPNationEvent.PRESIDENT_ELECTED, m_sidPresident, m_entry);
                            queueEvent(event);
                        }
                    }
                    else
                    {
                        m_healthPresident = 0;
                        setState(ST_WAITING);
                        startTimer(m_tmoWaiting);
                    }
                    // The packet is rebuilt with the winner's ID: as president we send it, and
                    // while waiting we compare incoming heartbeats against it.
                    createPackets();
                    break;

                case ST_WAITING:
                    s_logger.finer("Adding " + m_sidPresident + " to ignore list");
                    // Restarting with false keeps the exclusions. For example, if candidate A and
                    // then candidate B both stay silent, both are skipped in the next scan. The
                    // list is cleared only by an election started with true; notifyNewCitizen
                    // removes a single returning service.
                    m_ignoreSIDs.add(m_sidPresident);
                    startElection(false);
            }
        }
    }

    /**
     * Producer side of the event queue; notify() wakes the event thread. It only takes the queue's
     * monitor, so it can be called while m_entryLock is held.
     */
    void queueEvent(PEPNationEvent event)
    {
        synchronized (m_eventQueue)
        {
            m_eventQueue.add(event);
            m_eventQueue.notify();
        }
    }

    /**
     * Loop of the event thread. It waits while the queue is empty, moves the whole batch out under
     * the queue lock, then delivers outside that lock, so listener callbacks never block
     * producers. An interrupt from terminate ends the loop at the next wait.
     */
    void fireEvents()
    {
        assert (null != m_listener);

        try
        {
            ArrayList events = new ArrayList();
            while (true)
            {
                events.clear();

                synchronized (m_eventQueue)
                {
                    // If the wait ends with nothing queued, the batch is simply empty and the loop
                    // goes round again.
                    if (m_eventQueue.isEmpty())
                        m_eventQueue.wait();
                    events.addAll(m_eventQueue);
                    m_eventQueue.clear();
                }

                for (int i = 0; i < events.size(); i++)
                {
                    PEPNationEvent event = (PEPNationEvent) events.get(i);
                    fireEvent(event);
                }
            }
        }
        catch (InterruptedException ex)
        {
        }
    }

    /**
     * Dispatches by event type; an unknown type is ignored. A listener exception is logged so the
     * event thread keeps running.
     */
    void fireEvent(PEPNationEvent event)
    {
        assert (!Thread.holdsLock(m_entryLock));
        if (null == m_listener)
            return;

        try
        {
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
        }
        catch (Exception ex)
        {
            logThrow("fireEvent", ex);
        }
    }

    /**
     * Enters ELECTING, opens a fresh election window, clears the leading candidate and rescans all
     * registrars. Callers stop any running timer first, because startTimer throws when one is
     * already scheduled.
     */
    void startElection(boolean clearIgnoreSIDs) throws IOException, UnknownLeaseException
    {
        assert (Thread.holdsLock(m_entryLock));
        s_logger.fine("Declaring an election");
        if (clearIgnoreSIDs)
            m_ignoreSIDs.clear();

        int oldState = m_state;
        setState(ST_ELECTING);
        startTimer(m_tmoElection);
        // setState has already cleared m_isPresident, so republishing here withdraws our
        // presidency from every registrar.
        if (ST_PRESIDENT == oldState)
            updateServiceAttributes();

        m_sidPresident = null;
        // findPresident requires m_sidPresident to be null, which the line above ensures.
        findPresident();

        if (null != m_listener)
        {
            PEPNationEvent event = new PEPNationEvent(this, PEPNationEvent.ELECTION_STARTED, null,
                null);
            queueEvent(event);
        }
    }

    /**
     * Handles a join or change from the recorded president or from a service claiming presidency.
     * In CITIZEN it is an update to the known president. In PRESIDENT, two presidents force a new
     * election. STARTING ranks the sender as a candidate and then shares the WAITING/ELECTING
     * handling below.
     */
    void notifyNewPresident(ServiceID sid, PEPServiceEntry pep)
        throws IOException, UnknownLeaseException
    {
        if (s_logger.isLoggable(Level.INFO))
        {
            s_logger.info("New president: sid=" + sid + ", weight=" + pep.m_weight);
        }

        synchronized (m_entryLock)
        {
            switch (m_state)
            {
                case ST_CITIZEN:
                		s_logger.info("ST_CITIZEN");
                    updatePresidentInfo(sid, pep);
                    break;

                case ST_STARTING:
                	s_logger.info("ST_STARTING");
                    // With no break, STARTING falls through. For example, with no candidate yet,
                    // shouldBePresident returns true, the sender is recorded, and the equality
                    // check below makes us a citizen.
                    calculateExpectedPresident(sid, pep);

                case ST_WAITING:
                		s_logger.info("ST_WAITING");
                case ST_ELECTING:
                	s_logger.info("ST_ELECTING");
                    // The timer is stopped first, so startElection or startTimer below can
                    // schedule a new one.
                    stopTimer();
                    if (sid.equals(m_sidPresident))
                    {
                    		s_logger.info("Setting to ST_CITIZEN");
                        setState(ST_CITIZEN);                        
                        createPackets();
                        
                    		if (null != m_listener)
                    		{
                    			s_logger.info("Queueing event to announce that we are no longer President");
                    			PEPNationEvent event = new PEPNationEvent(this, PEPNationEvent.PRESIDENT_ELECTED, sid, pep);
                    			queueEvent(event);
                    		}
                    }
                    else
                    {
                        // A different claimant while waiting restarts the election. During an
                        // election, the window is extended by a full election time from now, and
                        // the state stays ELECTING.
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

                case ST_PRESIDENT:
                    // Conflicting presidents are resolved by a fresh election with the ignore list
                    // cleared.
                    s_logger.warning("I think I'm president, and so does: " + sid);
                    startElection(true);
                    break;                

                default:
                		s_logger.info("ST_DEFAULT");
                    break;
            }
        }
    }

    // The president's redundancy entry changed, so start an election if he
    // may no longer be the optimum.
    synchronized void updatePresidentInfo(ServiceID sid, PEPServiceEntry pep)
        throws IOException, UnknownLeaseException
    {
        // The caller holds m_entryLock, and this method also synchronizes on the instance, so the
        // two monitors are taken in the order m_entryLock, then this.
        assert (Thread.holdsLock(m_entryLock));

        // The sid of the president should jive...
        if (!sid.equals(m_sidPresident))
        {
            // An unexpected president ID restarts the election, unless one is already running.
            s_logger.warning("President's sid changed unexpectedly.");
            if (ST_ELECTING != m_state)
                startElection(true);
            return;
        }

        // An election is needed if the president's weight went down or we
        // should be president.
        int oldWeight = m_weightPresident;
        // The new values are stored before ranking, so shouldBePresident compares us against the
        // president as it is now. For example, if the president stays at 5 and we weigh 4, it is
        // reported only. If the president drops from 5 to 3, an election starts regardless.
        m_weightPresident = pep.m_weight;
        m_startTimePresident = pep.m_startTime;
        if (oldWeight <= m_weightPresident && !shouldBePresident(m_citizen.getServiceID(), m_entry))
        {
            if (null != m_listener)
            {
                PEPNationEvent event = new PEPNationEvent(
                    this, PEPNationEvent.CITIZEN_BORN, sid, pep);
                queueEvent(event);
            }
        }
        else
        {
            startElection(true);
        }
    }

    /**
     * CITIZEN_DIED is reported before the lock is taken. STARTING and WAITING stop their timer and
     * then start an election, as CITIZEN does. PRESIDENT also starts an election. ELECTING does
     * nothing further.
     */
    void notifyPresidentDied() throws IOException, UnknownLeaseException
    {
        s_logger.fine("President died");

        if (null != m_listener)
        {
            PEPNationEvent event = new PEPNationEvent(this, PEPNationEvent.CITIZEN_DIED,
                m_sidPresident, null);
            queueEvent(event);
        }

        synchronized (m_entryLock)
        {
            switch (m_state)
            {
                case ST_STARTING:
                case ST_WAITING:
                    // Falls through to CITIZEN, so these states start an election once their timer
                    // is cleared.
                    stopTimer();
                case ST_CITIZEN:
                    startElection(true);
                    break;

                case ST_PRESIDENT:
                    // Falls through into the ELECTING break.
                    startElection(true);

                case ST_ELECTING:
                    break;
            }
        }
    }

    /**
     * CITIZEN_BORN is always reported. In CITIZEN or PRESIDENT, a newcomer that outranks the
     * recorded president (ourselves, when we are president) triggers an election. During ELECTING,
     * a returning service leaves the ignore list and may become the leading candidate. STARTING
     * and WAITING only report.
     */
    void notifyNewCitizen(ServiceID sid, PEPServiceEntry entry)
        throws IOException, UnknownLeaseException
    {
        // Lazy generating string so we aren't doing it every time
        if (s_logger.isLoggable(Level.FINER))
            s_logger.finer("New citizen: " + sid.toString());

        if (null != m_listener)
        {
            PEPNationEvent event = new PEPNationEvent(this, PEPNationEvent.CITIZEN_BORN, sid, entry);
            queueEvent(event);
        }

        synchronized (m_entryLock)
        {
            switch (m_state)
            {
                case ST_CITIZEN:
                case ST_PRESIDENT:
                    boolean doElection = false;
                    if (shouldBePresident(sid, entry))
                        doElection = true;

                    if (doElection)
                        startElection(true);
                    break;

                case ST_ELECTING:
                    if (m_ignoreSIDs.contains(sid))
                        m_ignoreSIDs.remove(sid);
                    if (shouldBePresident(sid, entry))
                    {
                        // The leading candidate is replaced without restarting the timer, so the
                        // winner is whoever leads when the election window ends.
                        m_sidPresident = sid;
                        m_weightPresident = entry.m_weight;
                        m_startTimePresident = entry.m_startTime;
                    }
                    break;

                case ST_STARTING:
                case ST_WAITING:
                    break;
            }
        }
    }

    /**
     * Reports CITIZEN_DIED to the listener; the election state is not changed here.
     */
    void notifyCitizenDied(ServiceID sid)
    {
      if (s_logger.isLoggable(Level.FINER))
            s_logger.finer("Citizen died: " + sid.toString());

        if (null != m_listener)
        {
            PEPNationEvent event = new PEPNationEvent(this, PEPNationEvent.CITIZEN_DIED, sid, null);
            queueEvent(event);
        }

        synchronized (m_entryLock)
        {
            switch (m_state)
            {
                case ST_CITIZEN:
                    break;
            }

        }
    }

    /**
     * Ranks a candidate against the recorded president. With no president recorded, it returns
     * true. Otherwise higher weight wins; at equal weight the earlier start time wins; if both are
     * equal, the smaller service ID wins. For example, against weight 5 and start 100: weight 5
     * start 90 gives true, weight 5 start 110 gives false, weight 6 gives true. The president's
     * own ID gives false.
     */
    boolean shouldBePresident(ServiceID sid, PEPServiceEntry pep)
    {
        assert(Thread.holdsLock(m_entryLock));
       
        int weight = pep.m_weight;
        long startTime = pep.m_startTime;

        // First received event is president.
        if (null == m_sidPresident)
            return true;

        // A heavier citizen wins.
        if (m_weightPresident < weight)
            return true;
        // Same weight: the earlier start time wins, then the smaller service ID.
        if (m_weightPresident == weight)
        {
            if (m_startTimePresident > startTime)
                return true;

            if (m_startTimePresident == startTime)
            {
                // The ID halves are signed longs, so the ordering is a signed comparison, most
                // significant half first.
                if (sid.getMostSignificantBits() < m_sidPresident.getMostSignificantBits())
                    return true;
                if (sid.getMostSignificantBits() == m_sidPresident.getMostSignificantBits())
                    return sid.getLeastSignificantBits() < m_sidPresident.getLeastSignificantBits();
            }
        }
        return false;
    }

    /**
     * Replaces the leading candidate only when the sender outranks it, then logs the result. It is
     * used for a presidency claim that arrives while STARTING.
     */
    void calculateExpectedPresident(ServiceID sid, PEPServiceEntry pep)
    {
        assert (ST_ELECTING == m_state || ST_STARTING == m_state);
        assert (null != sid);
        assert (Thread.holdsLock(m_entryLock));

        if (shouldBePresident(sid, pep))
        {
            int weight = pep.m_weight;
            long startTime = pep.m_startTime;
            m_sidPresident = sid;
            m_weightPresident = weight;
            m_startTimePresident = startTime;
        }

        if (s_logger.isLoggable(Level.FINER))
            s_logger.finer("Calculated president: sid=" + m_sidPresident + ", weight="
                + m_weightPresident);
    }

    /**
     * Keeps m_entry's presidency flag in step with the state and stamps the election time on
     * entering PRESIDENT. Only the local entry changes; updateServiceAttributes publishes it.
     */
    void setState(int state)
    {
        assert (Thread.holdsLock(m_entryLock));
        if (s_logger.isLoggable(Level.FINE))
            s_logger.fine("Changing state: " + m_state + " --> " + state);

        // Every state except PRESIDENT clears the flag, including ELECTING and WAITING.
        m_entry.m_isPresident = new Boolean(ST_PRESIDENT == state);
        if (ST_PRESIDENT == state)
            m_entry.m_electionTime = new Long(new Date().getTime());

        m_state = state;
    }

    /**
     * Through the join manager, replaces the attribute matching m_entryTmpl (our nation entry)
     * with the current m_entry on every registrar it manages.
     */
    void updateServiceAttributes() throws RemoteException, UnknownLeaseException
    {
        getJoinManager().modifyAttributes(new Entry[]
        {m_entryTmpl}, new Entry[]
        {m_entry});
    }

    // ----------------------------------------------------------------------
    // LeaseListener Implementation
    //
    public void notify(LeaseRenewalEvent e)
    {
    	s_logger.warning("Notify lease could not be renewed.  Verify the lookup service for your Avid workgroup.");
        // The failed event registration is dropped from m_ers; no new subscription is made here.
        if (null != e.getException())
            logThrow("notify", e.getException());

        synchronized (m_entryLock)
        {
            Iterator i = m_ers.iterator();
            while (i.hasNext())
            {
                EventRegistration er = (EventRegistration) i.next();
                // Only the first registration holding the failed lease is removed.
                if (er.getLease().equals(e.getLease()))
                {
                    i.remove();
                    break;
                }
            }
        }
    }

    // ----------------------------------------------------------------------
    // Timer Management
    //
    void startTimer(long tmo)
    {
        // The timeout is relative and is turned into an absolute wall-clock time. For example,
        // 2000 at time T fires at T+2000. Only one timer may run, and a second call throws
        // IllegalStateException.
        assert (Thread.holdsLock(m_entryLock));
        if (null != m_ticket)
            throw new IllegalStateException("Timer is already running.");

        if (s_logger.isLoggable(Level.FINER))
            s_logger.finer("Starting timer, tmo=" + tmo);
        tmo += System.currentTimeMillis();
        // The task runs on the WakeupManager's thread and calls notifyTimerExpired, which takes
        // the lock itself; failures are logged.
        m_ticket = m_timer.schedule(tmo, new Runnable()
        {
            public void run()
            {
                try
                {
                    notifyTimerExpired();
                }
                catch (Exception ex)
                {
                    logThrow("notifyTimerExpired", ex);
                }
            }
        });
    }

    /**
     * Does nothing when no timer is set. The ticket is nulled after cancelling, so a task that
     * already started finds null and returns.
     */
    void stopTimer()
    {
        assert (Thread.holdsLock(m_entryLock));

        if (null == m_ticket)
            return;
        s_logger.finer("Stopping timer");
        m_timer.cancel(m_ticket);
        m_ticket = null;
    }
    
    /**
     * Encodes the nation as UTF-16 characters followed by the president ID's two longs. For
     * example, a three-letter nation gives 6 + 16 = 22 bytes. The result goes into m_packet, and
     * the receive buffer is grown to at least that size. Without an entry or a known president,
     * nothing is built.
     */
    void createPackets() throws IOException
    {
        assert (Thread.holdsLock(m_entryLock));
        if (null == m_entry || null == m_sidPresident)
        {
        	   s_logger.warning("Not sending heartbeat because entry or sidPresident is null");
        	   return;
        }

        // A string requires two bytes per character.
        int size = m_entry.m_nation.length() * 2 + 32;
        // The size is only the stream's starting capacity; the 32 spare bytes cover the 16 ID
        // bytes.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(size);
        DataOutputStream stream = new DataOutputStream(bos);
        stream.writeChars(m_entry.m_nation);
        stream.writeLong(m_sidPresident.getMostSignificantBits());
        stream.writeLong(m_sidPresident.getLeastSignificantBits());
        stream.flush();

        byte[] buffer = bos.toByteArray();
        // The first build targets m_addr. Later builds replace the data, which also resets offset
        // and length to the new buffer.
        if (null == m_packet)
            m_packet = new DatagramPacket(buffer, buffer.length, m_addr);
        else
            m_packet.setData(buffer);

        if (null == m_packetReceived)
            m_packetReceived = new DatagramPacket(new byte[buffer.length], buffer.length);
        else if (m_packetReceived.getLength() < buffer.length)
            m_packetReceived.setData(new byte[buffer.length]);
    }

    /**
     * Loop of the heartbeat thread. It sleeps one interval outside the lock, then acts under the
     * lock. The president sends its packet and drains whatever is queued. A citizen that exceeds
     * the miss limit excludes the president and re-elects. Otherwise queued datagrams are compared
     * with m_packet, and a match in WAITING confirms the candidate. An interrupt ends quietly; any
     * other exception logs and terminates the manager.
     */
    void heartbeat()
    {
        try
        {
            for (;;)
            {
                Thread.sleep(m_tmoHeartbeat);

                synchronized (m_entryLock)
                {
                    if (ST_PRESIDENT == m_state)
                    {
                        s_logger.finer("Sending president heartbeat");
                        
                        // If m_citizen.verify() throws, the outer catch logs it and terminates the
                        // manager, so this service stops sending heartbeats.
                        m_citizen.verify();
                        
                        m_socket.send(m_packet);

                        // The drain loop discards queued datagrams, including our own looped-back
                        // packet, and stops at the first IOException, normally the 1 ms timeout.
                        m_healthPresident = 0;
                        for (; ; )
                        {
                            try
                            {
                                m_socket.receive(m_packetReceived);
                            }
                            catch (IOException e)
                            {
                                break;
                            }
                        }
                    }
                    else
                    {
                        try
                        {
                            // Only a CITIZEN acts on the count; a WAITING service relies on its
                            // wait timer instead.
                            if (m_healthPresident > m_heartbeatCount)
                            {
                                if (ST_CITIZEN == m_state)
                                {
                                    m_ignoreSIDs.add(m_sidPresident);
                                    startElection(true);
                                }
                            }
                            else if (null == m_packetReceived)
                            {
                                // Dont have anything to compare yet.
                            }
                            else 
                            {
                                for (; ; )
                                {
                                    m_socket.receive(m_packetReceived);
                                    // The whole backing arrays are compared, so the nation and the
                                    // president ID must both match byte for byte.
                                    if (Arrays.equals(m_packet.getData(), m_packetReceived.getData()))
                                    {
                                        // The receive loop continues after a match and ends only
                                        // by timeout. A cycle that hears the heartbeat therefore
                                        // still ends with the count at 1, which is why the log
                                        // below skips 1.
                                        m_healthPresident = 0;
                                        if (ST_WAITING == m_state)
                                        {
                                            // The wait timer is cancelled before the state
                                            // changes, because the heartbeat has confirmed the
                                            // chosen candidate.
                                            stopTimer();
                                            setState(ST_CITIZEN);
                                            if (null != m_listener)
                                            {
                                                // The president's entry is rebuilt from the recorded
                                                // fields, since no lookup result is at hand in this
                                                // loop.
                                                PEPServiceEntry entry = new PEPServiceEntry(
                                                    m_entry.m_nation, m_weightPresident, m_startTimePresident, true);
                                                PEPNationEvent event = new PEPNationEvent(this,
                                                    PEPNationEvent.PRESIDENT_ELECTED, m_sidPresident, entry);
                                                queueEvent(event);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        catch (SocketTimeoutException ex)
                        {
                            // m_healthPresident waits 1 additional interval
                            // after an election has been launched, because
                            // President has not been updated.
                            m_healthPresident++;
                            if (m_healthPresident != 1)
                                s_logger.finer("Missed a president heartbeat?");
                        }
                    }
                }
            }
        }
        catch (InterruptedException e)
        {
            // just exit, likely we have been terminated
        }
        catch (Exception ex)
        {
            logThrow("heartbeat", ex);
            // Any unexpected failure shuts down the whole manager, including this thread.
            terminate();
        }
    }

    private static void logThrow(String methodName, Throwable ex)
    {
        // Logs at WARNING under this class and the given method name, with the message "THROW".
        s_logger.logp(Level.WARNING, RedundantServicePEPManager.class.getName(),
            methodName, "THROW", ex);
    }
    
    /**
     * Set by terminate and read only by notify(RemoteEvent).
     */
    boolean									m_terminated = false; 
    
    private static final Logger s_logger = Logger.getLogger( "COMPONENT_NAME.RedundantServicePEPManager");

	
	public LeaseRenewalManager getLeaseRenewalManager()
	{
		return m_lrm;
	}
	
	public PEPServiceEntry getEntry()
	{
		return m_entry;
	}
	
	public void setEntry( PEPServiceEntry entry)
	{
		m_entry = entry;
	}
	
	 //Jini components
    private JoinManager           		m_joinManager  = null;
    
    // the JoinManager can be passed in externally or created on demand by getJoinManager
    private boolean   m_joinManagerCreatedInternally = false;
    
    
    /**
     * Replaces the join manager without changing the ownership flag.
     */
    public void setJoinManager(JoinManager jm)
    {
        m_joinManager = jm;
    }
	
    
    /**
     * Creates a JoinManager on first use, registering m_proxy with our entry and using the
     * citizen's renewal manager and configuration. With a null discovery manager, JoinManager
     * builds its own. On failure it logs and returns null, and the next call tries again.
     */
    public JoinManager getJoinManager()
    {
        if (m_joinManager == null)
        {
            try
            {
                m_joinManager = new JoinManager(m_proxy, new Entry[] {m_entry}, (ServiceIDListener) null, (DiscoveryManagement)null, m_citizen.getLeaseRenwalManager(), m_citizen.getConfiguration());
                m_joinManagerCreatedInternally = true;
            } catch (IOException e) {
                s_logger.log(Level.WARNING, "Could not create JoinManager.", e);
            } catch (ConfigurationException e) {
                s_logger.log(Level.WARNING, "Could not create JoinManager.", e);
            }
        }
        
        return m_joinManager;
    }

    // This is a DiscoveryEvent listener, runs in a differrent thread
    public void discovered(DiscoveryEvent e)
    {
    	// Each event gets its own thread, so the discovery manager's notifying thread is not held
    	// up by remote calls.
    	new WorkgroupDiscoveredTask(e);
    }
    
    /**
     * Subscribes to every registrar named in one discovery event. An exception stops the remaining
     * registrars of that event, and it is logged.
     */
    private final class WorkgroupDiscoveredTask implements Runnable
    {
    		DiscoveryEvent discoveryEvent = null;
    		
    		public WorkgroupDiscoveredTask(DiscoveryEvent e)
    		{
    			discoveryEvent = e;
    	        // The constructor starts the task's thread itself, so creating the object is
    	        // enough to run it.
    	        new Thread(this, "WorkgroupDiscoveredTask").start();
    		}
    		
        public void run()
        {
        		s_logger.info("Discovered event received.  Details: " + discoveryEvent);
        		        		
            try {
                // Work out which registrars we've been discovered by, and add service.
                ServiceRegistrar[] registrars = discoveryEvent.getRegistrars() ;
                
                for(int i = 0; i < registrars.length; i++)
                {
                    ServiceRegistrar reg = registrars[i];
                    addEventRegistration(reg);
	            }
	        } catch (UnknownLeaseException e1) {
	                s_logger.log(Level.SEVERE, "Could not add registration to Lookup Service.", e1);
	        } catch (IOException e1) {
                s_logger.log(Level.SEVERE, "Could not add registration to Lookup Service.", e1);
            } catch (Throwable th) {
                // Catch all so the discovered task does not die unexpectedly.
                s_logger.log(Level.SEVERE, "Could not add registration to Lookup Service.",
                    th);
            }
        }
    }

    // This is a DiscoveryEvent listener, runs in a differrent thread
    public void discarded(DiscoveryEvent e)
    {
	    	// Removal also runs on its own thread, for the same reason as discovered.
	    	new WorkgroupDiscardedTask(e);
    }

    /**
     * Cancels the event registration for every registrar named in a discard event. Any failure is
     * logged, and the remaining registrars of that event are skipped.
     */
    private final class WorkgroupDiscardedTask implements Runnable
    {
    		DiscoveryEvent discoveryEvent = null;
    		
    		public WorkgroupDiscardedTask(DiscoveryEvent e)
    		{
    			discoveryEvent = e;
	        new Thread(this, "WorkgroupDiscardedTask").start();
    		}
    		
        public void run()
        {
        		s_logger.info("Discarded event received.  Details: " + discoveryEvent);
        		
            try
                {
                    // Work out which registrars we've been discarded from, and remove service.
                    ServiceRegistrar[] registrars = discoveryEvent.getRegistrars() ;
                
                    for(int i = 0; i < registrars.length; i++)
                    {
                        ServiceRegistrar reg = registrars[i];
                        removeEventRegistration(reg);
                    }
                }
                catch (Throwable th)
                {
                    // Catch all so the discarded task does not die unexpectedly.
                    s_logger.log(Level.SEVERE, "Could not remove registration from Lookup Service.",
                        th);
                }
            }
        }
        
    	/**
    	 * Reads the state without taking m_entryLock.
    	 */
    	public boolean isPresident()
    	{
    		return m_state == ST_PRESIDENT;
    	}
    }
