/*
 * A type-safe enumeration of master time sources. The private constructor limits instances to the
 * three constants, so they can be compared by identity. fromString maps stored text back to a
 * constant.
 */
package com.dratetro.workgroup.timesync.common;

/**
 * Strongly typed enumeration of different TimeSyncMasterType sources.
 *
 */
public class TimeSyncMasterType {
    public final static TimeSyncMasterType LocalClock = new TimeSyncMasterType("LocalClock");
    public final static TimeSyncMasterType NTPServer = new TimeSyncMasterType("NTPServer");
    public final static TimeSyncMasterType TimeCodeReader = new TimeSyncMasterType("TimeCodeReader");

    
    /**
     * The returned name is the text written to configuration and accepted again by fromString.
     */
    public String toString() { return myName; }

    private final String myName;
    
    private TimeSyncMasterType(String name) {
        myName = name;
    }
    
    /**
     * Matching ignores case, so "ntpserver" returns NTPServer. Any other text throws
     * IllegalArgumentException, and null throws NullPointerException.
     */
    public static TimeSyncMasterType fromString(String s)
    {
    	if (s.equalsIgnoreCase(LocalClock.toString()))
    	{
    		return LocalClock;
    	}
    	else if (s.equalsIgnoreCase(NTPServer.toString()))
    	{
    		return NTPServer;
    	}
    	else if (s.equalsIgnoreCase(TimeCodeReader.toString()))
    	{
    		return TimeCodeReader;
    	}
    	else
    	{
    		throw new IllegalArgumentException("Unknown Master Type requested ["+s+"]");
    	}
    }
}
