/*
 * Detects the operating system and shortens the local host name. The OS flags are computed once,
 * when the class loads, from the lower-cased os.name, os.arch and os.version system properties.
 * The getters only return them, so they never change during a run. getNonCanonicalHostName asks
 * for the local name and cuts off its domain.
 */
package com.dratetro.workgroup.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Utility functions for host/OS specific functionality. 
 */
public final class HostUtil {
    /**
     * Private constructor to prevent class from being instantiated
     */
    private HostUtil() {
        
    }
    
    private static final boolean isWindows;
    private static final boolean isWin32;
    private static final boolean isWin64;
    private static final boolean isWin2000;
    private static final boolean isWinXP;
    private static final boolean isWinVista;
    private static final boolean isLinux;
    private static final boolean isMac;
    static {
    	String osName = System.getProperty("os.name").toLowerCase();
    	String osModel = System.getProperty("os.arch").toLowerCase();
    	String osVer = System.getProperty("os.version").toLowerCase();
    	
    	isWindows = (osName.indexOf("windows") != -1); 
    	// isWin32 and isWin64 test only the architecture, not the OS name. amd64 sets isWin64
    	// alone, while x86_64 starts with x86 and contains 64, so it sets both.
    	isWin32   = osModel.startsWith("x86");
    	isWin64   = osModel.indexOf("64") != -1;
    	// Version 5.0 counts as Windows 2000. XP takes every other 5.x, such as 5.1 or 5.2, and
    	// any 6.x counts as Vista.
    	isWin2000 = isWindows && osVer.startsWith("5.0");
    	isWinXP   = isWindows && !isWin2000  && osVer.startsWith("5.");
    	isWinVista = isWindows && osVer.startsWith("6.");
    	isLinux = (osName.indexOf("linux") != -1);
    	// A substring match on the lower-cased name, so Mac OS X matches.
    	isMac	= osName.indexOf("mac") != -1;
    }
    
    public static boolean isWindows()
    {
    	return isWindows;
    }
    
    public static boolean isWin32()
    {
    	return isWin32;
    }

    public static boolean isWin64()
    {
    	return isWin64;
    }

    public static boolean isWin2000()
    {
    	return isWin2000;
    }

    public static boolean isWinXP()
    {
    	return isWinXP;
    }

    public static boolean isVista()
    {
    	return isWinVista;
    }

    public static boolean isLinux()
    {
    	return isLinux;
    }

    public static boolean isMac()
    {
    	return isMac;
    }

    /**
     * Returns the local host name without its domain part - e.g. given an
     * actual hostname of:
     * 
     *    host.complexdomain.local
     *    
     * getNonCanonicalHostName would return:
     * 
     *    host
     */
    public static String getNonCanonicalHostName() throws UnknownHostException {
		// Keep only the part before the first dot.
    	String hostName = InetAddress.getLocalHost().getHostName();
		// A name with no dot is returned unchanged, because indexOf gives -1 and the cut is
		// skipped.
		int n = hostName.indexOf('.');
		if (n>=0) {
			hostName = hostName.substring(0,n);
		}
		
		return hostName;
	}

}
