package com.dratetro.workgroup.framework.ui;

import com.dratetro.workgroup.util.Resources;

import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The localized texts of this package, from the bundle messages.properties beside it.
 */
public class Messages
{
	private static final String BUNDLE_NAME = "com.dratetro.workgroup.framework.ui.messages"; //$NON-NLS-1$

	private static final Resources s_resources;

	static
	{
		// A missing bundle is logged at FINE only; every lookup then returns its key.
		ResourceBundle bundle = null;
		try
		{
			// Looked up for the default locale, falling back to messages.properties when no
			// localized file matches.
			bundle = ResourceBundle.getBundle(BUNDLE_NAME);
		}
		catch (MissingResourceException mre)
		{
			// Logged under the package name, so that logger's level decides whether this shows.
			Logger.getLogger(Messages.class.getPackage().getName()).log(Level.FINE, "Could not load resource bundle", mre);
		}
		// The braces make an anonymous subclass of Resources.
		s_resources = new Resources(bundle) {};
	}

	private Messages()
	{
	}

	/**
	 * @param key the key of the text
	 * @return the text, or the key when the bundle has no such text
	 */
	public static String getString(String key)
	{
		return s_resources.getString(key);
	}
}
