package prisato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import flux.Cluster;
import flux.Engine;
import flux.EngineInfo;
import flux.Factory;

import prisato.net.SessionThread;
import prisato.net.message.Add;
import prisato.net.message.SecurityPolicyCacheInvalidate;
import prisato.util.LicenseChecker;
import prisato.util.TestEngines;

import java.io.File;
import java.net.DatagramSocket;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two engines on one database form a cluster: Factory.lookupCluster finds it through the database
 * and lookupClusters through the engines' answers on the cluster port (UDP on loopback); the
 * cluster's name is set, its engines are listed, and the cluster stops and starts them.
 */
public class ClusterTest {

    /** A session thread, not started, that tells how many messages it holds. */
    static class Sessions extends SessionThread {
        Sessions() throws Exception {
            super(null);
        }

        int held() {
            return size();
        }
    }

    @TempDir
    File directory;

    private final Factory factory = Factory.makeInstance();

    private String file(String name, Properties properties) throws Exception {
        properties.setProperty("NAME", name);
        return TestEngines.propertiesFile(directory, name, properties);
    }

    private static Set names(Cluster cluster) throws Exception {
        Set names = new TreeSet();
        for (Iterator i = cluster.getEngines().iterator(); i.hasNext();) {
            names.add(((EngineInfo) i.next()).getName());
        }
        return names;
    }

    private static void waitUntilRunning(Engine engine, boolean running) throws Exception {
        for (int i = 0; i < 100 && engine.isRunning() != running; i++) {
            Thread.sleep(100);
        }
        assertEquals(running, engine.isRunning());
    }

    @Test
    public void twoEnginesOnOneDatabaseFormACluster() throws Exception {
        if (LicenseChecker.one == null) {
            // Without a license the first engine of the JVM is disposed a few seconds after it starts.
            Properties first = new Properties();
            first.setProperty("URL", "jdbc:hsqldb:mem:clusterlicensed");
            ((EngineImpl) EngineMain.start(file("clusterlicensed", first))).getMaster().exit = false;
        }
        DatagramSocket free = new DatagramSocket(0);
        int clusterPort = free.getLocalPort();
        free.close();
        Properties properties = new Properties();
        properties.setProperty("URL", "jdbc:hsqldb:mem:cluster");
        properties.setProperty("SYSTEM_DELAY", "+1s");
        properties.setProperty("CLUSTER_NAME", "cluster");
        properties.setProperty("CLUSTER_ENABLED", "true");
        properties.setProperty("CLUSTER_NETWORKING", "true");
        properties.setProperty("CLUSTER_ADDRESS", "127.0.0.1");
        properties.setProperty("CLUSTER_PORT", String.valueOf(clusterPort));
        Engine one = EngineMain.start(file("clusterone", properties));
        Engine two = EngineMain.start(file("clustertwo", properties));
        try {
            Cluster cluster = factory.lookupCluster(factory.makeConfigurationFromProperties(file("clusterlookup", properties)));
            assertEquals(new TreeSet(java.util.Arrays.asList(new String[] {"clusterone", "clustertwo"})), names(cluster));
            cluster.setName("renamed");
            cluster.stop();
            waitUntilRunning(one, false);
            waitUntilRunning(two, false);
            cluster.start();
            waitUntilRunning(one, true);
            waitUntilRunning(two, true);

            Set found = factory.lookupClusters("127.0.0.1", clusterPort);
            assertEquals(1, found.size());
            Cluster discovered = (Cluster) found.iterator().next();
            assertEquals("renamed", discovered.getName());
            assertEquals(names(cluster), names(discovered));
        }
        finally {
            one.dispose();
            two.dispose();
        }
    }

    @Test
    public void aSessionMessageSentWhileAnotherWaitsIsKept() throws Exception {
        Sessions sessions = new Sessions();
        sessions.addMessage(new Add(null, (short) 1));
        sessions.addMessage(new SecurityPolicyCacheInvalidate(null, (short) 2));
        assertEquals(2, sessions.held());
    }
}
