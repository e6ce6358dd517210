package com.dratetro.workgroup.activation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dratetro.workgroup.activation.action.ActionStatus;
import com.dratetro.workgroup.activation.action.IActivatableAction;
import com.dratetro.workgroup.activation.action.SetStartTypeAction;
import com.dratetro.workgroup.activation.action.StartAction;
import com.dratetro.workgroup.activation.action.StopAction;
import com.dratetro.workgroup.activation.macos.DaemonControlManager;
import com.dratetro.workgroup.activation.macos.MacDaemon;
import com.dratetro.workgroup.discovery.WorkgroupID;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Activation on the macOS daemon path, against the launchd stand-in of stubs/bin (sudo, launchctl)
 * that the surefire configuration puts first on PATH; the daemons' plists go to /Library/LaunchDaemons.
 */
public class ActivatableControlFacadeTest
{
    @Test
    public void daemonsAreListedStartedStoppedAndSetThroughTheFacade() throws Exception
    {
        // The suffix gives each run its own label and plist file name. The display name stays
        // fixed so the loop below can find the daemon.
        String suffix = Long.toString(System.nanoTime());
        Path dir = Files.createDirectories(Paths.get("/Library/LaunchDaemons"));
        Path plist = writePlist(dir, "com.dratetro.interplay.activationtest" + suffix, "Activation test daemon");
        String osName = System.getProperty("os.name");
        // os.name is JVM-wide and selects the macOS branch of the facade, so the finally block
        // restores it.
        System.setProperty("os.name", "Mac OS X");
        try
        {
            assertTrue(DaemonControlManager.getInstance().authenticate(""));
            ActivatableControlFacade facade = new ActivatableControlFacade();
            IActivatable daemon = null;
            // Keeps the last daemon with the display name. If none matches, daemon stays null and
            // the next assertion throws.
            for (IActivatable activatable : facade.getSystemActivatablesSegregated().getExtant())
            {
                if (activatable.getDisplayName().equals("Activation test daemon"))
                {
                    daemon = activatable;
                }
            }
            assertEquals("Activation test daemon", daemon.getDisplayName());
            assertEquals(ActivatableStatusType.inactive, daemon.getStatus().getStatusType());

            // An inactive daemon is its own start list and has nothing to stop. Once started, the
            // two lists swap.
            List<IActivatable> one = Collections.singletonList(daemon);
            assertEquals(one, facade.getActivatablesToStart(one));
            assertEquals(Collections.emptyList(), facade.getActivatablesToStop(one));

            assertEquals(ActionStatus.complete, run(new StartAction(), daemon));
            assertEquals(ActivatableStatusType.active, daemon.getStatus().getStatusType());
            assertEquals("Active", daemon.getStatus().getStatusType().toLocalizedString());
            assertEquals(Collections.emptyList(), facade.getActivatablesToStart(one));
            assertEquals(one, facade.getActivatablesToStop(one));

            assertEquals(ActionStatus.complete, run(new SetStartTypeAction(ActivatableStartType.manual), daemon));
            assertEquals("Automatic", daemon.getStartType().toLocalizedString());

            assertEquals(ActionStatus.complete, run(new StopAction(), daemon));
            assertEquals(ActivatableStatusType.inactive, daemon.getStatus().getStatusType());
        }
        finally
        {
            System.setProperty("os.name", osName);
            // Removed even on failure so the daemon directory does not keep growing across runs.
            Files.deleteIfExists(plist);
        }
    }

    @Test
    public void dependenciesStartFirstAndDependentsStopFirst() throws Exception
    {
        // monitor needs server, which needs database. stopped also needs server. disabled is added
        // to server's dependencies after construction.
        Service database = new Service("database", true);
        Service server = new Service("server", true, database);
        Service monitor = new Service("monitor", true, server);
        Service stopped = new Service("stopped", false, server);
        Service disabled = new Service("disabled", false);
        disabled.m_startType = ActivatableStartType.disabled;
        server.m_dependencies.add(disabled);
        ActivatableControlFacade facade = new ActivatableControlFacade();

        // The constructor marked these active. All four are reset so only the start order is
        // tested.
        for (Service service : Arrays.asList(database, server, monitor, stopped))
        {
            service.m_active = false;
        }
        // Dependencies come before their dependents. The disabled dependency is left out, and so
        // is stopped, which only depends on server.
        assertEquals(Arrays.asList(database, server, monitor), facade.getActivatablesToStart(Arrays.<IActivatable>asList(monitor)));

        for (Service service : Arrays.asList(database, server, monitor))
        {
            service.m_active = true;
        }
        // Stopping database takes its active dependents first, nearest last. stopped is inactive
        // and is not listed.
        assertEquals(Arrays.asList(monitor, server, database), facade.getActivatablesToStop(Arrays.<IActivatable>asList(database)));
    }

    @Test
    public void anIndentedPlistIsRead() throws Exception
    {
        // Tabs and newlines between key and string must not stop the display name from being read.
        Path plist = Files.createTempFile("com.dratetro.interplay.activationtest", ".plist");
        try
        {
            Files.writeString(plist, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n<dict>\n"
                    + "\t<key>Label</key>\n\t<string>com.dratetro.interplay.activationtest</string>\n"
                    + "\t<key>com.dratetro.DisplayName</key>\n\t<string>Activation test daemon</string>\n"
                    + "</dict>\n</plist>\n");
            assertEquals("Activation test daemon", new MacDaemon(plist.toFile()).getDisplayName());
        }
        finally
        {
            Files.deleteIfExists(plist);
        }
    }

    /**
     * Returns running if the action has not finished within 15 s. Status is polled every 200 ms.
     */
    private static ActionStatus run(IActivatableAction action, IActivatable activatable) throws Exception
    {
        action.initiate(activatable);
        ActionStatus status = action.getStatus(activatable);
        // the launchd stand-in's loaded list is read every 5 seconds
        for (long end = System.currentTimeMillis() + 15000; status == ActionStatus.running && System.currentTimeMillis() < end; )
        {
            Thread.sleep(200);
            status = action.getStatus(activatable);
        }
        return status;
    }

    /**
     * Label and display name go into the XML unescaped, so they must hold no markup characters.
     */
    private static Path writePlist(Path dir, String label, String displayName) throws Exception
    {
        return Files.writeString(dir.resolve(label + ".plist"),
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict>"
                + "<key>Label</key><string>" + label + "</string>"
                + "<key>com.dratetro.DisplayName</key><string>" + displayName + "</string>"
                + "</dict></plist>\n");
    }

    /**
     * An activatable whose dependencies are given; its dependents are the services that name it.
     */
    private static class Service implements IActivatable
    {
        /**
         * Static and never cleared: every Service built in this JVM counts when dependents are
         * computed.
         */
        private static final List<Service> s_all = new ArrayList<Service>();
        final String m_name;
        final List<IActivatable> m_dependencies;
        boolean m_active;
        ActivatableStartType m_startType = ActivatableStartType.automatic;

        Service(String name, boolean active, IActivatable... dependencies)
        {
            m_name = name;
            m_active = active;
            // Copied into an ArrayList because Arrays.asList is fixed-size, and the test adds
            // dependencies later.
            m_dependencies = new ArrayList<IActivatable>(Arrays.asList(dependencies));
            s_all.add(this);
        }

        public String getDisplayName() { return m_name; }
        public String getDescription() { return m_name; }
        public WorkgroupID[] getWorkgroups() { return new WorkgroupID[0]; }
        public IActivatableStatus getStatus()
        {
            return new AbstractActivatableStatus(m_active ? ActivatableStatusType.active : ActivatableStatusType.inactive);
        }
        public ActivatableStartType getStartType() { return m_startType; }
        public void start() { m_active = true; }
        public void stop() { m_active = false; }
        public void setStartType(ActivatableStartType startType) { m_startType = startType; }
        public List<IActivatable> getDependencies() { return m_dependencies; }
        /**
         * A service's dependents are every Service that names it among its dependencies, in the
         * order they were built.
         */
        public List<IActivatable> getDependents()
        {
            List<IActivatable> rv = new ArrayList<IActivatable>();
            for (Service service : s_all)
            {
                if (service.m_dependencies.contains(this))
                {
                    rv.add(service);
                }
            }
            return rv;
        }
        public String toString() { return m_name; }
    }
}
