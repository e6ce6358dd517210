package com.dratetro.workgroup.framework.dns;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Security;

import net.jini.config.ConfigurationException;

import org.junit.jupiter.api.Test;

class NameServiceTest
{
	@Test
	void nameServiceMainsResolveThisMachinesNames() throws Exception
	{
		String hostName = InetAddress.getLocalHost().getHostName();
		PrintStream err = System.err;
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		// Both mains report failed names on System.err, which is captured here to count them.
		System.setErr(new PrintStream(errors, true));
		try
		{
			AvidJavaNameService.main(new String[] { "localhost", hostName });
			// The .invalid domain is reserved and never resolves, so this is the one name expected
			// to fail.
			NoReverseLookupJavaNameService.main(new String[] { hostName, "no-such-host.invalid" });
		}
		finally
		{
			// Restored even if a main throws, so later tests print normally.
			System.setErr(err);
		}
		// only the name that doesn't exist fails
		assertEquals(1, errors.toString().split("Error:", -1).length - 1, errors.toString());
		assertTrue(errors.toString().contains("no-such-host.invalid"));
	}

	@Test
	void reverseLookupWithoutTheNativeLibrary() throws Exception
	{
		byte[] loopback = { 127, 0, 0, 1 };
		assertEquals("127.0.0.1", InetUtil.numericToTextFormat(loopback));
		// The IPv6 text form writes every zero group out instead of compressing them to "::".
		assertEquals("fe80:0:0:0:0:0:0:1", InetUtil.numericToTextFormat(InetAddress.getByName("fe80::1").getAddress()));

		// without the native library the machine's own addresses are unknown:
		// one service answers null, the other refuses
		assertNull(new AvidJavaNameService().getHostByAddr(loopback));
		assertThrows(UnknownHostException.class, () -> new NoReverseLookupJavaNameService().getHostByAddr(loopback));
		// NetworkUtil's main needs the native library and fails with UnsatisfiedLinkError without
		// it.
		assertThrows(UnsatisfiedLinkError.class, () -> NetworkUtil.main(new String[0]));
	}

	@Test
	void nameResolutionSetupInstallsOnce() throws Exception
	{
		NameResolutionSetup setup = NameResolutionSetup.getInstance();
		setup.install();
		assertTrue(setup.isInstalled());
		// Both security properties are in seconds: successful lookups are cached 60 s, failed ones
		// 10 s.
		assertEquals("60", Security.getProperty("networkaddress.cache.ttl"));
		assertEquals("10", Security.getProperty("networkaddress.cache.negative.ttl"));
		// Installing the same singleton a second time is refused.
		assertThrows(ConfigurationException.class, setup::install);
	}
}
