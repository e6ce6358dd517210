package com.dratetro.workgroup.prefs;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.util.ArrayList;
import java.util.List;

import com.dratetro.workgroup.util.HostUtil;
import com.jniwrapper.win32.registry.RegistryKey;

import org.junit.jupiter.api.Test;

/**
 * The registry here is the in-memory stand-in of stubs/.
 */
class WindowsRegistryUtilsTest
{
    /**
     * Walks down from LOCAL_MACHINE, creating each slash-separated name in turn, and returns the
     * deepest key.
     */
    private static RegistryKey key(String path)
    {
        RegistryKey key = RegistryKey.LOCAL_MACHINE;
        for (String name : path.split("/"))
            key = key.createSubKey(name);
        return key;
    }

    /**
     * Names of the direct subkeys, in the order getSubkeys returns them.
     */
    private static List<String> subkeys(RegistryKey key)
    {
        List<String> names = new ArrayList<String>();
        for (Object subkey : key.getSubkeys())
            names.add(((RegistryKey) subkey).getName());
        return names;
    }

    @Test
    void mirrorsPreferencesFromThe64BitViewTo32Bit() throws Exception
    {
        // any 64-bit architecture counts as Win64 for the setup
        assumeTrue(HostUtil.isWin64());
        key("SOFTWARE/JavaSoft/Prefs/prefstest/settings").createSubKey("node");
        RegistryKey mirror = key("SOFTWARE/Wow6432Node/JavaSoft/Prefs/prefstest");
        mirror.createSubKey("stale");

        // The node is named here with a leading slash and below without one; both forms must reach
        // the same node.
        WindowsRegistryUtils.mirrorPreferencesInWindows("/prefstest");
        // The default call replaces the mirror, so the stale subkey is gone and only the copied
        // tree is left.
        assertEquals(List.of("settings"), subkeys(mirror));
        assertEquals(List.of("node"), subkeys((RegistryKey) mirror.getSubkeys().get(0)));

        mirror.createSubKey("kept");
        // With merge, a key found only in the mirror is kept beside the copied ones.
        WindowsRegistryUtils.mirrorPreferencesInWindows("prefstest", WindowsRegistryUtils.WOW_64TO32, WindowsRegistryUtils.WOW_ACTION_MERGE);
        assertEquals(List.of("kept", "settings"), subkeys(mirror));

        assertThrows(Exception.class, () -> WindowsRegistryUtils.mirrorPreferencesInWindows("prefstest", 3, WindowsRegistryUtils.WOW_ACTION_MERGE));
    }
}
