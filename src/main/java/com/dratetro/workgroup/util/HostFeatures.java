package com.dratetro.workgroup.util;

/**
 * Host-specific feature switches.
 * Use these utilities to detect when to support or not support features
 * due to OS limitations.
 */
public final class HostFeatures
{
    private HostFeatures(){ /* class cannot be instantiated */ }

    /**
     * Decides whether the Application Data directory should be used.
     * It is never used on Windows XP or Windows 2000, always used on other
     * Windows versions, and used elsewhere only when the
     * "com.dratetro.workgroup.appdatadir" system property is set.
     *
     * @return true <i>iff</i> the Application Data directory should be used.
     */
    public static boolean useAppDataDir()
    {
        // Not used on Windows XP or Windows 2000.
        if( HostUtil.isWinXP() || HostUtil.isWin2000() )
            return false;

        // Any later Windows version uses it.
        if( HostUtil.isWindows() )
            return true;

        // Elsewhere, only when explicitly requested.
        if( null != System.getProperty("com.dratetro.workgroup.appdatadir") )
            return true; // yes

        return false; // no
    }


}
