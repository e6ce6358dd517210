package prisato.jmx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import flux.Factory;

import prisato.EngineImpl;
import prisato.util.LicenseChecker;
import prisato.util.TestEngines;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The management bean from Factory.makeJmxFactory, registered in the JDK's MBean server, creates,
 * starts, reports, stops and disposes an engine through the server's operations.
 */
public class JmxManagerTest {

    @TempDir
    File directory;

    /**
     * Each name gets its own in-memory HSQLDB database, so the two engines here share no tables.
     */
    private String file(String name) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("NAME", name);
        properties.setProperty("URL", "jdbc:hsqldb:mem:" + name);
        return TestEngines.propertiesFile(directory, name, properties);
    }

    @Test
    public void theManagerBeanReportsAndControlsTheEngine() throws Exception {
        if (LicenseChecker.one == null) {
            // Without a license the first engine of the JVM is disposed a few seconds after it starts.
            EngineImpl first = (EngineImpl) Factory.makeInstance().makeEngine(
                    Factory.makeInstance().makeConfigurationFromProperties(file("jmxlicensed")));
            first.getMaster().exit = false;
        }
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // The platform server is JVM-wide and rejects a second bean under the same name. The
        // finally block unregisters it.
        ObjectName name = new ObjectName("flux:type=FluxEngineManagerForJmx,name=test");
        server.registerMBean(Factory.makeInstance().makeJmxFactory().makeFluxEngineManagerForJmxMBean(), name);
        try {
            // Each answer depends on the state left by the operation before it, so this order
            // cannot change: create, start, stop, dispose.
            assertEquals("Flux engine must be created first.", invoke(server, name, "checkIfFluxEngineIsRunning"));
            // The signature array must name String so the server can match the operation taking
            // the file path.
            server.invoke(name, "createFluxEngineFromPropertiesConfigurationFile", new Object[] {file("jmx")},
                    new String[] {String.class.getName()});
            assertEquals("Engine is not running.", invoke(server, name, "checkIfFluxEngineIsRunning"));
            assertEquals("Flux engine successfully started.", invoke(server, name, "startFluxEngine"));
            assertEquals("Engine is running.", invoke(server, name, "checkIfFluxEngineIsRunning"));
            assertEquals("Flux engine successfully stopped.", invoke(server, name, "stopFluxEngine"));
            assertEquals("Engine is not running.", invoke(server, name, "checkIfFluxEngineIsRunning"));
            assertEquals("Flux engine successfully disposed.", invoke(server, name, "disposeFluxEngine"));
        }
        finally {
            server.unregisterMBean(name);
        }
    }

    private Object invoke(MBeanServer server, ObjectName name, String operation) throws Exception {
        return server.invoke(name, operation, new Object[0], new String[0]);
    }
}
