/*
 * A type-safe enumeration of the two operation modes, Master and Slave. The private constructor
 * keeps these constants the only instances.
 */
package com.dratetro.workgroup.timesync.common;

/**
 * Strongly typed enumeration of different Time Synchronization mode of operations.
 *
 */
public class TimeSyncOperationMode {
    public final static TimeSyncOperationMode Master = new TimeSyncOperationMode("Master");
    public final static TimeSyncOperationMode Slave = new TimeSyncOperationMode("Slave");

    
    public String toString() { return myName; }
    
    private final String myName;
    
    private TimeSyncOperationMode(String name) {
        myName = name;
    }
    
    /**
     * Matching ignores case, so "SLAVE" returns Slave. Unknown text throws
     * IllegalArgumentException and null throws NullPointerException; the configuration wrapper
     * catches both and keeps its default, Slave.
     */
    public static TimeSyncOperationMode fromString(String s)
    {
    	if (s.equalsIgnoreCase(Master.toString()))
    	{
    		return Master;
    	}
    	else if (s.equalsIgnoreCase(Slave.toString()))
    	{
    		return Slave;
    	}
    	else
    	{
    		throw new IllegalArgumentException("Unknown Operation Mode requested ["+s+"]");
    	}
	
    }
}
