package com.dratetro.workgroup.redundancy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.Serializable;
import java.io.StringReader;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.dratetro.workgroup.notification.TestWorkgroup;
import com.dratetro.workgroup.remoting.DiscoveryConfiguration;
import com.dratetro.workgroup.redundancy.election.IPEPCitizen;
import com.dratetro.workgroup.redundancy.election.PEPManager;
import com.dratetro.workgroup.redundancy.election.PEPServiceEntry;
import com.dratetro.workgroup.redundancy.election.RedundantServicePEPManager;
import com.dratetro.workgroup.redundancy.election.event.IPEPNationListener;
import com.dratetro.workgroup.redundancy.election.event.PEPNationEvent;

import net.jini.config.Configuration;
import net.jini.config.ConfigurationFile;
import net.jini.core.entry.Entry;
import net.jini.core.lease.Lease;
import net.jini.core.lookup.ServiceID;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.core.lookup.ServiceRegistration;
import net.jini.core.lookup.ServiceTemplate;
import net.jini.id.Uuid;
import net.jini.id.UuidFactory;
import net.jini.lease.LeaseRenewalManager;
import net.jini.lookup.JoinManager;

import org.junit.jupiter.api.Test;

/**
 * Two citizens of one nation, registered with the lookup service, elect a president through
 * their PEPManagers (or, joined as services, through RedundantServicePEPManagers); when the
 * president leaves, the other is elected.
 */
public class PEPElectionTest
{
    /** The service the citizens offer. */
    public interface Office
    {
    }

    /** A citizen: its service, its registration and its PEPManager. */
    public static class Citizen implements IPEPCitizen, IPEPNationListener, Office, Serializable
    {
        private static final long serialVersionUID = 1L;
        final ServiceID m_id;
        /**
         * Only the ID travels with the serialized service; the registration, managers and queue
         * stay in this process.
         */
        transient ServiceRegistration m_registration;
        transient PEPManager m_manager;
        transient JoinManager m_joinManager;
        transient RedundantServicePEPManager m_serviceManager;
        /**
         * Presidents in the order they were reported; the tests drain it to see the latest.
         */
        final transient BlockingQueue<ServiceID> m_presidents = new LinkedBlockingQueue<ServiceID>();

        Citizen()
        {
            // Both halves of a random Uuid make a service ID of this citizen's own, used for the
            // registration and for equality.
            Uuid uuid = UuidFactory.generate();
            m_id = new ServiceID(uuid.getMostSignificantBits(), uuid.getLeastSignificantBits());
        }

        void join(ServiceRegistrar registrar, String nation) throws Exception
        {
            // The lease never expires by itself, so only leave() takes the citizen out of the
            // lookup service.
            m_registration = registrar.register(new ServiceItem(m_id, this, new Entry[0]), Lease.FOREVER);
            // The citizen is its own listener, so its own election events fill m_presidents.
            m_manager = new PEPManager(nation, this, this);
            m_manager.addServiceRegistration(registrar, m_registration);
        }

        /** Joins through a join manager on the process's discovery, as a redundant service does. */
        void joinAsService(String nation) throws Exception
        {
            PEPServiceEntry entry = new PEPServiceEntry(nation, 10);
            m_joinManager = new JoinManager(this, new Entry[] { entry }, m_id,
                DiscoveryConfiguration.getDiscoveryManager(), null);
            m_serviceManager = new RedundantServicePEPManager(m_joinManager, entry, nation, this, this);
        }

        void leave() throws Exception
        {
            // Stops the manager first, then cancels the lease so the lookup service drops the
            // registration and the other citizen sees it gone.
            m_manager.terminate();
            m_registration.getLease().cancel();
        }

        public ServiceID getServiceID() { return m_id; }
        public ServiceTemplate getServiceTemplate() { return new ServiceTemplate(null, new Class[] { Office.class }, null); }
        public LeaseRenewalManager getLeaseRenwalManager() { return null; }
        public void verify() { }

        /** Short elections, and no multicast heartbeats: presence is told by the lookup service. */
        public Configuration getConfiguration() throws net.jini.config.ConfigurationException
        {
            return new ConfigurationFile(new StringReader("com.dratetro.workgroup.redundancy.manager {\n"
                + " startupTimeout = 1000L; electionDuration = 1000L; waitForPresidentTimeout = 2000L;\n"
                + " heartbeatTimeout = 0L; heartbeatCount = 2;\n}\n"), null);
        }

        public void citizenBorn(PEPNationEvent evt) { }
        public void citizenDied(PEPNationEvent evt) { }
        public void electionStarted(PEPNationEvent evt) { }
        public void presidentElected(PEPNationEvent evt)
        {
            // Events without a president are not queued, so a poll returns either a real president
            // or null on timeout.
            if (evt.getServiceID() != null)
            {
                m_presidents.add(evt.getServiceID());
            }
        }

        /**
         * Equality by ID alone, so a copy of this citizen obtained from the lookup service equals
         * the local object.
         */
        public boolean equals(Object o) { return o instanceof Citizen && ((Citizen) o).m_id.equals(m_id); }
        public int hashCode() { return m_id.hashCode(); }
    }

    @Test
    void citizensElectAPresidentAndElectAnotherWhenItLeaves() throws Exception
    {
        ServiceRegistrar registrar = TestWorkgroup.join().getRegistrar();
        // A fresh nation per run keeps these citizens apart from any others on the shared lookup
        // service.
        String nation = "nation-" + UUID.randomUUID();
        Citizen first = new Citizen();
        Citizen second = new Citizen();
        first.join(registrar, nation);
        second.join(registrar, nation);
        try
        {
            // Both must settle on the same president; which of the two wins is not fixed, so the
            // test works with either.
            ServiceID president = lastPresident(first);
            assertNotNull(president, "a president is elected");
            assertEquals(president, lastPresident(second));
            Citizen elected = president.equals(first.m_id) ? first : second;
            Citizen other = elected == first ? second : first;
            assertEquals(elected, other.m_manager.getPresident());

            elected.leave();
            // lastPresident has already drained the queue, so the next report is the one that
            // follows the leave.
            assertEquals(other.m_id, other.m_presidents.poll(30, TimeUnit.SECONDS));
        }
        finally
        {
            // Runs even when an assertion fails, so no manager outlives the test.
            first.m_manager.terminate();
            second.m_manager.terminate();
        }
    }

    @Test
    void redundantServicesElectAPresidentAndElectAnotherWhenItLeaves() throws Exception
    {
        // joinAsService uses the process's discovery manager, so the test workgroup must be joined
        // first.
        ServiceRegistrar registrar = TestWorkgroup.join().getRegistrar();
        String nation = "nation-" + UUID.randomUUID();
        Citizen first = new Citizen();
        Citizen second = new Citizen();
        first.joinAsService(nation);
        second.joinAsService(nation);
        try
        {
            ServiceID president = lastPresident(first);
            assertNotNull(president, "a president is elected");
            assertEquals(president, lastPresident(second));
            Citizen elected = president.equals(first.m_id) ? first : second;
            Citizen other = elected == first ? second : first;
            assertEquals(elected, other.m_serviceManager.getPresident());

            // The election manager stops before the join manager takes the service out of the
            // lookup service.
            elected.m_serviceManager.terminate();
            elected.m_joinManager.terminate();
            assertEquals(other.m_id, other.m_presidents.poll(30, TimeUnit.SECONDS));
        }
        finally
        {
            // Same order as above: election managers first, then join managers.
            first.m_serviceManager.terminate();
            second.m_serviceManager.terminate();
            first.m_joinManager.terminate();
            second.m_joinManager.terminate();
        }
    }

    /** @return the last president a citizen was told of, once the election has settled. */
    private static ServiceID lastPresident(Citizen citizen) throws InterruptedException
    {
        // Waits up to 30 s for a first report, then keeps taking reports until none comes for 3 s.
        // For example, reports of A and then B one second later return B, about 3 s after B; with
        // no report at all it returns null.
        ServiceID president = citizen.m_presidents.poll(30, TimeUnit.SECONDS);
        ServiceID next;
        while ((next = citizen.m_presidents.poll(3, TimeUnit.SECONDS)) != null)
        {
            president = next;
        }
        return president;
    }
}
