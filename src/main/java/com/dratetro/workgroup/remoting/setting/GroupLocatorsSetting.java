package com.dratetro.workgroup.remoting.setting;

import com.dratetro.workgroup.prefs.PreferencesException;
import com.dratetro.workgroup.prefs.PreferencesNodeFactory;
import com.dratetro.workgroup.prefs.PreferencesPath;
import com.dratetro.workgroup.prefs.PreferencesType;
import com.dratetro.workgroup.prefs.WindowsRegistryUtils;
import com.dratetro.workgroup.remoting.entry.AvidProductInfo;
import com.dratetro.workgroup.setup.WorkgroupProcessSetup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import net.jini.core.discovery.LookupLocator;

/**
 * Store information on a group's known locators.  The information is comprised of the group name and a list
 * of locators (encapsulated in LookupLocatorSetting objects) that the application knows about for the group.
 *
 * This class is intended to abstract the read() and write() interfaces, using the read interface in methods
 * that retrieve available locators, and using the write interfaces during discovery pages, to record the set of
 * locators that we can discover.
 */
public class GroupLocatorsSetting
{
    private static final Logger s_logger =
        Logger.getLogger(GroupLocatorsSetting.class.getPackage().getName());

    private static final String PATH_SUFFIX = "com/dratetro/workgroup/remoting/setting/grouplocators";
    /**
     * Built once at class load; all system-cache reads and writes below resolve group nodes under
     * this path.
     */
    private static final PreferencesPath SYSTEM_CACHE_PATH = PreferencesPath.makePath(null,
        PreferencesType.manufacturer, new AvidProductInfo(null, null)).concat(PATH_SUFFIX);

    /**
     * Runs once when the class is first loaded. Any failure, including a missing native library,
     * is only logged so that class loading still succeeds.
     */
    static
    {
        if (WorkgroupProcessSetup.isWin64())
        {
            try
            {
                WindowsRegistryUtils.mirrorPreferencesInWindows(SYSTEM_CACHE_PATH, WindowsRegistryUtils.WOW_64TO32, WindowsRegistryUtils.WOW_ACTION_MERGE);
            }
            catch (Throwable th)
            {
                s_logger.log(Level.WARNING, "Could not mirror preferences registry.  Details: " + th, th);
            }
        }
    }

    private String m_groupName;
    private List<LookupLocatorSetting> m_listLocators;

    /**
     * Construct a GroupLocatorsSetting object from a Preferences group node.
     *
     * @param node the Preferences node of a workgroup entry (contains information about a group's locators).
     * @throws PreferencesException if the object could not be constructed for some reason.
     */
    private GroupLocatorsSetting(Preferences node) throws PreferencesException
    {
        m_groupName = node.name();
        m_listLocators = new ArrayList<LookupLocatorSetting>();

        try
        {
            String[] childNames = node.childrenNames();

            for(int i = 0; i < childNames.length; i++)
            {
                String childName = childNames[i];
                // Guards against a child removed between childrenNames and this lookup.
                if(node.nodeExists(childName))
                {
                    try
                    {
                        LookupLocatorSetting lls = LookupLocatorSetting.read(node.node(childName));
                        m_listLocators.add(lls);
                    }
                    catch(PreferencesException e)
                    {
                        s_logger.log(Level.FINE, "Unable to read locator setting '" + childName +
                                "' for group " + m_groupName + ".", e);
                    }
                }
            }
        }
        catch(BackingStoreException e)
        {
            // Only a failure to list or check children aborts the whole read.
            throw new PreferencesException("Could not read groups settings from preferences.", e);
        }

    }

    /**
     * Construct a GroupLocatorsSetting from the specified group name and set of lookup locator settings.
     * This is the preferred method of construction, as we want to avoid checking for exceptions outside of
     * the read() or write() methods.
     *
     * @param group the group name for this set of locators.
     * @param locatorSettings the array of LookupLocatorSetting objects.  If null, indicates that locators
     * have yet to be discovered, or if they have that we want to simple reset.
     */
    private GroupLocatorsSetting(String group, LookupLocatorSetting[] locatorSettings)
    {
        m_groupName = group;
        // A null array yields an empty list, so later methods never see a null list. The array is
        // copied into a new list, so later edits to the caller's array do not show here.
        m_listLocators = (null == locatorSettings ? new ArrayList<LookupLocatorSetting>() :
            new ArrayList<LookupLocatorSetting>(Arrays.asList(locatorSettings)));
    }

    /**
     * Construct a GroupLocatorsSetting object from a group name and a list of LookupLocatorSetting objects.
     *
     * @param group the group name.
     * @param locatorSettings the list of LookupLocatorSetting objects.  If null, indicates that the locators
     * setting has yet to be written to (or that it is being cleared).
     * @return a GroupLocatorsSetting object that wraps the given parameters.  Does not throw an exception.
     */
    public static GroupLocatorsSetting makeInstance(String group, LookupLocatorSetting[] locatorSettings)
    {
        return new GroupLocatorsSetting(group, locatorSettings);
    }

    /**
     * Get the group name.
     *
     * @return the group name.
     */
    public String getGroup()
    {
        return m_groupName;
    }

    /**
     * Get the LookupLocatorSetting objects for this instance.
     *
     * @return the LookupLocatorSetting objects.
     */
    public LookupLocatorSetting[] getLocatorSettings()
    {
        // Returns a new array each time; changing it does not change this object.
        return m_listLocators.toArray(new LookupLocatorSetting[m_listLocators.size()]);
    }

    /**
     * Get the configured LookupLocators (but not necessarily the expected locators).
     * @see com.dratetro.workgroup.remoting.setting.LookupLocatorSetting
     * for information on "configured" vs. "expected" locators.
     *
     * @return the configured LookupLocator objects.
     */
    public LookupLocator[] getConfiguredLocators()
    {
        List<LookupLocator> listConfigured = new ArrayList<LookupLocator>();
        for(LookupLocatorSetting locatorSetting : m_listLocators)
        {
            // Every locator is included whether or not it is expected.
            listConfigured.add(locatorSetting.getLocator());
        }
        return listConfigured.toArray(new LookupLocator[listConfigured.size()]);
    }

    /**
     * Get the expected LookupLocators (but not necessarily the configured locators).
     * @see com.dratetro.workgroup.remoting.setting.LookupLocatorSetting
     * for information on "configured" vs. "expected" locators.
     *
     * @return the expected LookupLocator objects.
     */
    public LookupLocator[] getExpectedLocators()
    {
        List<LookupLocator> listExpected = new ArrayList<LookupLocator>();
        for(LookupLocatorSetting locatorSetting : m_listLocators)
        {
            // Only settings flagged as expected are included, so this is a subset of the
            // configured locators.
            if(locatorSetting.isExpected())
            {
                listExpected.add(locatorSetting.getLocator());
            }
        }
        return listExpected.toArray(new LookupLocator[listExpected.size()]);
    }

    /**
     * Set the LookupLocatorSetting objects for this instance.
     *
     * @param locatorSettings the array of LookupLocatorSettings.
     */
    public void setLocatorSettings(LookupLocatorSetting[] locatorSettings)
    {
        // Unlike the constructor, a null array here throws NullPointerException rather than
        // clearing. Duplicate locators are not filtered, as they are in addLocatorSetting.
        m_listLocators = new ArrayList<LookupLocatorSetting>(Arrays.asList(locatorSettings));
    }

    /**
     * Add a LookupLocatorSetting to this instance's list of LookupLocatorSetting objects.
     * If the new LookupLocatorSetting contains a LookupLocator that
     * equals the LookupLocator of any existing LookupLocatorSetting in the list,
     * the new LookupLocatorSetting will not be added.
     *
     * @param locatorSetting the new LookupLocatorSetting to add.
     * @return true if the new LookupLocatorSetting was added to the list; false otherwise.
     */
    public boolean addLocatorSetting(LookupLocatorSetting locatorSetting)
    {
        LookupLocator locator = locatorSetting.getLocator();

        // A linear scan comparing by LookupLocator.equals, so adding n settings one at a time
        // costs O(n²).
        for(LookupLocatorSetting setting : m_listLocators)
        {
            if(setting.getLocator().equals(locator))
            {
                return false;
            }
        }
        m_listLocators.add(locatorSetting);
        return true;
    }

    /**
     * Get the root Preferences node for the workgroup locator system caches.
     *
     * @return the root Preferences node.
     * @throws PreferencesException if the root Preferences node for the system cache could not be obtained.
     */
    public static Preferences getSystemCache()
        throws PreferencesException
    {
        PreferencesNodeFactory nodeFactory = PreferencesNodeFactory.system();

        return nodeFactory.node(SYSTEM_CACHE_PATH);
    }

    /**
     * Check whether a system workgroup locator cache exists for the specified group.
     *
     * @param group the group name for which there may be a cache.
     * @return true if a Preferences node exists for the specified group; false otherwise.
     * @throws PreferencesException if the check could not be performed.
     */
    public static boolean hasSystemCacheForGroup(String group)
        throws PreferencesException
    {
        Preferences systemCache = getSystemCache();
        try
        {
            return systemCache.nodeExists(group);
        }
        catch(Exception e)
        {
            throw new PreferencesException("Could not determine if system cache for group exists.", e);
        }
    }

    /**
     * Get the set of groups in the system cache.
     *
     * @return the set of groups in the system cache.
     * @throws PreferencesException if the set of groups could not be retrieved.
     */
    public static String[] getGroupsInSystemCache()
        throws PreferencesException
    {
        Preferences systemCache = getSystemCache();
        try
        {
            return systemCache.childrenNames();
        }
        catch(Exception e)
        {
            // The cause is not chained here, so the original exception is lost.
            throw new PreferencesException("Could not get cached groups.");
        }
    }

    /**
     * Get a particular system cache node for the specified group.
     *
     * @param group the name of the group for which a system cache node is desired.
     * @return the Preferences node for the specified group.
     * @throws PreferencesException if the Preferences node could not be obtained.
     */
    public static Preferences getSystemCacheForGroup(String group)
        throws PreferencesException
    {
        Preferences systemCache = getSystemCache();
        try
        {
            return systemCache.node(group);
        }
        catch(Exception e)
        {
            throw new PreferencesException("Could not get group node.", e);
        }
    }

    /**
     * Read a GroupLocatorsSetting object from the specified Preferences group node.
     *
     * @param groupNode the group node from which a GroupLocatorsSetting object will be unpacked.
     * @return the constructed GroupLocatorsSetting object
     * @throws PreferencesException if the GroupLocatorsSetting objects could not be constructed from the Preferences.
     */
    public static GroupLocatorsSetting read(Preferences groupNode)
        throws PreferencesException
    {
        return new GroupLocatorsSetting(groupNode);
    }

    /**
     * Read a GroupLocatorsSetting object from the stored system cache.  If no cache exists yet,
     * a new instance will be returned with an empty locator list.
     *
     * @param workgroupName the name of the workgroup for which locators are desired.
     * @return a GroupLocatorSetting instance for the given name.  If one could not be retrieved from the system cache,
     * a new instance with this name will be created.  Never returns a null value.
     */
    public static GroupLocatorsSetting read(String workgroupName)
    {
        // Any failure, including a partly broken cache, falls through to an empty setting, so this
        // method never throws and never returns null.
        try
        {
            if(hasSystemCacheForGroup(workgroupName))
            {
                return new GroupLocatorsSetting(getSystemCacheForGroup(workgroupName));
            }
        }
        catch(Exception e)
        {
            // Ignore.  This method is intended only for use in cases where we really do
            // want to check for a saved locator setting, but fall back on the secure default
            // (empty) when we cannot obtain one.  As such, we will catch all exceptions here and
            // assume that no locator is cached.
        }
        return new GroupLocatorsSetting(workgroupName, null);
    }

    /**
     * Write this instance's contents to the system cache node.
     *
     * @throws PreferencesException if the contents could not be written to the system cache node.
     */
    public void write()
        throws PreferencesException
    {
        write(getSystemCache());
    }

    /**
     * Write this instance's contents to the specified Preferences node (by appending it to the
     * Preferences specified by prefs).
     *
     * @param prefs the parent node to which contents of this object will be appended.
     * @throws PreferencesException if the contents could not be written to the parent node.
     */
    public void write(Preferences prefs)
        throws PreferencesException
    {
        try
        {
            // Removing and recreating the group node replaces every stored locator, so settings
            // dropped from the list since the last write are deleted.
            Preferences node = prefs.node(m_groupName);
            node.removeNode();
            node = prefs.node(m_groupName);
            for(LookupLocatorSetting locatorSetting : m_listLocators)
            {
                try
                {
                    // A locator that fails to write is only logged; the remaining ones are still
                    // written, so the stored set may be partial.
                    locatorSetting.write(node);
                }
                catch(PreferencesException e)
                {
                    s_logger.log(Level.FINE, "Unable to write locator.", e);
                    // nothing else we can do here.
                }
            }

            if (WorkgroupProcessSetup.isWin64())
            {
                try
                {
                    // Mirrors the parent node passed in, not just the group node, so sibling
                    // groups are mirrored too.
                    WindowsRegistryUtils.mirrorPreferencesInWindows(prefs.absolutePath(), WindowsRegistryUtils.WOW_64TO32, WindowsRegistryUtils.WOW_ACTION_REPLACE);
                }
                catch (Throwable e)
                {
                    s_logger.log(Level.WARNING, "Could not mirror preferences registry.  Details: " + e, e);
                }
            }
        }
        catch(Exception e)
        {
            throw new PreferencesException("Unable to write group->locators setting.", e);
        }
    }

    /**
     * Check for the existence of a locator setting within the specified group Preferences node.
     *
     * @param groupNode the group node to check for LookupLocatorSetting objects.
     * @param locator a locator object to check for.
     * @return true if a LookupLocatorSetting object exists within the specified node for the given locator; false
     * otherwise.
     * @throws PreferencesException if such a check could not be performed.
     */
    public static boolean hasLocatorSettingNode(Preferences groupNode, LookupLocator locator)
        throws PreferencesException
    {
        try
        {
            String nodeName = LookupLocatorSetting.getPreferencesNodeName(locator);
            // The node name comes from the locator, so the same locator always maps to the same
            // child node.
            return groupNode.nodeExists(nodeName);
        }
        catch(Exception e)
        {
            throw new PreferencesException("Unable to test for locator setting node.");
        }
    }

    /**
     * Get the Preferences node that corresponds to the given locator, if one exists.
     *
     * @param groupNode the Preferences node for the group in which the locator setting will be found.
     * @param locator the locator setting to investigate in the group node.
     * @return the Preferences node for the requested locator setting.
     * @throws PreferencesException if the preferences node could not be retrieved.
     */
    public static Preferences getLocatorSettingNode(Preferences groupNode, LookupLocator locator)
        throws PreferencesException
    {
        try
        {
            String nodeName = LookupLocatorSetting.getPreferencesNodeName(locator);
            if(!groupNode.nodeExists(nodeName))
            {
                throw new PreferencesException("Locator not in setting.");
            }
            return groupNode.node(nodeName);
        }
        catch(Exception e)
        {
            throw new PreferencesException("Unable to get locator node.");
        }
    }

    /**
     * Read the LookupLocatorSetting for the given locator.
     *
     * @param groupNode the group node from which the LookupLocatorSetting for the given locator will be retrieved.
     * @param locator the locator for which a LookupLocatorSetting is sought.
     * @return the LookupLocatorSetting for the given locator.
     * @throws PreferencesException if such a LookupLocatorSetting could not be obtained.
     */
    public static LookupLocatorSetting readLocatorSetting(Preferences groupNode, LookupLocator locator)
        throws PreferencesException
    {
        // The existence check and the fetch are separate calls, so a node removed in between
        // surfaces as a PreferencesException.
        if(hasLocatorSettingNode(groupNode, locator))
        {
            Preferences locatorNode = getLocatorSettingNode(groupNode, locator);
            return LookupLocatorSetting.read(locatorNode);
        }

        throw new PreferencesException("No setting for given locator.");
    }

    /**
     * Write the specified LookupLocatorSetting to the group Preferences node.
     *
     * @param groupNode the node to which the LookupLocatorSetting will be written.
     * @param locatorSetting the LookupLocatorSetting to write.
     * @throws PreferencesException if the write operation could not be performed.
     * @see com.dratetro.workgroup.remoting.setting.LookupLocatorSetting for
     * more information on writing LookupLocatorSetting objects.
     */
    public static void writeLocatorSetting(Preferences groupNode, LookupLocatorSetting locatorSetting)
        throws PreferencesException
    {
        // Writes directly under the given node; unlike write(), existing siblings are left in
        // place.
        locatorSetting.write(groupNode);
    }

    /**
     * Clear the specified locator's setting from the group's locator setting Preferences.
     *
     * @param groupNode the group node in which the cleared locator setting will be found.
     * @param locator the locator setting to clear from the group node.
     * @throws PreferencesException if the locator setting could not be cleared.
     */
    public static void clearLocatorSetting(Preferences groupNode, LookupLocator locator)
        throws PreferencesException
    {
        // Clearing a locator with no node is a no-op, not an error.
        if(hasLocatorSettingNode(groupNode, locator))
        {
            Preferences locatorNode = getLocatorSettingNode(groupNode, locator);
            try
            {
                locatorNode.removeNode();
            }
            catch(BackingStoreException e)
            {
                throw new PreferencesException("Could not clear locator setting.", e);
            }
        }
    }
}
