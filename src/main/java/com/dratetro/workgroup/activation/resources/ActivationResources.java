/*
 * Loads this class's resource bundle once when the class initialises and exposes it as a shared
 * Resources instance.
 */
package com.dratetro.workgroup.activation.resources;

import com.dratetro.workgroup.util.Resources;

import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ActivationResources extends Resources
{
	public static final String NAME = ActivationResources.class.getName();

	public static Resources getInstance()
	{
		return s_instance;
	}

	private ActivationResources(ResourceBundle bundle)
	{
		super(bundle);
	}

    static
    {
        ResourceBundle bundle = null;
        
        try
        {
            // The bundle's base name is this class's fully qualified name.
            bundle = ResourceBundle.getBundle(NAME);
        }
        catch (MissingResourceException mre)
        {
            Logger  log = Logger.getLogger(ActivationResources.class.getPackage().getName());

            log.log (Level.FINE, "Could not load resource bundle", mre);
        }

        // The instance is built even when loading failed, so getInstance does not return null; in
        // that case the superclass receives a null bundle.
        s_instance = new ActivationResources(bundle);
    }
    
	private static Resources s_instance;
}
