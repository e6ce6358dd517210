package com.dratetro.workgroup.activation.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dratetro.workgroup.activation.ActivatableControlFacade;
import com.dratetro.workgroup.activation.ActivatableStartType;
import com.dratetro.workgroup.activation.IActivatable;
import com.dratetro.workgroup.prefs.PreferencesSetup;
import com.dratetro.workgroup.remoting.entry.ProductInfo;

import java.util.Collections;
import java.util.List;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

/**
 * The Windows branch of the facade: services are listed from the activatables store in the
 * preferences; with no service control manager here (its native library is absent) they cannot
 * be read, are reported as not extant and their entries are cleaned up.
 */
public class ServiceControlManagerTest
{
    @Test
    public void unreadableServicesAreNonExtantAndCleanedUp() throws Exception
    {
        PreferencesSetup prefs = PreferencesSetup.getInstance();
        // The preferences setup is a JVM-wide singleton that another test may already have
        // installed.
        if (!prefs.isInstalled())
        {
            prefs.setProductInfo(new ProductInfo("Workgroup Test", "Dratetro", "1.0")).install();
        }
        // this JVM's preferences store is the one of its real OS
        Preferences.systemRoot();
        String osName = System.getProperty("os.name");
        // os.name selects the Windows branch of the facade and is JVM-wide, so the finally block
        // restores it.
        System.setProperty("os.name", "Windows 7");
        try
        {
            // The nanoTime suffix keeps this run's registration apart from entries left by others.
            String key = "testsvc" + System.nanoTime();
            WindowsService service = WindowsService.makeWindowsService(key);
            ServiceControlManager.registerServiceWithActivation(key, ActivatableStartType.manual);
            // the service's installer records its key name beside the start type
            ServiceControlManager.getServiceNode(service).put("key", key);

            ActivatableControlFacade facade = new ActivatableControlFacade();
            List<IActivatable> nonExtant = facade.getSystemActivatablesSegregated().getNonExtant();
            // On failure the message shows the whole non-extant list.
            assertTrue(nonExtant.contains(service), nonExtant.toString());
            assertTrue(facade.getActivatableNames(nonExtant).contains(key));
            // A service that is not extant is never offered for starting.
            assertEquals(Collections.emptyList(), facade.getActivatablesToStart(Collections.<IActivatable>singletonList(service)));

            facade.cleanUpActivatables(nonExtant);
            Preferences node = ServiceControlManager.getServiceNode(service);
            // Cleaning up removes the service's preferences node, so it can no longer be found.
            assertNull(node);
        }
        finally
        {
            System.setProperty("os.name", osName);
        }
    }
}
