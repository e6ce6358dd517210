package prisato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import flux.Engine;

import prisato.util.LicenseChecker;
import prisato.util.TestEngines;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An engine configured with an Active Directory administrator takes users' roles and roles'
 * users from the directory: here an in-memory LDAP server on a free loopback port.
 */
public class RoleMembershipTest {

    @TempDir
    File directory;

    /**
     * Each name gets its own in-memory database. NAME and URL are set on the caller's Properties.
     */
    private Engine start(String name, Properties properties) throws Exception {
        properties.setProperty("NAME", name);
        properties.setProperty("URL", "jdbc:hsqldb:mem:" + name);
        return EngineMain.start(TestEngines.propertiesFile(directory, name, properties));
    }

    @Test
    public void rolesAndUsersComeFromActiveDirectory() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=corp,dc=example");
        // Without a schema the server takes the user and group classes and the memberOf attribute
        // as given.
        config.setSchema(null);
        config.addAdditionalBindCredentials("cn=admin", "secret");
        // Port 0 takes a free loopback port, which the URL below reads back with getListenPort.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", java.net.InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.add("dn: dc=corp,dc=example", "objectClass: top", "objectClass: domain", "dc: corp");
        // Groups list their members and users list memberOf, so membership can be read from either
        // side.
        server.add("dn: cn=Operators,dc=corp,dc=example", "objectClass: group", "cn: Operators",
                "member: CN=Ann Smith,dc=corp,dc=example", "member: CN=Bo Lee,dc=corp,dc=example");
        server.add("dn: cn=Auditors,dc=corp,dc=example", "objectClass: group", "cn: Auditors",
                "member: CN=Ann Smith,dc=corp,dc=example");
        // givenName is the user name the adapter gives: ann, not Ann Smith.
        server.add("dn: CN=Ann Smith,dc=corp,dc=example", "objectClass: user", "name: Ann Smith", "givenName: ann",
                "memberOf: CN=Operators,dc=corp,dc=example", "memberOf: CN=Auditors,dc=corp,dc=example");
        server.add("dn: CN=Bo Lee,dc=corp,dc=example", "objectClass: user", "name: Bo Lee", "givenName: bo",
                "memberOf: CN=Operators,dc=corp,dc=example");
        server.startListening();
        Engine engine = null;
        try {
            if (LicenseChecker.one == null) {
                // Without a license the first engine of the JVM is disposed a few seconds after it starts.
                ((EngineImpl) start("adlicensed", new Properties())).getMaster().exit = false;
            }
            Properties properties = new Properties();
            properties.setProperty("ACTIVE_DIRECTORY_ADMIN_USERNAME", "cn=admin");
            properties.setProperty("ACTIVE_DIRECTORY_ADMIN_PASSWORD", "secret");
            properties.setProperty("ACTIVE_DIRECTORY_LDAP_URL", "ldap://127.0.0.1:" + server.getListenPort());
            properties.setProperty("ACTIVE_DIRECTORY_SEARCH_BASE", "dc=corp,dc=example");
            engine = start("ad", properties);
            RoleMembershipAdapter adapter = ((EngineImpl) engine).getMaster().getRoleMembershipAdapter();
            assertEquals(new HashSet(Arrays.asList(new String[] {"Operators", "Auditors"})), adapter.getRoles("ann"));
            assertEquals(new HashSet(Arrays.asList(new String[] {"ann", "bo"})), adapter.getUserNames("Operators", null));
            assertEquals(new HashSet(Arrays.asList(new String[] {"ann"})), adapter.getUserNames("Auditors", null));
            // An unknown user has an empty set of roles.
            assertTrue(adapter.getRoles("nobody").isEmpty());
            // A role name is not taken for a user.
            assertFalse(adapter.isUser("Operators"));
            assertTrue(adapter.isUser("ann"));
        }
        finally {
            // engine stays null if starting it threw.
            if (engine != null) {
                engine.dispose();
            }
            // true also closes connections still open.
            server.shutDown(true);
        }
    }
}
