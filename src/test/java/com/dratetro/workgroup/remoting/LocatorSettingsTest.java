package com.dratetro.workgroup.remoting;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.dratetro.workgroup.notification.TestWorkgroup;
import com.dratetro.workgroup.remoting.setting.GroupLocatorsSetting;
import com.dratetro.workgroup.remoting.setting.SetLookupServiceLocators;
import com.dratetro.workgroup.testsupport.LookupServer;

import net.jini.core.discovery.LookupLocator;
import net.jini.discovery.DiscoveryEvent;
import net.jini.discovery.DiscoveryListener;

import org.junit.jupiter.api.Test;

class LocatorSettingsTest
{
    @Test
    void setLookupServiceLocatorsStoresLocatorsForGroupThatDiscoveryThenUses() throws Exception
    {
        try (LookupServer lus = LookupServer.start())
        {
            // A separate JVM with the same classpath and preferences roots, so what the tool
            // stores can be read back from this process.
            Process p = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                "-Djava.util.prefs.systemRoot=" + System.getProperty("java.util.prefs.systemRoot"),
                "-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"),
                SetLookupServiceLocators.class.getName(), lus.getGroup(), "localhost:" + lus.getPort(), "no-port-host")
                .redirectErrorStream(true).start();
            // Reading all output before waitFor keeps the child from blocking on a full pipe; the
            // output also serves as the failure message.
            String out = new String(p.getInputStream().readAllBytes());
            assertEquals(0, p.waitFor(), out);
            // A host given without a port gets 4160, the default Jini discovery port.
            assertTrue(out.contains("'localhost:" + lus.getPort() + "', 'no-port-host:4160'"), out);

            // The stored locators keep the order they were given in.
            assertEquals(Arrays.asList(lus.getLocator(), new LookupLocator("jini://no-port-host:4160")),
                Arrays.asList(GroupLocatorsSetting.read(lus.getGroup()).getConfiguredLocators()));

            // a discovery manager given only the group finds the lookup service by the stored locators
            CountDownLatch found = new CountDownLatch(1);
            // No locators are given, so the lookup service can only be found through those stored
            // for the group.
            DefaultDiscoveryManager dm = new DefaultDiscoveryManager(new String[] { lus.getGroup() }, null, new DiscoveryListener() {
                public void discovered(DiscoveryEvent e) { found.countDown(); }
                public void discarded(DiscoveryEvent e) { }
            });
            try
            {
                assertTrue(found.await(20, TimeUnit.SECONDS), "lookup service not discovered through the stored locators");
                assertEquals(lus.getRegistrar().getServiceID(), dm.getRegistrars()[0].getServiceID());
            }
            finally
            {
                dm.terminate();
            }
        }
    }

    @Test
    void automaticDiscoveryAddsTheLocatorOfANewLookupServiceToTheMainGroup() throws Exception
    {
        LookupServer lus = TestWorkgroup.join();
        // The locator must not be known before automatic discovery is installed, or the test would
        // prove nothing.
        assertFalse(Arrays.asList(GroupLocatorsSetting.read(lus.getGroup()).getExpectedLocators()).contains(lus.getLocator()));

        LookupLocatorAutomaticDiscovery.getInstance().install();

        long deadline = System.currentTimeMillis() + 20000;
        // Discovery adds the locator asynchronously, so the setting is polled for up to 20 s.
        while (GroupLocatorsSetting.read(lus.getGroup()).getLocatorSettings().length == 0 && System.currentTimeMillis() < deadline)
        {
            Thread.sleep(100);
        }
        assertEquals(1, GroupLocatorsSetting.read(lus.getGroup()).getLocatorSettings().length);
        assertEquals(lus.getLocator(), GroupLocatorsSetting.read(lus.getGroup()).getLocatorSettings()[0].getLocator());
        assertTrue(GroupLocatorsSetting.read(lus.getGroup()).getLocatorSettings()[0].isAutoDiscovered());
        // The automatic discovery can be installed only once in a process.
        assertThrows(IllegalStateException.class, () -> LookupLocatorAutomaticDiscovery.getInstance().install());
    }
}
