package com.dratetro.workgroup.timesync.consumer.health;

/**
 * Constants for the HealthProvider
 *
 */

public class AvidTimeSynchronizationConsumerHealthProviderConstants
{
    private AvidTimeSynchronizationConsumerHealthProviderConstants()
    {
        // NOOP
    }

    /**
     * The configuration path of the health provider settings.
     */
    public static String s_path = "AvidTimeSynchronizationConsumerHealthProvider";

    /**
     * The base keys for loading config values that will act as thresholds for
     * status values.
     */
    public static String s_avgConfigKey = "Average Offset Limits";
    /**
     * Keys are formed as base key, a dot, then the limit name. Example: "Average Offset
     * Limits.Low".
     */
    public static String s_avgLowKey = s_avgConfigKey + ".Low";
    public static String s_avgWarningKey = s_avgConfigKey + ".Warning";
    public static String s_avgCriticalKey = s_avgConfigKey + ".Critical";
    public static String s_avgHighKey = s_avgConfigKey + ".High";

    /**
     * Default limits for the average offset.
     */
    public static int s_defaultAvgLowLimit = 0;
    /**
     * The warning and critical status checks compare against these values when no stored setting
     * is loaded. Example: with these defaults an offset of 1001 gives a warning and 10001 gives
     * critical.
     */
    public static int s_defaultAvgWarningLimit = 1000;
    public static int s_defaultAvgErrorLimit = 10000;
    public static int s_defaultAvgHighLimit = 200000;
    /**
     * s_defaultAvgValue and s_defaultStdDeviationValue are float, unlike the int limits around
     * them.
     */
    public static float s_defaultAvgValue = 3000;

    /**
     * The base keys for loading config values that will act as thresholds for
     * status values.
     */
    public static String s_stdDeviationConfigKey = "Std Deviation Limits";
    public static String s_stdDeviationLowKey = s_stdDeviationConfigKey + ".Low";
    public static String s_stdDeviationWarningKey = s_stdDeviationConfigKey + ".Warning";
    public static String s_stdDeviationCriticalKey = s_stdDeviationConfigKey + ".Critical";
    public static String s_stdDeviationHighKey = s_stdDeviationConfigKey + ".High";

    /**
     * Default limits for the standard deviation.
     */
    public static int s_defaultStdDeviationLoLimit = 0;
    public static int s_defaultStdDeviationWarningLimit = 1000;
    public static int s_defaultStdDeviationErrorLimit = 10000;
    public static int s_defaultStdDeviationHiLimit = 200000;
    public static float s_defaultStdDeviationValue = 3000;
}
