package com.dratetro.workgroup.util;

import java.util.Date;

/**
 * The span of time between two dates.
 */
public class TimeSpan
{
    private final long m_millis;

    /**
     * @param end the later date
     * @param start the earlier date; the span is the absolute difference either way
     */
    public TimeSpan(Date end, Date start)
    {
        // The absolute difference means the argument order never gives a negative span.
        m_millis = Math.abs(end.getTime() - start.getTime());
    }

    /**
     * @return the span as "D days, HH:MM:SS"
     */
    public String toString()
    {
        // Whole seconds only. For example, 90061000 ms gives "1 days, 01:01:01".
        long seconds = m_millis / 1000;
        long days = seconds / 86400;
        return String.format("%d days, %02d:%02d:%02d", days, seconds / 3600 % 24,
                seconds / 60 % 60, seconds % 60);
    }
}
