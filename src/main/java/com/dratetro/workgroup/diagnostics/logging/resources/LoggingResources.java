package com.dratetro.workgroup.diagnostics.logging.resources;

import com.dratetro.workgroup.util.Resources;

import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides access to the resource strings of the logging package.
 */
public class LoggingResources extends Resources {
    /** Public name constant for use by clients. */
    public static final String NAME = LoggingResources.class.getName();

    /** The singleton instance. */
    private static Resources s_instance;

    static {
        // Load the resource bundle; if it is missing, the instance is created without one.
        ResourceBundle bundle = null;
        try {
            // getBundle throws MissingResourceException when no bundle exists for NAME. Catching
            // it keeps class initialization from failing, so the exception is only logged at FINE.
            bundle = ResourceBundle.getBundle(NAME);
        } catch (MissingResourceException mre) {
            Logger log = Logger.getLogger(LoggingResources.class.getPackage().getName());
            log.log(Level.FINE, "Could not load resource bundle", mre);
        }

        // The bundle is null here when loading failed, and the instance is still created with it.
        s_instance = new LoggingResources(bundle);
    }

    /**
     * Constructor.
     *
     * @param bundle the bundle with resources
     */
    private LoggingResources(ResourceBundle bundle) {
        super(bundle);
    }

    /**
     * Gets the singleton instance.
     *
     * @return an instance of this class.
     */
    public static Resources getInstance() {
        return s_instance;
    }
}
