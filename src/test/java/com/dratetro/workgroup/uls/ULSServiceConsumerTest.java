package com.dratetro.workgroup.uls;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.security.auth.Subject;

import com.dratetro.workgroup.notification.TestWorkgroup;
import com.dratetro.workgroup.redundancy.election.RedundantServiceEntry;
import com.dratetro.workgroup.testsupport.LookupServer;

import net.jini.core.entry.Entry;
import net.jini.core.lease.Lease;
import net.jini.core.lookup.ServiceID;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceRegistration;
import net.jini.jeri.BasicILFactory;
import net.jini.jeri.BasicJeriExporter;
import net.jini.jeri.tcp.TcpServerEndpoint;

import org.junit.jupiter.api.Test;

class ULSServiceConsumerTest
{
	/** A user logon service in the workgroup: knows one user, or with acceptAll, everybody. */
	static class LogonService implements IULSService
	{
		private final boolean m_acceptAll;

		LogonService(boolean acceptAll)
		{
			m_acceptAll = acceptAll;
		}

		public String getULSHostName()
		{
			return "localhost";
		}

		public Subject logonUser(String username, String password)
		{
			return (m_acceptAll || ("admin".equals(username) && "secret".equals(password))) ? new Subject() : null;
		}
	}

	/**
	 * Registers the exported proxy directly with a FOREVER lease. The lease is cancelled in the
	 * test's cleanup.
	 */
	private static ServiceRegistration register(LookupServer lus, BasicJeriExporter exporter, boolean acceptAll, boolean primary)
			throws Exception
	{
		Object proxy = exporter.export(new LogonService(acceptAll));
		// The last argument is the primary flag, and the test expects the consumer to use only the
		// entry where it is true.
		Entry[] attributes = { new RedundantServiceEntry("uls", 1, System.currentTimeMillis(), primary) };
		return lus.getRegistrar().register(new ServiceItem(null, proxy, attributes), Lease.FOREVER);
	}

	@Test
	void consumerAuthenticatesAtThePrimaryServiceOnly() throws Exception
	{
		LookupServer lus = TestWorkgroup.join();
		BasicJeriExporter primaryExporter = new BasicJeriExporter(TcpServerEndpoint.getInstance("localhost", 0), new BasicILFactory());
		BasicJeriExporter standbyExporter = new BasicJeriExporter(TcpServerEndpoint.getInstance("localhost", 0), new BasicILFactory());
		ServiceRegistration primary = register(lus, primaryExporter, false, true);
		ServiceRegistration standby = register(lus, standbyExporter, true, false);

		final List<ServiceID> discovered = new CopyOnWriteArrayList<ServiceID>();
		ULSServiceConsumer consumer = new ULSServiceConsumer();
		consumer.addDiscoveryListener(new IULSServiceDiscoveryListener() {
			public void ulsServiceDiscovered(IULSService service, ServiceID serviceID) { discovered.add(serviceID); }
			public void ulsServiceRemoved(IULSService service, ServiceID serviceID) { }
		});
		consumer.register();
		try
		{
			// Waits up to 200 × 50 ms = 10 s for the first discovery.
			for (int i = 0; i < 200 && discovered.isEmpty(); i++)
				Thread.sleep(50);
			// Only the primary is reported; the standby never is.
			assertEquals(List.of(primary.getServiceID()), discovered);
			assertTrue(consumer.isULSServiceAvailable());
			assertTrue(consumer.authenticateAdministrator("admin", "secret"));
			// the standby would let anybody in, but only the primary is asked
			assertFalse(consumer.authenticateAdministrator("admin", "wrong"));

			// Forced unexport, so later calls to the primary fail. The consumer then answers false
			// instead of passing the standby's answer.
			primaryExporter.unexport(true);
			assertFalse(consumer.authenticateAdministrator("admin", "secret"));
		}
		finally
		{
			consumer.unregister();
			primary.getLease().cancel();
			standby.getLease().cancel();
			// The primary was already unexported above; only the standby is left.
			standbyExporter.unexport(true);
		}
	}
}
