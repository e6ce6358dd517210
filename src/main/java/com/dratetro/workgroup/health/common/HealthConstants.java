/*
 * Holds shared constants: a producer refresh period of 5000 ms and four suffix strings for
 * critical, warning, hi and lo limits.
 */
package com.dratetro.workgroup.health.common;

public class HealthConstants
{
    // in ms
    public static final int PRODUCER_REFRESH_RATE_MILLIS = 5000; // 5 seconds
    public static final String CRITICAL_PREFERENCES_SUFFIX = "_Critical";
    public static final String WARNING_PREFERENCES_SUFFIX = "_Warning";
    public static final String HI_PREFERENCES_SUFFIX = "_Hi";
    public static final String LO_PREFERENCES_SUFFIX = "_Lo";
}
