package com.dratetro.workgroup.remoting.setting;

import com.dratetro.workgroup.prefs.PreferencesException;
import com.dratetro.workgroup.prefs.WindowsRegistryUtils;
import com.dratetro.workgroup.remoting.JiniConfigUtility;
import com.dratetro.workgroup.setup.WorkgroupProcessSetup;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Data object for getting information about groups for OS user account.
 */
public class GroupsSetting {
	private static final Logger s_logger = Logger
			.getLogger(GroupsSetting.class.getPackage().getName());
	/** Suffix for path built root node path */
	private static final String PATH_SUFFIX = "com/dratetro/workgroup/remoting/setting/groups";

	/**
	 * Root node path of preferences key to see the default daemon groups for all daemons.
	 */
	private static final String DEFAULT_DAEMON_GROUPS_ROOT_PATH = "avid/workgroups/avid technology incorporated/data/";

	/** Key for saving/reading group names to registry */
	private static final String GROUPS_KEY_PREFIX = "group";

	/**
	 * Runs once when the class is first loaded; mirroring failures are logged and never stop class
	 * loading.
	 */
	static
	{
		if (WorkgroupProcessSetup.isWin64())
		{
			try
			{
				WindowsRegistryUtils.mirrorPreferencesInWindows(DEFAULT_DAEMON_GROUPS_ROOT_PATH, WindowsRegistryUtils.WOW_64TO32, WindowsRegistryUtils.WOW_ACTION_MERGE);
			}
            catch (NoClassDefFoundError e)
            {
                // getMessage can be null for a NoClassDefFoundError, so it is checked first.
                if (e.getMessage() != null && e.getMessage().contains("jniwrapper"))
                {
                    s_logger.log(Level.WARNING, "Could not mirror preferences registry because jniwrapper is not bundled with this application", e);
                }
                else
                {
                    s_logger.log(Level.WARNING, "Could not mirror preferences registry.  Details: " + e, e);
                }
            } catch (Throwable e)
            {
                s_logger.log(Level.WARNING, "Could not mirror preferences registry.  Details: " + e, e);
            }
        }
    }

	/** Cache of groups */
	private static String[] s_groups = null;

	/** Private default constructor to prevent instantiation. */
	private GroupsSetting() {
		assert false;
	}

	/**
	 * Get the default daemon group configuration for the user's default
	 * configuration file.
	 * 
	 * @return string array of group names
	 * @throws PreferencesException
	 * @throws SecurityException
	 */
	public static String[] getDefaultDaemonGroupsForMachine() throws PreferencesException
    {
        // Cached after the first read without synchronization, so concurrent first calls may each
        // read, and external edits to the store are not seen after that.
        if (null == s_groups)
        {
            s_groups = read(DEFAULT_DAEMON_GROUPS_ROOT_PATH);
        }

        return s_groups;
    }

	/**
	 * Get the default workgroup name for this machine
	 * @return string array with the workgroup name
	 * @throws Exception
	 */
	public static String[] getLocalDaemonGroupsForMachine() throws Exception
	{
		// Always appended to read results unless the disable property is set, so the returned list
		// is never empty by default.
		String localWorkgroupName = "Local Machine " + JiniConfigUtility.getNonCanonicalHostName() + "";
		return new String[]{ localWorkgroupName };
	}

	/**
	 * Set the default daemon groups for the user
	 * 
	 * @param astrGroups
	 *            -- group names to be written to the user.
	 * @throws PreferencesException
	 * @throws SecurityException
	 */
	public static void setDefaultDaemonGroupsForMachine(String[] astrGroups) throws PreferencesException
    {
        write(astrGroups, DEFAULT_DAEMON_GROUPS_ROOT_PATH);
        // The cache is cleared only after a successful write, so the next get reads it afresh.
        s_groups = null;
    }

	/**
	 * Get the string array of group names from the system registry at the specified path
	 *
     * @param rootPath a root path for the group preference in the registry, such as {@link #DEFAULT_DAEMON_GROUPS_ROOT_PATH}
	 * @return string array of group names
     * @throws PreferencesException if for some reason the groups could not be read. This exception
     * wraps other possible exceptions, such as a {@link BackingStoreException} or {@link SecurityException}
     */
	static String[] read(String rootPath) throws PreferencesException
    {
        return read(Preferences.systemRoot(), rootPath);
	}

	/**
	 * Get the string array of group names from the preferences node at the specified path
	 *
     * @param rootNode the non-{@code null} preferences node from which the groups will be read
     * @param rootPath a root path for the group preference in the registry, such as {@link #DEFAULT_DAEMON_GROUPS_ROOT_PATH}
	 * @return string array of group names
     * @throws PreferencesException if for some reason the groups could not be read. This exception
     * wraps other possible exceptions, such as a {@link BackingStoreException} or {@link SecurityException}
     * @throws NullPointerException if {@code rootNode} is {@code null}
	 */
	static String[] read(Preferences rootNode, String rootPath) throws PreferencesException
    {
        // The order follows node.keys(), which is not guaranteed to match the numeric index order
        // used when writing.
        ArrayList alGroupNames = new ArrayList();
        // rootPath must end with "/" because it is joined with the suffix by plain concatenation.
        String fullPath = rootPath + GroupsSetting.PATH_SUFFIX;

		try
        {
            if(rootNode.nodeExists(fullPath))
            {
                Preferences node = rootNode.node(fullPath);

                try
                {
                    String[] astrGroupKeys = node.keys();
                    for(int nKeyIdx = 0; nKeyIdx < astrGroupKeys.length; nKeyIdx++)
                    {
                        String strGroupName = node.get(astrGroupKeys[nKeyIdx], null);
                        if(strGroupName != null)
                        {
                            alGroupNames.add(strGroupName);
                        }
                    }
                }
                catch (BackingStoreException e)
                {
                    throw new PreferencesException("Could not read groups settings from preferences.", e);
                }
            }
						
			// Boolean.getBoolean reads a system property and is true only for the text "true",
			// ignoring case.
			boolean disableLocalWorkgroups = Boolean.getBoolean("com.dratetro.workgroup.remoting.disableLocalWorkgroups");

			// The workgroup name of the current host will be added if not explicitly disabled
			if (!disableLocalWorkgroups)
            {
                String[] localGroups = getLocalDaemonGroupsForMachine();
                for (int loop = 0; loop < localGroups.length; loop++)
                {
                    String localGroup = localGroups[loop];
                    // Not checked against the stored names, so a stored local name will appear
                    // twice.
                    alGroupNames.add(localGroup);
				}
			}

            return (String[])alGroupNames.toArray(new String[alGroupNames.size()]);
        }
        catch (BackingStoreException e)
        {
            throw new PreferencesException("Could not access backing store.", e);
        }
        catch (Exception e)
        {
            throw new PreferencesException("Could not create daemon groups.", e);
        }
    }

	/**
	 * Write the list of group names to the specified path in the registry
	 *
	 * @param astrGroups
	 *            array of group names to write to the path
     * @param rootPath a root path for the group preference in the registry, such as {@link #DEFAULT_DAEMON_GROUPS_ROOT_PATH}
     * @throws PreferencesException if for some reason the groups could not be written. This exception
     * wraps other possible exceptions, such as a {@link BackingStoreException} or {@link SecurityException}
     * @throws NullPointerException if {@code astrGroups} is {@code null}
     * if {@code rootPath} is {@code null}
     */
    static void write(String[] astrGroups, String rootPath) throws PreferencesException
    {
        write(astrGroups, Preferences.systemRoot(), rootPath);
	}

	/**
	 * Write the list of group names to the specified path in the registry
	 *
	 * @param astrGroups
	 *            array of group names to write to the path
     * @param rootNode the non-{@code null} preferences node to which the groups will be written
     * @param rootPath a root path for the group preference in the registry, such as {@link #DEFAULT_DAEMON_GROUPS_ROOT_PATH}
     * @throws PreferencesException if for some reason the groups could not be written. This exception
     * wraps other possible exceptions, such as a {@link BackingStoreException} or {@link SecurityException}
     * @throws NullPointerException if {@code astrGroups} is {@code null}
     * if {@code rootPath} is {@code null}
     * if {@code rootNode} is {@code null}
     */
    static void write(String[] astrGroups, Preferences rootNode, String rootPath) throws PreferencesException
    {
        if (null == astrGroups)
        {
            throw new NullPointerException("astrGroups");
        }
        if (null == rootPath)
        {
            throw new NullPointerException("prefPath");
        }

        String fullPath = rootPath + GroupsSetting.PATH_SUFFIX;
        Preferences node = rootNode.node(fullPath);
        try
        {
            // Old keys are cleared first so a shorter list leaves no stale group entries; for
            // example, writing 2 names over 3 removes "group2".
            node.clear();

            for(int nGroupIdx = 0; nGroupIdx < astrGroups.length; nGroupIdx++)
            {
                // Keys run group0, group1, … in array order. A null element makes put throw
                // NullPointerException, which is not wrapped.
                node.put(GroupsSetting.GROUPS_KEY_PREFIX + nGroupIdx, astrGroups[nGroupIdx]);
            }

            node.flush();
        }
        catch (BackingStoreException e)
        {
            throw new PreferencesException("Could not write groups settings to preferences.", e);
        }
        if (WorkgroupProcessSetup.isWin64())
        {
            try
            {
                // Mirror only the parent of the groups node
                WindowsRegistryUtils.mirrorPreferencesInWindows(node.parent().absolutePath(), WindowsRegistryUtils.WOW_64TO32, WindowsRegistryUtils.WOW_ACTION_REPLACE);
            }
            catch (Throwable e)
            {
                s_logger.log(Level.WARNING, "Failed to mirror preferences", e);
            }
        }
	}
}
