package com.dratetro.workgroup.notification;

import com.dratetro.workgroup.remoting.AbstractServiceImpl;
import com.dratetro.workgroup.remoting.DiscoveryConfiguration;
import com.dratetro.workgroup.remoting.JiniConfigUtility;
import com.dratetro.workgroup.remoting.RemotingSetup;
import com.dratetro.workgroup.testsupport.LookupServer;

import java.nio.file.Files;

import net.jini.core.discovery.LookupLocator;
import net.jini.discovery.DiscoveryLocatorManagement;

/**
 * Test support: one real lookup service for this JVM, the remoting of the process set up to find
 * it by its locator, and the notification setups installed; as a workgroup process would start.
 */
public final class TestWorkgroup
{
    /** Name of the JavaSpace notification producers use. */
    public static final String JAVASPACE_NAME = "TestWorkgroup.JavaSpace";

    /**
     * Guarded by the class lock that join holds.
     */
    private static LookupServer s_lookupServer;

    private TestWorkgroup()
    {
    }

    /**
     * Starts the lookup service and installs remoting and notification the first time; later
     * calls return the same lookup service.
     */
    public static synchronized LookupServer join() throws Exception
    {
        if (s_lookupServer == null)
        {
            // services of this machine register with its loopback address
            AbstractServiceImpl.setIllegalPrefixes(new String[] { "169.254.xxx.xxx" });
            // A state directory already set by the caller is kept; otherwise a fresh temporary one
            // is used.
            if (System.getProperty(JiniConfigUtility.STATE_DIR_PROPERTY) == null)
            {
                System.setProperty(JiniConfigUtility.STATE_DIR_PROPERTY,
                    Files.createTempDirectory("workgroup-state").toString());
            }
            LookupServer lus = LookupServer.start();
            // Remoting and notification are process-wide and may already be installed by other
            // tests; only what is missing is installed.
            if (!RemotingSetup.getInstance().isInstalled())
            {
                RemotingSetup.getInstance().setGroup(lus.getGroup()).install();
            }
            ((DiscoveryLocatorManagement) DiscoveryConfiguration.getDiscoveryManager())
                .addLocators(new LookupLocator[] { lus.getLocator() });
            if (!NotificationSetup.getInstance().isInstalled())
            {
                // Short 2 s entry leases keep the JavaSpace tests quick.
                NotificationSetup.getInstance().getJavaSpaceSetup().setJavaSpaceName(JAVASPACE_NAME)
                    .setEntryLeaseMilliseconds(2000L);
                NotificationSetup.getInstance().install();
            }
            // Set last, so a failed start leaves it null and the next call tries again.
            s_lookupServer = lus;
        }
        return s_lookupServer;
    }
}
