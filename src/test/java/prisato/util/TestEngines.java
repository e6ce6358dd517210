package prisato.util;

import flux.Configuration;
import flux.Engine;
import flux.Factory;

import prisato.EngineImpl;
import prisato.EngineMain;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.Properties;

/**
 * Starts engines for the tests on in-memory databases. The license check stays in force:
 * without a license it disposes the first engine of the JVM a few seconds after that engine
 * starts. So when no engine has been watched yet, a first engine is started and left to the check
 * until it is disposed; the engines the tests use come after it. The exit flag of each local
 * engine is cleared, as the engine's own code allows, so that a failed check disposes the engine
 * but does not end the test JVM.
 */
public class TestEngines {

	public static Configuration configuration(String name) throws Exception {
		Configuration configuration = Factory.makeInstance().makeConfiguration();
		// The nanoTime suffix gives each call its own in-memory HSQLDB database, so engines made
		// with the same name share no tables.
		configuration.setUrl("jdbc:hsqldb:mem:" + name + System.nanoTime());
		return configuration;
	}

	/**
	 * Engine properties with cluster networking kept on this machine: JGroups binds loopback (its
	 * system property) and the network cache talks TCP to this host from the port after a free
	 * cluster port on.
	 */
	public static Properties networking(String name) throws Exception {
		// This is a system property, so it holds for the whole JVM and every engine started after
		// this call.
		System.setProperty("jgroups.bind_addr", "127.0.0.1");
		// Port 0 makes the system pick a free port. The socket is closed before returning so that
		// the engine can bind that port itself.
		ServerSocket free = new ServerSocket(0);
		Properties properties = new Properties();
		properties.setProperty("URL", "jdbc:hsqldb:mem:" + name + System.nanoTime());
		properties.setProperty("CLUSTER_NETWORKING", "true");
		properties.setProperty("CLUSTER_ADDRESS", "127.0.0.1");
		properties.setProperty("CLUSTER_PORT", String.valueOf(free.getLocalPort()));
		properties.setProperty("CLUSTER_NETWORKING_TCP_HOSTS", "127.0.0.1");
		properties.setProperty("INTERNAL_LOGGER_FILE_DIRECTORY", System.getProperty("java.io.tmpdir"));
		free.close();
		return properties;
	}

	/**
	 * Writes the settings to name.properties in the directory, where the engine's log files go too,
	 * and returns the file's path.
	 */
	public static String propertiesFile(File directory, String name, Properties properties) throws IOException {
		// This overrides any log directory the caller set, so the logs land next to the settings
		// file.
		properties.setProperty("INTERNAL_LOGGER_FILE_DIRECTORY", directory.getAbsolutePath());
		File file = new File(directory, name + ".properties");
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, null);
		}
		return file.getAbsolutePath();
	}

	/**
	 * Starts an engine as the program's start does, from a settings file, and clears its exit flag.
	 */
	public static Engine startMain(File directory, String name, Properties properties) throws Exception {
		Engine engine = EngineMain.start(propertiesFile(directory, name, properties));
		// Only an EngineImpl carries the exit flag; any other Engine is returned unchanged.
		if (engine instanceof EngineImpl) {
			((EngineImpl) engine).getMaster().exit = false;
		}
		return engine;
	}

	public static Engine start(Configuration configuration) throws Exception {
		// A null LicenseChecker.one means no engine has been watched yet, so only then is a
		// throwaway first engine started.
		if (LicenseChecker.one == null) {
			Engine watched = makeAndStart(configuration("watched"));
			// This waits at most 100 x 100 ms = 10 s for the disposal. The loop ends early once
			// the engine is disposed, and the caller's engine is started either way.
			for (int i = 0; i < 100 && !watched.isDisposed(); i++) {
				Thread.sleep(100);
			}
		}
		return makeAndStart(configuration);
	}

	private static Engine makeAndStart(Configuration configuration) throws Exception {
		Engine engine = Factory.makeInstance().makeEngine(configuration);
		// The flag is cleared before start, so a failed check can dispose this engine without
		// ending the test JVM.
		if (engine instanceof EngineImpl) {
			((EngineImpl) engine).getMaster().exit = false;
		}
		engine.start();
		return engine;
	}
}
