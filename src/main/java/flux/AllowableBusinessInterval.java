package flux;

import java.util.Date;
import java.util.TimeZone;

/**
 * Tells which moments in time are allowed, such as business days, and which are not, such as
 * holidays and weekends. Time expressions use it to skip the moments that are not allowed.
 *
 * @see BusinessInterval
 * @see BusinessIntervalFactory
 */
public interface AllowableBusinessInterval extends java.io.Serializable
{
    /**
     * Returns the name of this interval.
     */
    public String getName();

    /**
     * Returns <code>true</code> if the given instant is allowed.
     */
    public boolean isAllowed(Date instant, TimeZone timeZone) throws EngineException;

    /**
     * Returns <code>true</code> if the span that starts at <code>start</code> and lasts for
     * <code>duration</code>, a relative time expression such as "+d", is allowed: any part of it,
     * or, with <code>includeEntireSpan</code>, all of it.
     */
    public boolean isAllowed(Date start, String duration, boolean includeEntireSpan, TimeZone timeZone)
        throws EngineException;
}
