package com.dratetro.workgroup.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dratetro.workgroup.prefs.PreferencesSetup;
import com.dratetro.workgroup.remoting.entry.ProductInfo;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class ConfigurationTest
{
    @BeforeAll
    public static void setUpPreferences() throws Exception
    {
        PreferencesSetup prefs = PreferencesSetup.getInstance();
        if (!prefs.isInstalled())
        {
            prefs.setProductInfo(new ProductInfo("W3 Test", "Dratetro", "1.0")).install();
        }
    }

    @Test
    public void propertiesAreStoredReadBackAndChanged() throws Exception
    {
        String path = "w3test/objects" + System.nanoTime();
        ConfigurationObject stored = new ConfigurationObject(path, ConfigurationStore.USER);
        stored.addProperty("port", 4000);
        stored.addProperty("host", "alpha");
        stored.addProperty("verbose", true);
        stored.addProperty("ratio", 0.5f);
        stored.apply();
        try
        {
            ConfigurationObject read = new ConfigurationObject(path, ConfigurationStore.USER);
            read.autoLoad();
            assertEquals(4, read.getProperties().size());
            assertEquals(4000, read.getProperty("port").intValue());
            assertEquals("alpha", read.getProperty("host").stringValue());
            assertTrue(read.getProperty("verbose").boolValue());
            assertEquals(0.5f, read.getProperty("ratio").floatValue());

            IConfigurationProperty port = read.loadProperty(ConfigurationPropertyType.INT, "port", Integer.valueOf(1));
            assertEquals(4000, port.intValue());
            port.setValue(Integer.valueOf(4001));
            read.apply();
            ConfigurationObject changed = new ConfigurationObject(path, ConfigurationStore.USER);
            assertEquals(4001, changed.loadProperty(ConfigurationPropertyType.INT, "port", Integer.valueOf(1)).intValue());
            assertEquals("default", changed.loadProperty(ConfigurationPropertyType.STRING, "absent", "default").stringValue());

            assertNull(changed.getProperty("missing"));
            assertThrows(ConfigurationPropertyNotFoundException.class, () -> read.getProperty(ConfigurationPropertyType.STRING, "port"));
            assertThrows(ConfigurationPropertyNotFoundException.class, () -> read.getProperty("host").intValue());
            assertThrows(ConfigurationServiceException.class, () -> ConfigurationPropertyType.create("DOUBLE"));
        }
        finally
        {
            stored.clear();
        }
    }
}
