package com.dratetro.workgroup.remoting;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.dratetro.workgroup.discovery.WorkgroupDiscovery;
import com.dratetro.workgroup.discovery.WorkgroupID;
import com.dratetro.workgroup.testsupport.LookupServer;

import net.jini.config.EmptyConfiguration;
import net.jini.core.discovery.LookupLocator;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.discovery.DiscoveryEvent;
import net.jini.discovery.DiscoveryListener;

import org.junit.jupiter.api.Test;

class DiscoveryTest
{
    @Test
    void defaultDiscoveryManagerFindsLookupServiceByLocator() throws Exception
    {
        try (LookupServer lus = LookupServer.start())
        {
            CountDownLatch found = new CountDownLatch(1);
            // The lookup service is named both by group and by locator.
            DefaultDiscoveryManager dm = new DefaultDiscoveryManager(
                new String[] { lus.getGroup() }, new LookupLocator[] { lus.getLocator() }, new DiscoveryListener() {
                    public void discovered(DiscoveryEvent e) { found.countDown(); }
                    public void discarded(DiscoveryEvent e) { }
                });
            try
            {
                assertTrue(found.await(20, TimeUnit.SECONDS), "lookup service not discovered");
                ServiceRegistrar[] registrars = dm.getRegistrars();
                // It counts once, though both the group and the locator name it.
                assertEquals(1, registrars.length);
                assertArrayEquals(new String[] { lus.getGroup() }, registrars[0].getGroups());
                assertArrayEquals(new String[] { lus.getGroup() }, dm.getGroups());
                assertEquals(lus.getLocator(), dm.getLocators()[0]);
            }
            finally
            {
                dm.terminate();
            }
        }
    }

    @Test
    void aListenerThatThrowsIsStillToldOfLaterLookupServices() throws Exception
    {
        try (LookupServer first = LookupServer.start(); LookupServer second = LookupServer.start())
        {
            // one opens when the first lookup service is reported; two only after a second report,
            // so it proves events still come after the listener threw.
            CountDownLatch one = new CountDownLatch(1);
            CountDownLatch two = new CountDownLatch(2);
            DefaultDiscoveryManager dm = new DefaultDiscoveryManager(
                new String[0], new LookupLocator[] { first.getLocator() }, new DiscoveryListener() {
                    // Counts first, then throws, so the failure cannot keep the latches from
                    // counting.
                    public void discovered(DiscoveryEvent e) { one.countDown(); two.countDown(); throw new IllegalStateException("listener failed"); }
                    public void discarded(DiscoveryEvent e) { }
                });
            try
            {
                assertTrue(one.await(20, TimeUnit.SECONDS), "first lookup service not discovered");
                dm.addLocator(second.getLocator());
                assertTrue(two.await(20, TimeUnit.SECONDS), "second lookup service not discovered");
            }
            finally
            {
                dm.terminate();
            }
        }
    }

    @Test
    void workgroupDiscoveryReportsOnlyLookupServicesOfTheConfiguredGroup() throws Exception
    {
        try (LookupServer mine = LookupServer.start(); LookupServer foreign = LookupServer.start())
        {
            // The foreign lookup service is reached by its locator and must be filtered out by
            // group.
            GroupFilteredLookupDiscoveryManager dm = new GroupFilteredLookupDiscoveryManager(
                new String[] { mine.getGroup() }, new LookupLocator[] { mine.getLocator(), foreign.getLocator() },
                null, EmptyConfiguration.INSTANCE);
            try
            {
                Set<WorkgroupID> workgroups = ConcurrentHashMap.newKeySet();
                CountDownLatch found = new CountDownLatch(1);
                WorkgroupDiscovery discovery = new WorkgroupDiscovery(dm);
                discovery.addListener(new WorkgroupDiscovery.IListener() {
                    public void discovered(WorkgroupID[] ids) { workgroups.addAll(java.util.Arrays.asList(ids)); found.countDown(); }
                    public void discarded(WorkgroupID[] ids) { }
                });
                assertTrue(found.await(20, TimeUnit.SECONDS), "workgroup not discovered");
                // both locators are reached, the foreign group is filtered out
                long deadline = System.currentTimeMillis() + 20000;
                // Waits up to 20 s for a registrar, then one second more, so that a late report of
                // the foreign group would show up before the assertions.
                while (dm.getRegistrars().length < 1 && System.currentTimeMillis() < deadline)
                {
                    Thread.sleep(100);
                }
                Thread.sleep(1000);
                assertEquals(Set.of(new WorkgroupID(mine.getGroup())), workgroups);
                ServiceRegistrar[] registrars = dm.getRegistrars();
                // The foreign lookup service is not among the registrars either.
                assertEquals(1, registrars.length);
                assertEquals(mine.getRegistrar().getServiceID(), registrars[0].getServiceID());
            }
            finally
            {
                dm.terminate();
            }
        }
    }
}
