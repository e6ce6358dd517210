package prisato.rmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import flux.Engine;
import flux.Factory;
import flux.FlowChart;
import flux.FlowChartIterator;

import prisato.EngineImpl;
import prisato.EngineMain;
import prisato.util.LicenseChecker;
import prisato.util.TestEngines;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An engine started as an RMI server from its configuration file is reached from another JVM
 * through Factory.lookupRmiEngine, which puts a flow chart into it and lists it. Without a license
 * the first engine of a JVM is disposed a few seconds after it starts, so the test JVM's first
 * engine is left to the license check.
 */
public class RmiEngineTest {

    @TempDir
    File directory;

    /** The client in the other JVM: puts a flow chart into the engine and prints the names listed. */
    public static void main(String[] args) throws Exception {
        // The arguments are the registry port and server name, in the order the test passes them.
        Engine engine = Factory.makeInstance().lookupRmiEngine("localhost", Integer.parseInt(args[0]), args[1]);
        FlowChart flowChart = Factory.makeInstance().makeEngineHelper().makeFlowChart("/remote/rmi");
        // With only a manual trigger, the flow chart stays waiting, so it is still there to be
        // listed and counted.
        flowChart.makeManualTrigger("wait");
        engine.put(flowChart);
        FlowChartIterator listed = engine.getFlowCharts("/remote/");
        while (listed.hasNext()) {
            // The test looks for these lines in the client's output.
            System.out.println("listed " + listed.next().getName());
        }
        listed.close();
    }

    /**
     * When LicenseChecker.one is null, another engine starts first to take the license check
     * described above. The engine returned is then not the one disposed.
     */
    static Engine startEngine(File directory, Properties properties) throws Exception {
        if (LicenseChecker.one == null) {
            Properties first = new Properties();
            // A database of its own, so it shares no store with the engine under test.
            first.setProperty("URL", "jdbc:hsqldb:mem:rmilicensed");
            ((EngineImpl) start(directory, "licensed", first)).getMaster().exit = false;
        }
        Engine engine = start(directory, properties.getProperty("NAME"), properties);
        return engine;
    }

    private static Engine start(File directory, String name, Properties properties) throws Exception {
        return EngineMain.start(TestEngines.propertiesFile(directory, name, properties));
    }

    static int freePort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    @Test
    public void anRmiEngineIsReachedFromAnotherJvm() throws Exception {
        int registryPort = freePort();
        Properties properties = new Properties();
        properties.setProperty("NAME", "rmi");
        properties.setProperty("URL", "jdbc:hsqldb:mem:rmi");
        // The engine creates its registry on the free port and binds SERVER_NAME there. The
        // client's second argument must match it.
        properties.setProperty("RMI_SERVER", "true");
        properties.setProperty("CREATE_REGISTRY", "true");
        properties.setProperty("REGISTRY_PORT", String.valueOf(registryPort));
        properties.setProperty("SERVER_NAME", "RmiEngine");
        properties.setProperty("HOST", "localhost");
        Engine engine = startEngine(directory, properties);
        try {
            List command = new ArrayList();
            command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
            // The client runs with the same JVM arguments and class path as this JVM, so it loads
            // the same classes.
            command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
            command.add("-cp");
            command.add(System.getProperty("java.class.path"));
            command.add(RmiEngineTest.class.getName());
            command.add(String.valueOf(registryPort));
            command.add("RmiEngine");
            // Errors merge into the output, so one reader drains both. Reading to the end before
            // waitFor keeps the client from blocking on a full pipe.
            Process client = new ProcessBuilder(command).redirectErrorStream(true).start();
            BufferedReader output = new BufferedReader(new InputStreamReader(client.getInputStream()));
            List lines = new ArrayList();
            for (String line = output.readLine(); line != null; line = output.readLine()) {
                lines.add(line);
            }
            // The client's output appears in the failure message.
            assertEquals(0, client.waitFor(), lines.toString());
            assertTrue(lines.contains("listed /remote/rmi"), lines.toString());
            // The put made in the other JVM is visible here.
            assertEquals(1, engine.size("/remote/"));
        }
        finally {
            engine.dispose();
        }
    }
}
