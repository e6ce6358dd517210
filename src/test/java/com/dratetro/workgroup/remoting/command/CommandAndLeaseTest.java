package com.dratetro.workgroup.remoting.command;

import static org.junit.jupiter.api.Assertions.*;

import java.rmi.RemoteException;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.dratetro.workgroup.framework.concurrent.AsyncCall;
import com.dratetro.workgroup.framework.concurrent.AsyncException;
import com.dratetro.workgroup.framework.concurrent.IAsyncCall;
import com.dratetro.workgroup.notification.AbstractNotification;
import com.dratetro.workgroup.notification.INotificationProducer;
import com.dratetro.workgroup.notification.NotificationProducerFactory;
import com.dratetro.workgroup.notification.NotificationTransportType;
import com.dratetro.workgroup.notification.SubscriptionUpdateType;
import com.dratetro.workgroup.notification.TestWorkgroup;
import com.dratetro.workgroup.remoting.ServiceConfigurationParameters;
import com.dratetro.workgroup.remoting.command.client.RemoteClient;
import com.dratetro.workgroup.remoting.command.client.RemoteServiceEvent;
import com.dratetro.workgroup.remoting.command.client.RemoteSubscriptionEvent;
import com.dratetro.workgroup.remoting.entry.ServiceIDEntry;
import com.dratetro.workgroup.remoting.command.lease.AbstractLeasedCommand;
import com.dratetro.workgroup.remoting.command.lease.GetLeaseCommand;
import com.dratetro.workgroup.remoting.command.lease.ISimpleLeasedTask;
import com.dratetro.workgroup.remoting.command.lease.SimpleLandlord;
import com.dratetro.workgroup.remoting.command.lease.SimpleLeasedTaskID;

import net.jini.config.ConfigurationException;
import net.jini.core.entry.Entry;
import net.jini.core.lookup.ServiceID;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceTemplate;
import net.jini.lookup.ServiceDiscoveryEvent;
import net.jini.lookup.entry.Name;

import org.junit.jupiter.api.Test;

class CommandAndLeaseTest
{
    /** The type clients look the service up by. */
    public interface IAdder extends IAsyncCommandable
    {
    }

    public static class AdderProxy extends AbstractCommandableProxy implements IAdder
    {
        private static final long serialVersionUID = 1L;

        AdderProxy(ICommandable remote)
        {
            super(remote);
        }
    }

    static class AddCommand extends AbstractCommand
    {
        private static final long serialVersionUID = 1L;
        final int a, b;

        AddCommand(int a, int b)
        {
            super(null);
            this.a = a;
            this.b = b;
        }
    }

    static class UnknownCommand extends AbstractCommand
    {
        private static final long serialVersionUID = 1L;

        UnknownCommand()
        {
            super(null);
        }
    }

    static class TrackedCommand extends AbstractLeasedCommand
    {
        private static final long serialVersionUID = 1L;

        TrackedCommand()
        {
            super(null);
            setID(new SimpleLeasedTaskID());
        }
    }

    /** A leasable commandable service, leases of one second. */
    static class AdderService extends AbstractCommandableService
    {
        final CommandSwitch m_switch = new CommandSwitch();
        final SimpleLandlord m_landlord;
        final BlockingQueue<ISimpleLeasedTask> m_cancelled = new LinkedBlockingQueue<ISimpleLeasedTask>();

        AdderService(Entry[] attrs) throws ConfigurationException
        {
            super(new ServiceConfigurationParameters(null, attrs), (inner, config) -> new AdderProxy((ICommandable) inner));
            m_landlord = new SimpleLandlord(this, 1000);
            m_switch.addRunner(AddCommand.class, c -> ((AddCommand) c).a + ((AddCommand) c).b);
            m_switch.addRunner(GetLeaseCommand.class, c -> m_landlord.makeLease("test client"));
            m_switch.addRunner(TrackedCommand.class, c -> {
                m_landlord.trackLeasedTask((ISimpleLeasedTask) c, m_cancelled::add);
                return "tracked";
            });
        }

        public Object runCommand(ICommand command) throws RemoteException, CommandException
        {
            return m_switch.run(command);
        }
    }

    @Test
    void commandRunsThroughRemoteClientAndLeaseIsGrantedRenewedCancelledAndExpires() throws Exception
    {
        TestWorkgroup.join();
        String name = "adder-" + UUID.randomUUID();
        AdderService service = new AdderService(new Entry[] { new Name(name) });
        service.register();
        RemoteClient client = new RemoteClient(new ServiceTemplate(null, new Class[] { IAdder.class }, new Entry[] { new Name(name) }), true);
        try
        {
            client.connect();
            // until the lease has come back, a command is refused with a CommandException
            Object sum = null;
            long deadline = System.currentTimeMillis() + 20000;
            while (sum == null && System.currentTimeMillis() < deadline)
            {
                try
                {
                    sum = client.begin(new AddCommand(2, 3)).end();
                }
                catch (AsyncException e)
                {
                    assertInstanceOf(CommandException.class, e.getCause());
                    Thread.sleep(100);
                }
            }
            assertEquals(5, sum);

            // a command no runner takes comes back as the service's exception
            IAsyncCall unknown = client.begin(new UnknownCommand());
            assertInstanceOf(IllegalArgumentException.class, assertThrows(AsyncException.class, unknown::end).getCause());

            // a task under the client's lease outlives several lease periods while it is renewed
            TrackedCommand task = new TrackedCommand();
            assertEquals("tracked", client.begin(task).end());
            assertNull(service.m_cancelled.poll(3500, TimeUnit.MILLISECONDS), "lease was not renewed");

            // disconnecting cancels the lease, and with it the task
            client.disconnect();
            assertEquals(task.getID(), service.m_cancelled.poll(5, TimeUnit.SECONDS).getID());

            // a lease nobody renews expires
            TrackedCommand orphan = new TrackedCommand();
            orphan.setLease(service.m_landlord.makeLease("not renewed"));
            service.m_landlord.trackLeasedTask(orphan, service.m_cancelled::add);
            assertEquals(orphan.getID(), service.m_cancelled.poll(5, TimeUnit.SECONDS).getID());
        }
        finally
        {
            client.disconnect();
            service.unregister();
        }
    }

    /** A notification topic for the subscription cases. */
    public static class Note extends AbstractNotification
    {
        private static final long serialVersionUID = 1L;

        public Note()
        {
        }
    }

    @Test
    void serviceRemovedBeforeItsLeaseArrivesIsNotReportedUnavailable() throws Exception
    {
        TestWorkgroup.join();
        AdderService service = new AdderService(new Entry[0]);
        // lease requests wait until the test answers them
        BlockingQueue<AsyncCall> leaseCalls = new LinkedBlockingQueue<AsyncCall>();
        IAdder slow = command -> {
            AsyncCall call = new AsyncCall(() -> service.m_landlord.makeLease("test client"));
            leaseCalls.add(call);
            return call;
        };
        ServiceItem item = new ServiceItem(new ServiceID(UUID.randomUUID().getMostSignificantBits(), 1), slow, new Entry[0]);
        RemoteClient client = new RemoteClient(new ServiceTemplate(null, new Class[] { IAdder.class }, null), true);
        BlockingQueue<Integer> events = new LinkedBlockingQueue<Integer>();
        client.addServiceListener(e -> events.add(((RemoteServiceEvent) e).getServiceStateChange()));
        try
        {
            client.testServiceAdded(new ServiceDiscoveryEvent(this, null, item));
            client.testServiceRemoved(new ServiceDiscoveryEvent(this, item, null));
            client.testServiceAdded(new ServiceDiscoveryEvent(this, null, item));
            leaseCalls.take().callImmediately();
            leaseCalls.take().callImmediately();
            // the first engagement was never available, so only the second one is reported
            assertEquals(RemoteServiceEvent.SERVICE_AVAILABLE, events.poll(5, TimeUnit.SECONDS));
        }
        finally
        {
            client.disconnect();
            service.m_landlord.dispose();
        }
    }

    @Test
    void removedServiceReportsItsProducersUnavailable() throws Exception
    {
        TestWorkgroup.join();
        String name = "adder-" + UUID.randomUUID();
        ServiceID serviceID = new ServiceID(UUID.randomUUID().getMostSignificantBits(), 2);
        ServiceItem item = new ServiceItem(serviceID, (IAdder) command -> null, new Entry[0]);
        // a notification producer of that service
        NotificationProducerFactory.Parms parms =
            new NotificationProducerFactory.Parms(NotificationTransportType.TCP, new Class[] { Note.class });
        parms.setMatchEntries(new Entry[] { new Name(name), new ServiceIDEntry(serviceID) });
        INotificationProducer producer = NotificationProducerFactory.createProducer(parms);
        RemoteClient client = new RemoteClient(new ServiceTemplate(null, new Class[] { IAdder.class }, new Entry[] { new Name(name) }));
        BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
        client.addServiceListener(e -> events.add(e instanceof RemoteSubscriptionEvent
            ? ((RemoteSubscriptionEvent) e).getUpdateType() : ((RemoteServiceEvent) e).getServiceStateChange()));
        try
        {
            client.testServiceAdded(new ServiceDiscoveryEvent(this, null, item));
            assertEquals(RemoteServiceEvent.SERVICE_AVAILABLE, events.poll(5, TimeUnit.SECONDS));
            client.addSubscription(Note.class, (s, n) -> { }, null);
            assertEquals(SubscriptionUpdateType.PRODUCER_AVAILABLE, events.poll(30, TimeUnit.SECONDS));

            client.testServiceRemoved(new ServiceDiscoveryEvent(this, item, null));
            assertEquals(RemoteServiceEvent.SERVICE_UNAVAILABLE, events.poll(5, TimeUnit.SECONDS));
            assertEquals(SubscriptionUpdateType.PRODUCER_UNAVAILABLE, events.poll(5, TimeUnit.SECONDS));
        }
        finally
        {
            client.disconnect();
            producer.dispose();
        }
    }
}
