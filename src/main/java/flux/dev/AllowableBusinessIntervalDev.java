/*
 * Adds to AllowableBusinessInterval methods that take an instant and a time zone and either build
 * a SortedSet of ranges, with an optional duration string, or find where the next allowed range
 * starts.
 */
package flux.dev;

import flux.AllowableBusinessInterval;
import flux.EngineException;

import java.util.Date;
import java.util.SortedSet;
import java.util.TimeZone;

public interface AllowableBusinessIntervalDev extends AllowableBusinessInterval {

    public SortedSet makeRanges( Date now, TimeZone zone ) throws EngineException;

    public SortedSet makeRanges( Date now, String duration, TimeZone zone ) throws EngineException;

    public Date findStartOfNextAllowedRange( Date now, TimeZone zone ) throws EngineException;

}
