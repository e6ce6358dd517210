package prisato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import flux.Configuration;
import flux.DatabaseType;
import flux.EngineException;
import flux.logging.LoggerType;

import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The engine's configuration as read from a properties file.
 */
public class ConfigurationImplTest {

    @Test
    public void settingsAreReadFromTheirPropertiesAndTheRestKeepTheEmbeddedDefaults() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("RMI_SERVER", "true");
        // The spaces show that numbers are trimmed before they are parsed.
        properties.setProperty("REGISTRY_PORT", " 2099 ");
        properties.setProperty("SERVER_NAME", "Scheduler");
        // A comma-separated list, with spaces allowed after the commas.
        properties.setProperty("LOGGER_TYPES", "STANDARD_ERROR, INTERNAL_SYNCHRONOUS");
        // A prefixed key fills a map keyed by the part after the dot.
        properties.setProperty("SCRIPTING_LANGUAGES.beanshell", "bsh.engine.BshScriptEngineFactory");
        Configuration configuration = new ConfigurationImpl(properties);

        assertTrue(configuration.getRmiServer());
        assertEquals(2099, configuration.getRegistryPort());
        assertEquals("Scheduler", configuration.getServerName());
        assertEquals(2, configuration.getLoggerTypes().size());
        assertTrue(configuration.getLoggerTypes().contains(LoggerType.STANDARD_ERROR));
        assertEquals("bsh.engine.BshScriptEngineFactory", configuration.getScriptingLanguages().get("beanshell"));

        // Unset properties keep the defaults: HSQL in memory and no security.
        assertEquals(DatabaseType.HSQL, configuration.getDatabaseType());
        assertEquals("org.hsqldb.jdbcDriver", configuration.getDriver());
        assertEquals("jdbc:hsqldb:mem:", configuration.getUrl());
        assertFalse(configuration.getSecurityEnabled());
        // The configuration read here must also pass verify without an exception.
        configuration.verify();
    }

    @Test
    public void malformedValuesAndMissingDriversAreRefused() {
        Properties badNumber = new Properties();
        badNumber.setProperty("MAX_CONNECTIONS", "ten");
        assertThrows(EngineException.class, () -> new ConfigurationImpl(badNumber));

        Properties badType = new Properties();
        badType.setProperty("DATABASE_TYPE", "PAPER");
        // Only named database types are accepted.
        assertThrows(EngineException.class, () -> new ConfigurationImpl(badType));

        Properties missingDriver = new Properties();
        missingDriver.setProperty("DRIVER", "no.such.Driver");
        // The driver class is checked when the configuration is made, so a missing one fails at
        // once.
        assertThrows(EngineException.class, () -> new ConfigurationImpl(missingDriver));
    }

    @Test
    public void theEngineWorksOnACopyThatLeavesTheOriginalAsItIs() throws Exception {
        Configuration configuration = new ConfigurationImpl();
        Configuration copy = (Configuration) configuration.clone();
        copy.getLoggerTypes().add(LoggerType.STANDARD_ERROR);
        copy.setUrl("jdbc:hsqldb:mem:copy");

        assertNotSame(configuration.getLoggerTypes(), copy.getLoggerTypes());
        // The default has one logger type, and the copy's addition must not reach it.
        assertEquals(1, configuration.getLoggerTypes().size());
        assertEquals("jdbc:hsqldb:mem:", configuration.getUrl());
    }
}
