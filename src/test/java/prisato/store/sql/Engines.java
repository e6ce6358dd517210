package prisato.store.sql;

import flux.Configuration;
import flux.Engine;
import flux.Factory;

import prisato.EngineImpl;
import prisato.util.LicenseChecker;

import java.util.Properties;

/**
 * Starts engines for the store tests from a configuration, as the engine's start does. The license
 * check stays in force: without a license it disposes the first engine of the JVM a few seconds
 * after that engine starts. So when no engine has run yet, a first engine is started and left to
 * the check, and the tests' engines come after it. The exit flag is cleared, as the engine's own
 * code allows, so that the check disposes the engine rather than ending the test JVM.
 */
public class Engines {

    public static Engine start(Configuration config) throws Exception {
        synchronized (Engines.class) {
            if (LicenseChecker.one == null) {
                Engine watched = make(hsql("first"));
                for (int i = 0; i < 150 && !watched.isDisposed(); i++) {
                    Thread.sleep(100);
                }
                if (!watched.isDisposed()) {
                    throw new IllegalStateException("the license check left the first engine running");
                }
            }
        }
        return make(config);
    }

    private static Engine make(Configuration config) throws Exception {
        Engine engine = Factory.makeInstance().makeEngine(config);
        ((EngineImpl) engine).getMaster().exit = false;
        engine.start();
        return engine;
    }

    /** Settings are given as name, value pairs after the database name. */
    public static Configuration hsql(String name, String... settings) throws Exception {
        return configuration("jdbc:hsqldb:mem:" + name, settings);
    }

    /** The engine's configuration on the database at the URL, with the name, value pairs added. */
    static Configuration configuration(String url, String... settings) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("URL", url);
        properties.setProperty("SYSTEM_DELAY", "+1s");
        // Logs and audit trail reach the database before the call that made them returns.
        properties.setProperty("LOGGER_TYPES", "INTERNAL_SYNCHRONOUS");
        for (int i = 0; i < settings.length; i += 2) {
            properties.setProperty(settings[i], settings[i + 1]);
        }
        return Factory.makeInstance().makeConfiguration(properties);
    }
}
