package com.dratetro.workgroup.prefs;

import static org.junit.jupiter.api.Assertions.*;

import java.util.prefs.Preferences;

import com.dratetro.workgroup.remoting.entry.ProductInfo;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PreferencesNodeFactoryTest
{
    /**
     * The ® and the upper case test how names become node names.
     */
    private static final String MANUFACTURER = "Prefs Test Maker\u00ae";
    // a product of its own for each run: the user preferences persist between runs
    private static final String RUN = Long.toString(System.nanoTime() % 100000);
    private static final ProductInfo PRODUCT = new ProductInfo("Node/Test " + RUN, MANUFACTURER, "1.0");

    @AfterEach
    void removeTestNodes()
    {
        try
        {
            // Removing the manufacturer removes every node the test made. A failure is left for
            // the next sync.
            PreferencesNodeFactory.user().removeManufacturer(MANUFACTURER);
        }
        catch (PreferencesException e)
        {
            // left for the next sync of the preferences
        }
    }

    @Test
    void nodesByPathAndType() throws Exception
    {
        PreferencesSetup setup = PreferencesSetup.getInstance();
        // The setup is process-wide. The pre-install checks can only run when no earlier test has
        // installed it.
        if (!setup.isInstalled())
        {
            // nothing before install
            assertThrows(PreferencesException.class, PreferencesNodeFactory::getDefault);
            // A product without a manufacturer fails verification.
            assertThrows(PreferencesSetup.SetupException.class, () -> setup.verify(new ProductInfo("x", null, "1")));
            setup.setProductInfo(PRODUCT).install();
            assertSame(PreferencesNodeFactory.user(), PreferencesNodeFactory.getDefault());
        }
        String profile = setup.getProfile();

        PreferencesNodeFactory factory = PreferencesNodeFactory.user();
        PreferencesPath path = PreferencesPath.makePath("com.dratetro.Settings/", PreferencesType.productProfile, PRODUCT);
        // Names become lower case, "/" in the product name becomes "_", dots in the node name
        // become levels, and the trailing slash is dropped.
        assertEquals("avid/workgroups/prefs test maker /node_test " + RUN + "/" + profile + "/com/dratetro/settings", path.getPathFromRoot());
        assertFalse(factory.nodeExists(path));

        Preferences node = factory.node(path);
        node.put("key", "value");
        // Flushed so that reading through the plain Preferences API sees the stored value.
        node.flush();
        assertTrue(factory.nodeExists(path));
        assertEquals("value", Preferences.userRoot().node(path.getPathFromRoot()).get("key", null));
        assertEquals(path.getPathFromRoot() + "/extra", path.concat("extra").getPathFromRoot());

        // absolutePath starts with "/", which substring(1) drops. Manufacturer nodes sit under
        // "data" with no product level.
        assertEquals("avid/workgroups/prefs test maker /data/a/b",
                factory.node("a.b", PreferencesType.manufacturer, PRODUCT).absolutePath().substring(1));
        // "::" separates levels like ".".
        assertEquals("avid/workgroups/prefs test maker /node_test " + RUN + "/data/a/b",
                factory.node("a::b", PreferencesType.product, PRODUCT).absolutePath().substring(1));

        // An empty level is refused, with IllegalArgumentException as the cause.
        PreferencesException bad = assertThrows(PreferencesException.class,
                () -> factory.node("a//b", PreferencesType.manufacturer, PRODUCT));
        assertTrue(bad.getCause() instanceof IllegalArgumentException);
    }
}
