/*
 * Defines integer codes for six health levels, two heartbeat counts and a three-value comparison
 * scale; the private constructor blocks instances.
 */
package com.dratetro.workgroup.health.common;

public final class HealthLevel
{
    /**
     * Codes run 0 to 5, and HealthLevelItem accepts only these six.
     */
    public static final int NORMAL=0;
    public static final int WARNING=1;
    public static final int CRITICAL=2;
    public static final int UNRESPONSIVE=3;
    public static final int SLEEPING=4;
    public static final int SUPPRESSED=5;

	// number of missed heartbeats after which a producer is considered broken/not producing
	public static final long MAX_NUM_MISSED_HEARTBEATS = 24;
	
	public static final long SKIP_HEARTBEATS = 9;

    /**
     * Signs match compare order: positive, zero, negative.
     */
    public static final int WORSE = 1;
    public static final int DEFAULT = 0;
    public static final int BETTER = -1;

    private HealthLevel()
    {
    }
}
