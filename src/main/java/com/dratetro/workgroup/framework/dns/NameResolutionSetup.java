/*
 * Sets JVM-wide DNS cache lifetimes through java.security properties and registers a shutdown
 * hook, guarded by a per-instance flag so install runs once. getInstance lazily creates one shared
 * instance. At VM exit the hook calls uninstall on whatever getInstance returns.
 */
package com.dratetro.workgroup.framework.dns;

import java.io.IOException;
import java.security.Security;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jini.config.ConfigurationException;

public class NameResolutionSetup {

    private static final Logger s_logger =
            Logger.getLogger(NameResolutionSetup.class.getName());
   

    private boolean m_isInstalled = false;

    private static NameResolutionSetup s_instance = null;

    NameResolutionSetup() {
        // empty
    }

    /**
     * Creates the instance on first call; later calls return the same object.
     */
    public static NameResolutionSetup getInstance() {
        if (s_instance == null) {
            s_instance = new NameResolutionSetup();
        }
        return s_instance;
    }

    public void install() throws ConfigurationException, IOException {

        // A second install on the same instance fails here, because the flag is set even when the
        // hook could not be registered.
        if (m_isInstalled) {
            throw new ConfigurationException(
                    "NameResolutionSetup.install() called more than once. " +
                            "Currently, only a single install() is supported.");
        }

        // Successful lookups are cached 60 seconds and failed ones 10 seconds, for every
        // InetAddress resolution in the process.
        Security.setProperty("networkaddress.cache.ttl",          "60");    // 60 seconds for positive entries
        Security.setProperty("networkaddress.cache.negative.ttl", "10");    // 10 seconds for negative entries

            try {
                ShutdownHook shutdownHook = new ShutdownHook();
                Runtime.getRuntime().addShutdownHook(shutdownHook);
                // Assigned only after registration succeeds, so it stays null when either
                // exception is caught.
                m_shutdownHook = shutdownHook;
            } catch (IllegalStateException ex) {
                // Thrown iff the virtual machine is already in the process
                // of shutting down.
            } catch (SecurityException ex) {
                // If the shutdown hook couldn't be created, it's not the
                // end of the world... just log and continue.
                s_logger.log(Level.WARNING,
                        "Shutdown hook could not be added for "+
                        "NameResolutionSetup; need RuntimePermission(\""+
                        "shutdownHooks\")", ex);
            }

            m_isInstalled = true;
            s_logger.config("Installation of NameResolutionSetup completed.");
        }

    /**
     * Returns at once when install never completed.
     */
    private void uninstall() {

        if (!m_isInstalled)
            return;
    }

    public boolean isInstalled() {
        return m_isInstalled;
    }

    private ShutdownHook m_shutdownHook = null;

    private class ShutdownHook extends Thread {

        ShutdownHook() {
        }

        public void run() {
            NameResolutionSetup.getInstance().uninstall();
        }
    }
}
