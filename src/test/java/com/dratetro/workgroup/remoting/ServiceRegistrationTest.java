package com.dratetro.workgroup.remoting;

import static org.junit.jupiter.api.Assertions.*;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.UUID;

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
            ServiceItem item = sdm.lookup(byTypeAndName, null, 20000);
            assertNotNull(item, "service not found in the lookup service");
            assertEquals(service.getServiceConfiguration().getServiceID(), item.serviceID);
            assertEquals("echo:hi", ((IEcho) item.service).echo("hi"));
            assertNull(sdm.lookup(new ServiceTemplate(null, new Class[] { IEcho.class }, new Entry[] { new Name("other") }), null));
            assertEquals(1, service.getJoinManager().getJoinSet().length);

            service.unregister();
            assertNull(service.getJoinManager());
            ServiceRegistrar registrar = DiscoveryConfiguration.getDiscoveryManager().getRegistrars()[0];
            assertNull(registrar.lookup(byTypeAndName));
        }
        finally
        {
            sdm.terminate();
            service.unregister();
        }
    }
}
