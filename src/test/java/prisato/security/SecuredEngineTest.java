package prisato.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import flux.Engine;
import flux.EngineException;
import flux.Factory;
import flux.FlowChart;
import flux.FlowChartIterator;
import flux.LocalSecurity;
import flux.RemoteSecurity;
import flux.SubState;
import flux.SuperState;
import flux.security.AdministratorPermission;
import flux.security.NamespacePermission;
import flux.security.Role;
import flux.security.SecurityAdministrator;
import flux.security.SecurityHelper;
import flux.security.User;
import flux.security.VariablePermission;

import prisato.EngineImpl;
import prisato.RoleMembershipAdapter;
import prisato.util.LicenseChecker;
import prisato.util.TestEngines;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.security.AccessControlException;
import java.security.Permission;
import java.security.Policy;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * A secured engine: the administrator creates a role and users through the security
 * administrator; a user whose role holds write permission on a namespace puts flow charts there,
 * a user with administrator permission administers users, a user with variable permission
 * changes only that variable of a flow chart there, a user without these is refused (also when
 * reading flow charts through an iterator another user opened);
 * roles come from the engine's own store; the audit trail of a user's run is found by that user's
 * and group's names; login and logout go through LocalSecurity and RemoteSecurity.
 */
public class SecuredEngineTest {

    @TempDir
    File directory;

    private final Factory factory = Factory.makeInstance();

    private Engine make(String name, Properties properties) throws Exception {
        properties.setProperty("NAME", name);
        properties.setProperty("URL", "jdbc:hsqldb:mem:" + name);
        return factory.makeEngine(factory.makeConfigurationFromProperties(TestEngines.propertiesFile(directory, name, properties)));
    }

    private FlowChart flowChart(String name) {
        FlowChart flowChart = factory.makeEngineHelper().makeFlowChart(name);
        flowChart.makeNullAction("nothing");
        return flowChart;
    }

    /** The engine refuses a call without permission with the access control's own exception. */
    private static void assertRefused(Executable call) {
        Throwable thrown = assertThrows(Exception.class, call);
        while (!(thrown instanceof AccessControlException) && thrown.getCause() != null) {
            thrown = thrown.getCause();
        }
        assertTrue(thrown instanceof AccessControlException, thrown.toString());
    }

    /** A role mapped to no supervisor is refused, as the default supervisor of no role is. */
    @Test
    public void aSupervisorMapWithoutASupervisorIsRefused() {
        User user = factory.makeEngineHelper().makeSecurityHelper().makeUser();
        assertThrows(IllegalArgumentException.class, () -> user.setSupervisors(Collections.singletonMap("writers", null)));
    }

    @Test
    public void usersRolesAndPermissionsOfASecuredEngine() throws Exception {
        if (LicenseChecker.one == null) {
            // Without a license the first engine of the JVM is disposed a few seconds after it
            // starts; the check no longer runs for the engines that start after that.
            Engine first = make("unsecured", new Properties());
            ((EngineImpl) first).getMaster().exit = false;
            first.start();
            for (int i = 0; i < 100 && !first.isDisposed(); i++) {
                Thread.sleep(100);
            }
        }
        File jaas = new File(directory, "jaas.config");
        FileWriter writer = new FileWriter(jaas);
        writer.write("SecuredScheduler { prisato.security.FluxLoginModule required engine=\"secured\"; };\n");
        writer.close();
        Properties properties = new Properties();
        properties.setProperty("SECURITY_ENABLED", "true");
        properties.setProperty("SECURITY_MANAGER_BYPASS", "false");
        properties.setProperty("SECURITY_POLICY_OVERRIDE_ENABLED", "true");
        properties.setProperty("SECURITY_CONFIGURATION_FILE", jaas.getAbsolutePath());
        properties.setProperty("SECURITY_CONFIGURATION_FILE_ENTRY", "SecuredScheduler");
        // The secured engine installs a security manager and its policy for the whole JVM; both
        // are put back afterwards for the tests that share the JVM.
        SecurityManager securityManager = System.getSecurityManager();
        Policy policy = Policy.getPolicy();
        Engine engine = make("secured", properties);
        LocalSecurity local = factory.makeLocalSecurity();
        try {
            assertThrows(EngineException.class, () -> local.login(engine, "admin", "wrong"));
            local.login(engine, "admin", "admin");
            engine.start();
            assertTrue(local.isLoggedIn(engine));
            SecurityAdministrator administrator = engine.getSecurityAdministrator();
            SecurityHelper helper = factory.makeEngineHelper().makeSecurityHelper();
            Role writers = helper.makeRole();
            writers.setName("writers");
            writers.setPermissions(Collections.singleton(new NamespacePermission("/secured/", "read,write")));
            administrator.putRole(writers);
            User alice = helper.makeUser();
            alice.setUsername("alice");
            alice.setPassword("alice-pw");
            alice.setRoles(Collections.singleton("writers"));
            administrator.putUser(alice);
            User bob = helper.makeUser();
            bob.setUsername("bob");
            bob.setPassword("bob-pw");
            administrator.putUser(bob);
            User carol = helper.makeUser();
            carol.setUsername("carol");
            carol.setPassword("carol-pw");
            carol.setPermissions(Collections.singleton(new AdministratorPermission()));
            administrator.putUser(carol);
            User dave = helper.makeUser();
            dave.setUsername("dave");
            dave.setPassword("dave-pw");
            dave.setPermissions(new HashSet(Arrays.asList(new Permission[] {
                    new NamespacePermission("/secured/", "read"), new VariablePermission("/secured/", "COLOR")})));
            administrator.putUser(dave);
            administrator.putGroup(helper.makeGroup("Night"));
            Role reporters = helper.makeRole();
            reporters.setName("reporters");
            reporters.setGroup("Night");
            reporters.setPermissions(Collections.singleton(new NamespacePermission("/secured/", "read,write")));
            administrator.putRole(reporters);
            User erin = helper.makeUser();
            erin.setUsername("Erin");
            erin.setPassword("erin-pw");
            erin.setGroup("Night");
            erin.setRoles(Collections.singleton("reporters"));
            administrator.putUser(erin);
            assertEquals(6, administrator.sizeUsers());
            RoleMembershipAdapter roles = ((EngineImpl) engine).getMaster().getRoleMembershipAdapter();
            assertEquals(Collections.singleton("writers"), roles.getRoles("alice"));
            local.logout(engine);
            assertFalse(local.isLoggedIn(engine));

            local.login(engine, "bob", "bob-pw");
            assertRefused(() -> engine.put(flowChart("/secured/bob")));
            assertRefused(() -> engine.getSecurityAdministrator().putUser(bob));
            local.logout(engine);

            local.login(engine, "carol", "carol-pw");
            assertEquals(6, engine.getSecurityAdministrator().sizeUsers());
            local.logout(engine);

            local.login(engine, "alice", "alice-pw");
            engine.put(flowChart("/secured/alice"));
            assertRefused(() -> engine.put(flowChart("/other/alice")));
            FlowChart variables = factory.makeEngineHelper().makeFlowChart("/secured/variables");
            variables.makeManualTrigger("wait");
            variables.getVariableManager().put("COLOR", "blue");
            variables.setPriority(Integer.valueOf(3));
            engine.put(variables);
            // A flow chart read through an iterator keeps its name. An open iterator holds its
            // transaction, which the engine's dispose would wait for.
            FlowChartIterator waiting = engine.getByState("/secured/variables", SuperState.ANY, SubState.ANY);
            try {
                assertEquals("/secured/variables", waiting.next().getName());
            }
            finally {
                waiting.close();
            }
            // It is read with the namespace permissions of the user who reads it: bob, without
            // read permission there, is refused.
            FlowChartIterator unread = engine.getByState("/secured/variables", SuperState.ANY, SubState.ANY);
            local.logout(engine);
            local.login(engine, "bob", "bob-pw");
            try {
                assertRefused(() -> unread.next());
            }
            finally {
                unread.close();
            }
            local.logout(engine);

            // The audit trail records the run under the user's and group's names as given, and
            // the scans by user and by group find it under those names.
            local.login(engine, "Erin", "erin-pw");
            FlowChart daily = factory.makeEngineHelper().makeFlowChart("/secured/daily");
            daily.makeConsoleAction("report").setMessage("daily report");
            engine.put(daily);
            Date before = new Date(0);
            Date after = new Date(System.currentTimeMillis() + 60000);
            for (int i = 0; i < 100 && !engine.scanAuditTrail("/secured/daily", before, after, null, null).hasNext(); i++) {
                Thread.sleep(100);
            }
            assertEquals("Erin", engine.scanAuditTrail("/secured/daily", before, after, null, null).next().getUsername());
            assertTrue(engine.scanAuditTrailByUser("/secured/daily", before, after, null, null, "Erin").hasNext());
            assertTrue(engine.scanAuditTrailByGroup("/secured/daily", before, after, null, null, "Night").hasNext());
            local.logout(engine);

            local.login(engine, "dave", "dave-pw");
            FlowChart stored = engine.get("/secured/variables");
            assertEquals(Integer.valueOf(3), stored.getPriority());
            stored.getVariableManager().put("COLOR", "red");
            engine.put(stored);
            assertEquals("red", engine.get("/secured/variables").getVariableManager().get("COLOR"));
            stored.getVariableManager().put("SIZE", "big");
            assertRefused(() -> engine.put(stored));
            local.logout(engine);

            ServerSocket socket = new ServerSocket(0);
            int registryPort = socket.getLocalPort();
            socket.close();
            RemoteSecurity remote = factory.makeRemoteSecurity(true, registryPort, "Secured", 0, engine);
            assertTrue(remote.isSecured());
            Engine remoteEngine = remote.login("alice", "alice-pw");
            assertTrue(remote.isLoggedIn("alice"));
            remoteEngine.put(flowChart("/secured/remote"));
            assertRefused(() -> remoteEngine.put(flowChart("/other/remote")));
            remote.logout("alice");
            assertFalse(remote.isLoggedIn("alice"));
        }
        finally {
            if (local.isLoggedIn(engine)) {
                local.logout(engine);
            }
            local.login(engine, "admin", "admin");
            engine.dispose();
            Policy.setPolicy(policy);
            System.setSecurityManager(securityManager);
            System.clearProperty("java.security.auth.login.config");
        }
    }
}
