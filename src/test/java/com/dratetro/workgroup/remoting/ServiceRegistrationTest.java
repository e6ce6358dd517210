package com.dratetro.workgroup.remoting;

import static org.junit.jupiter.api.Assertions.*;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import com.dratetro.workgroup.notification.TestWorkgroup;

import net.jini.config.ConfigurationException;
import net.jini.core.entry.Entry;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.core.lookup.ServiceTemplate;
import net.jini.lookup.ServiceDiscoveryManager;
import net.jini.lookup.entry.Name;

import org.junit.jupiter.api.Test;

class ServiceRegistrationTest
{
    public interface IEcho extends Remote
    {
        String echo(String s) throws RemoteException;
    }

    /** A service the way AbstractServiceImpl's javadoc asks for one. */
    static class EchoService extends AbstractServiceImpl implements IEcho
    {
        /**
         * The two-argument constructor, as a service that is not redundant uses.
         */
        EchoService(Entry[] attrs) throws ConfigurationException
        {
            super(new ServiceConfigurationParameters(null, attrs));
        }

        @Override
        public String getServiceIDPrefix()
        {
            return EchoService.class.getName();
        }

        public String echo(String s)
        {
            return "echo:" + s;
        }
    }

    @Test
    void serviceRegistersIsFoundByTypeAndEntriesAndUnregisters() throws Exception
    {
        TestWorkgroup.join();
        String name = "echo-" + UUID.randomUUID();
        EchoService service = new EchoService(new Entry[] { new Name(name) });
        service.register();
        ServiceDiscoveryManager sdm = new ServiceDiscoveryManager(DiscoveryConfiguration.getDiscoveryManager(), null);
        try
        {
            ServiceTemplate byTypeAndName = new ServiceTemplate(null, new Class[] { IEcho.class }, new Entry[] { new Name(name) });
            // Blocks for up to 20 s until a matching service is found.
            ServiceItem item = sdm.lookup(byTypeAndName, null, 20000);
            assertNotNull(item, "service not found in the lookup service");
            assertEquals(service.getServiceConfiguration().getServiceID(), item.serviceID);
            assertEquals("echo:hi", ((IEcho) item.service).echo("hi"));
            // Type alone does not match: the Name entry must match too, and this lookup does not
            // wait.
            assertNull(sdm.lookup(new ServiceTemplate(null, new Class[] { IEcho.class }, new Entry[] { new Name("other") }), null));
            // The service has joined exactly one lookup service.
            assertEquals(1, service.getJoinManager().getJoinSet().length);

            service.unregister();
            // Unregistering drops the join manager.
            assertNull(service.getJoinManager());
            ServiceRegistrar registrar = DiscoveryConfiguration.getDiscoveryManager().getRegistrars()[0];
            // Asked directly, the lookup service no longer holds the service.
            assertNull(registrar.lookup(byTypeAndName));
        }
        finally
        {
            sdm.terminate();
            // Also runs when an assertion fails before the unregister in the try block.
            service.unregister();
        }
    }

    @Test
    void listenersThatRemoveThemselvesAreAllToldOfTheRegistration() throws Exception
    {
        TestWorkgroup.join();
        EchoService service = new EchoService(new Entry[] { new Name("echo-" + UUID.randomUUID()) });
        // Copy-on-write, so the list can be filled from whatever thread tells the listeners.
        List<IRegistrationListener> told = new CopyOnWriteArrayList<IRegistrationListener>();
        for (int i = 0; i < 3; i++)
        {
            service.addListener(new IRegistrationListener()
            {
                public void registered(IServiceRegistrant registrant)
                {
                    told.add(this);
                    // Each listener removes itself while being told; the other listeners must
                    // still be told.
                    service.removeListener(this);
                }

                public void unregistered(IServiceRegistrant registrant)
                {
                }
            });
        }
        // Fails after 20 s instead of letting a register that never returns hang the run.
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> service.register());
        service.unregister();
        assertEquals(3, told.size());
    }

    @Test
    void anOctetPrefixRejectsOnlyAddressesInThatOctet()
    {
        // The pattern matches by whole octet: only a first octet of exactly 10 is rejected, not
        // 100, although the text starts with 10.
        assertFalse(AbstractServiceImpl.isValidServiceHostAddr("10.1.2.3", Arrays.asList("10.x.x.x")));
        assertTrue(AbstractServiceImpl.isValidServiceHostAddr("100.1.2.3", Arrays.asList("10.x.x.x")));
    }
}
