package com.dratetro.workgroup.setup;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import com.dratetro.workgroup.health.producer.IHealthProducer;
import com.dratetro.workgroup.remoting.AbstractServiceImpl;
import com.dratetro.workgroup.remoting.RemotingSetup;
import com.dratetro.workgroup.remoting.ServiceConfigurationParameters;
import com.dratetro.workgroup.remoting.entry.AvidProductInfo;
import com.dratetro.workgroup.remoting.setting.GroupLocatorsSetting;
import com.dratetro.workgroup.remoting.setting.LookupLocatorSetting;
import com.dratetro.workgroup.testsupport.LookupServer;

import net.jini.config.ConfigurationException;
import net.jini.core.entry.Entry;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.core.lookup.ServiceTemplate;
import net.jini.lookup.entry.Name;

import org.junit.jupiter.api.Test;

/**
 * Each case runs in its own child JVM, so the process-wide setup singleton starts fresh for the
 * application and for the daemon.
 */
class WorkgroupProcessSetupTest
{
    public interface IPing extends Remote
    {
        String ping() throws RemoteException;
    }

    static class PingService extends AbstractServiceImpl implements IPing
    {
        PingService(String name) throws ConfigurationException
        {
            super(new ServiceConfigurationParameters(null, new Entry[] { new Name(name) }));
        }

        public String ping()
        {
            return "pong";
        }
    }

    /**
     * The workgroup process: sets itself up as a daemon or an application of the given workgroup,
     * registers one service, and runs until its input closes.
     */
    public static final class Process
    {
        /**
         * Arguments are the mode ("daemon", or anything else for an application), the group and
         * the service name.
         */
        public static void main(String[] args) throws Exception
        {
            WorkgroupProcessSetup setup = WorkgroupProcessSetup.getInstance();
            setup.addProductEntry(new AvidProductInfo("SetupTestProduct", "2.5"));
            if ("daemon".equals(args[0]))
            {
                setup.setDaemon();
            }
            else
            {
                setup.setCapabilities(WorkgroupCapability.APPLICATION);
            }
            // The group is set before install, so the install uses it.
            setup.getRemotingSetup().setGroup(args[1]);
            setup.install();
            PingService service = new PingService(args[2]);
            service.register();
            // The READY line is the handshake awaitReady waits for. It carries the daemon flag and
            // capability flags so the test can compare them.
            System.out.println("READY daemon=" + setup.getRemotingSetup().isDaemon()
                + " capabilities=" + setup.getCapabilities().getCapabilityFlags());
            // Blocks until input arrives or closes. The test ends the process with destroy.
            System.in.read();
            service.unregister();
            System.exit(0);
        }
    }

    @Test
    void daemonAndApplicationProcessesAreSetUpWithTheirCapabilitiesAndProductEntries() throws Exception
    {
        try (LookupServer lus = LookupServer.start())
        {
            // the locators a machine's workgroup setting stores for the group
            GroupLocatorsSetting.makeInstance(lus.getGroup(),
                new LookupLocatorSetting[] { LookupLocatorSetting.makeInstance(lus.getLocator(), true) }).write();
            // The written locators are flushed before any child is started, because each child
            // reads them in its own JVM.
            GroupLocatorsSetting.getSystemCache().flush();
            ServiceRegistrar registrar = lus.getRegistrar();
            ServiceTemplate healthProducers = new ServiceTemplate(null, new Class[] { IHealthProducer.class }, null);

            // the application registers through the AvidJoinManager, serving a codebase folder
            File codebase = Files.createTempDirectory("codebase").toFile();
            // An empty jar with only a manifest, so the codebase folder has a file to serve.
            new JarOutputStream(new FileOutputStream(new File(codebase, "app-dl.jar")), new Manifest()).close();
            String appName = "app-" + UUID.randomUUID();
            java.lang.Process app = start("application", lus.getGroup(), appName,
                "-Dnet.jini.lookup.joinmanager.useAvidJoinManager=true", "-D" + RemotingSetup.PROPERTY_CODEBASE_DIR + "=" + codebase);
            try
            {
                assertEquals("daemon=false capabilities=" + WorkgroupCapability.APPLICATION.getCapabilityFlags(), awaitReady(app));
                ServiceItem item = lookup(registrar, appName);
                assertEquals("pong", ((IPing) item.service).ping());
                assertTrue(Arrays.stream(item.attributeSets).anyMatch(e -> e instanceof AvidProductInfo
                    && "SetupTestProduct".equals(((AvidProductInfo) e).m_name)), Arrays.toString(item.attributeSets));
                // Runs before the daemon starts, so any health producer found here could only come
                // from the application.
                assertNull(registrar.lookup(healthProducers), "an application has no health producer");
            }
            finally
            {
                // The application is stopped before the daemon starts, so the later health
                // producer lookup can only find the daemon's.
                app.destroy();
            }

            String daemonName = "daemon-" + UUID.randomUUID();
            java.lang.Process daemon = start("daemon", lus.getGroup(), daemonName);
            try
            {
                assertEquals("daemon=true capabilities=" + WorkgroupCapability.DAEMON.getCapabilityFlags(), awaitReady(daemon));
                assertNotNull(lookup(registrar, daemonName));
                // The health producer may register after READY, so this polls for up to 20 s at
                // 200 ms steps.
                long deadline = System.currentTimeMillis() + 20000;
                while (registrar.lookup(healthProducers) == null && System.currentTimeMillis() < deadline)
                {
                    Thread.sleep(200);
                }
                assertNotNull(registrar.lookup(healthProducers), "a daemon registers its health producer");
            }
            finally
            {
                daemon.destroy();
            }
        }
    }

    private static java.lang.Process start(String mode, String group, String name, String... props) throws Exception
    {
        List<String> cmd = new ArrayList<String>();
        // The child uses the same Java installation as the test.
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        // the JVM options of this test JVM (module patch, policy, host settings), and its own state folder
        for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments())
        {
            // The test's state and appdata folder settings are dropped, so they can be replaced by
            // a folder for this child alone.
            if (!arg.startsWith("-Dcom.dratetro.workgroup.statedir") && !arg.startsWith("-Dcom.dratetro.workgroup.appdatadir"))
            {
                cmd.add(arg);
            }
        }
        // The child's folder is the test's folder plus the name. For example, /tmp/wg with app-42
        // gives /tmp/wg-app-42.
        File state = new File(System.getProperty("com.dratetro.workgroup.statedir") + "-" + name);
        cmd.add("-Dcom.dratetro.workgroup.statedir=" + state);
        cmd.add("-Dcom.dratetro.workgroup.appdatadir=" + state);
        // Extra properties go after the inherited JVM options and before the class path and main
        // class.
        cmd.addAll(Arrays.asList(props));
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(Process.class.getName());
        cmd.addAll(Arrays.asList(mode, group, name));
        // stderr is merged into stdout, so awaitReady sees all output and the failure log includes
        // errors.
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.PIPE).start();
    }

    private static String awaitReady(java.lang.Process p) throws Exception
    {
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        StringBuilder log = new StringBuilder();
        String line;
        while ((line = out.readLine()) != null)
        {
            if (line.startsWith("READY "))
            {
                // After READY, a thread keeps reading the output so the child never blocks on a
                // full pipe.
                new Thread(() -> { try { while (out.readLine() != null) { } } catch (Exception e) { } }).start();
                return line.substring("READY ".length());
            }
            log.append(line).append("\n");
        }
        // Output collected before the stream ended is put into the failure message.
        fail("process ended before it was set up:\n" + log);
        // Never reached, since fail throws. The return only satisfies the compiler.
        return null;
    }

    private static ServiceItem lookup(ServiceRegistrar registrar, String name) throws Exception
    {
        ServiceTemplate tmpl = new ServiceTemplate(null, new Class[] { IPing.class }, new Entry[] { new Name(name) });
        // Registration happens asynchronously, so this polls for up to 20 s at 200 ms steps.
        long deadline = System.currentTimeMillis() + 20000;
        ServiceItem item = null;
        while (System.currentTimeMillis() < deadline)
        {
            // Asks for at most one match.
            ServiceItem[] items = registrar.lookup(tmpl, 1).items;
            if (items != null && items.length > 0)
            {
                item = items[0];
                break;
            }
            Thread.sleep(200);
        }
        assertNotNull(item, "service of the process not found");
        return item;
    }
}
