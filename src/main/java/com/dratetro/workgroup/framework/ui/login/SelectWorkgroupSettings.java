/*
 * Keeps the select-workgroup dialog's stored workgroup name and remember flag in static fields
 * backed by a user Preferences node. The getters call readSettings, which loads the node once per
 * class lifetime. The setters update one cached field and then write and flush both values.
 */
package com.dratetro.workgroup.framework.ui.login;

import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class SelectWorkgroupSettings
{
	private static final Logger s_logger = Logger.getLogger(SelectWorkgroupSettings.class.toString());

	// private constructor; the settings are accessed statically
	private SelectWorkgroupSettings()
	{
	}

	/**
	 * Holds the empty string rather than null after a read when no name was stored.
	 */
	private static String m_workgroup = null;

	public static String getWorkgroup()
	{
		readSettings();
		return m_workgroup;
	}

	public static void setWorkgroup(String workgroup)
	{
		m_workgroup = workgroup;

		writeSettings();
	}

	private static boolean m_rememberWorkgroup = false;
	private static final String CONFIGURATION_PATH = "avid/workgroups/avid technology incorporated/select workgroup";
	private static final String CONFIGURATION_DEFAULT_WORKGROUP = "default workgroup";
	private static final String CONFIGURATION_REMEMBER_WORKGROUP = "remember workgroup";

	public static boolean getRememberWorkgroup()
	{
		readSettings();
		return m_rememberWorkgroup;
	}

	public static void setRememberWorkgroup(boolean remember)
	{
		m_rememberWorkgroup = remember;

		writeSettings();
	}

	/**
	 * This flag is never reset, so once it is true, values later written to the node outside this
	 * class are not picked up.
	 */
	private static boolean settingsRead = false;

	public static void readSettings()
	{
		if (settingsRead)
			return;

		Preferences settings = Preferences.userRoot().node(CONFIGURATION_PATH);

		m_workgroup = settings.get(CONFIGURATION_DEFAULT_WORKGROUP, "");
		// Any stored text other than "true", ignoring case, gives false.
		m_rememberWorkgroup = new Boolean(settings.get(CONFIGURATION_REMEMBER_WORKGROUP, "false"));

		settingsRead = true;
	}

	/**
	 * Both keys are written from the cached fields on every call, so a setter used before any read
	 * also writes the other field's initial value.
	 */
	public static void writeSettings()
	{
		Preferences settings = Preferences.userRoot().node(CONFIGURATION_PATH);

		// preferences don't accept null values
		settings.put(CONFIGURATION_DEFAULT_WORKGROUP, (m_workgroup != null) ? m_workgroup : "");
		settings.put(CONFIGURATION_REMEMBER_WORKGROUP, Boolean.toString(m_rememberWorkgroup));

		try
		{
			// If the flush fails, the failure is only logged and the values stay cached in memory.
			settings.flush();
		}
		catch (BackingStoreException e)
		{
			s_logger.warning("Could not write Select Workgroup dialog settings.  Details: " + e);
		}

	}
}
