/*
 * Models a single repeating business interval. Each occurrence begins at a start date and ends
 * after a duration expression, and the next occurrence begins after a repeat expression, limited
 * by an optional end date and an optional count. An inner IntervalCalculator walks the occurrences
 * one at a time for isAllowed and for the open-ended makeRanges. The windowed makeRanges walks
 * them in its own loop and clips each one to the window. Both walks can begin from a start
 * recorded in caches instead of start_date; the calculator records every few occurrence starts
 * there through CacheOperation. The static findStartOfNextAllowedRange repeatedly calls makeRanges
 * on any interval to find the next start.
 */
package prisato.variables.businessinterval;

import flux.EngineException;
import flux.EngineHelper;
import flux.Factory;
import flux.dev.AllowableBusinessIntervalDev;
import flux.dev.AllowableBusinessIntervalRange;
import flux.dev.BusinessIntervalComponent;
import flux.dev.DevFactory;

import prisato.EngineHelperImpl;
import prisato.ErrorMessages;
import prisato.StringUtil;
import prisato.businessinterval.AllowableBusinessIntervalRangeComparator;
import prisato.businessinterval.AllowableBusinessIntervalRangeImpl;
import prisato.businessinterval.BusinessIntervalUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;

public class Biz_Interval
    implements BusinessIntervalComponent, Serializable, Cloneable
{
    /**
     * Start of the first occurrence. When it is null, isAllowed and the open-ended makeRanges
     * report nothing allowed.
     */
    public Date start_date;
    /**
     * Exclusive limit: a time at or after it is never allowed, and no occurrence starting at or
     * after it is produced.
     */
    public Date end_date;
    /**
     * Time expression applied to each occurrence start to get that occurrence's end.
     */
    public String duration = "";
    /**
     * Time expression applied to an occurrence start to get the next start; when it is null or
     * empty, there is no next occurrence.
     */
    public String repeat_expression = null;
    /**
     * Countdown of repetitions. The default of -1, like any negative value, only decrements and
     * never reaches zero, so repetition is unbounded.
     */
    public int total_count = -1;
    /**
     * Recorded occurrence starts, newest first and at most five, from which later walks may begin
     * instead of start_date.
     */
    public LinkedList caches = new LinkedList();

    /**
     * Controls whether getStartDate reads caches and whether updateCache writes to it; setCount
     * turns it off.
     */
    public boolean caching = true;

    /**
     * Number of advances passed over between cache entries. initCache sets it, and every
     * calculator of this interval shares it.
     */
    private int skip = 0;

    public String name = "";

    /**
     * Returns the first range start strictly after startSearchTime, or null when no range remains.
     * If every returned range begins at or before the search time, the search resumes from the end
     * of the last range, or returns null if that end does not move the search forward.
     */
    static Date findStartOfNextAllowedRange(
        AllowableBusinessIntervalDev intervalContextToUse, Date startSearchTime,
        TimeZone timeZone)
        throws
        EngineException
    {
        Date startOfPossibleAllowableTime = startSearchTime;
        while (true)
        {
            SortedSet theRanges = intervalContextToUse.makeRanges(
                startOfPossibleAllowableTime, timeZone);

            if (theRanges.isEmpty())
            {
                return null;
            }
            else
            {
                Iterator it = theRanges.iterator();

                while (it.hasNext())
                {
                    AllowableBusinessIntervalRange cItem =
                        (AllowableBusinessIntervalRange) it.next();

                    if (cItem.getBegin().after(startOfPossibleAllowableTime))
                    {
                        return cItem.getBegin();
                    }
                }

                // No range starts later; continue searching from the end of the last one.
                Date endOfLastRange =
                    ((AllowableBusinessIntervalRange) theRanges.last())
                    .
                    getEnd();

                // Without this check, a last range ending at or before the search time would make
                // the loop query the same time forever.
                if (!endOfLastRange.after(startOfPossibleAllowableTime))
                {
                    return null;
                }
                startOfPossibleAllowableTime = endOfLastRange;
            }
        }
    }

    public Object clone()
        throws CloneNotSupportedException
    {
        Biz_Interval clone = (Biz_Interval) super.clone();

        // The clone gets its own list, so entries that either object caches later stay separate.
        // The Date objects already in the list, and the date fields, are shared.
        clone.caches = new LinkedList(caches);

        return clone;
    }

    public String getName()
    {
        return name;
    }

    public Date getStartDate()
    {
        return start_date;
    }

    public Date getEndDate()
    {
        return end_date;
    }

    public String getDuration()
    {
        return duration;
    }

    public String getRepeatExpression()
    {
        return repeat_expression;
    }

    public int getTotalCount()
    {
        return total_count;
    }

    public void setName(String name_)
    {
        name = name_;
    }

    public void setStartDate(Date start_date_)
    {
        start_date = start_date_;
    }

    public void setEndDate(Date end_date_)
    {
        end_date = end_date_;
    }

    public void setDuration(String duration_)
    {
        duration = duration_;
    }

    public void setRepeatExpression(String repeat_expression_)
    {
        repeat_expression = repeat_expression_;
    }

    public void setTotalCount(int total_count_)
    {
        total_count = total_count_;
    }

    public Date findStartOfNextAllowedRange(Date startForSearch,
                                            TimeZone timeZone)
        throws EngineException
    {
        return findStartOfNextAllowedRange(this, startForSearch, timeZone);
    }

    /**
     * A single interval does not support the repeat-expression and total check; every call fails
     * with an EngineException.
     */
    public boolean isAllowed(Date thisTime, String aRepeatExpression,
                             boolean isTotal, TimeZone timeZone)
        throws
        EngineException
    {
        throw new EngineException(new IllegalAccessException(ErrorMessages
            .makeNotSupportedError()));
    }

    /**
     * Steps through the occurrences until one contains thisTime or one starts after it. For
     * example, with daily occurrences from 09:00 to 17:00 and thisTime at 10:00 on day three, days
     * one and two fail and day three returns true. At exactly 17:00 the result is false because
     * ends are exclusive.
     */
    public boolean isAllowed(Date thisTime, TimeZone timeZone)
        throws
        EngineException
    {
        final IntervalCalculator cal = new IntervalCalculator(thisTime, timeZone);
        if (cal.isNotPossibleToSatisfy(thisTime))
        {
            return false;
        }

        // can reuse what was retrieved before
        if (cal.isBetween(thisTime))
        {
            return true;
        }

        // The condition tests the occurrence just checked, so one occurrence that starts after
        // thisTime is still examined before the loop stops.
        while (cal.hasNext() && cal.notAfter(thisTime))
        {
            cal.advance();

            if (cal.isBetween(thisTime))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the occurrences that contain currentStart or touch it at either end, plus the first
     * occurrence starting after it if that one starts before end_date. For daily 09:00–17:00
     * occurrences and currentStart at 12:00 on day two, day one is skipped, day two is added, and
     * day three is added as the next one.
     */
    public SortedSet makeRanges(Date currentStart, TimeZone timeZone)
        throws
        EngineException
    {
        SortedSet theRanges =
            new TreeSet(new AllowableBusinessIntervalRangeComparator());

        final IntervalCalculator cal = new IntervalCalculator(currentStart, timeZone);
        if (cal.isNotPossibleToSatisfy(currentStart))
        {
            // return empty
            return theRanges;
        }

        // skip ranges that end before the requested start
        while (cal.endsBefore(currentStart) && cal.hasNext())
        {
            cal.advance();
        }

        // An occurrence ending exactly at currentStart is also kept, even though isBetween
        // excludes its end.
        while (cal.isBetween(currentStart) || cal.end.equals(currentStart) ||
               cal.start.equals(currentStart))
        {
            theRanges.add(new AllowableBusinessIntervalRangeImpl(cal.start,
                cal.end));

            // When no further occurrence exists, cal stays on the last added one, which the check
            // below rejects because it does not start after currentStart.
            if (!cal.hasNext())
            {
                break;
            }
            cal.advance();
        }

        if (cal.startsAfter(currentStart) &&
            (end_date == null || cal.start.before(end_date)))
        {
            theRanges.add(new AllowableBusinessIntervalRangeImpl(cal.start,
                cal.end));
        }

        return theRanges;
    }

    /**
     * Produces the occurrences that overlap the window from begin to the time intervalToMakeRanges
     * yields from begin, clipped to that window and to end_date, then merged. The bounds are
     * ordered so that the earlier time is always the lower bound. Example: for a window from
     * Monday 12:00 to Tuesday 12:00 with daily 09:00–17:00 occurrences, the result is Monday
     * 12:00–17:00 and Tuesday 09:00–12:00, and the Wednesday start ends the loop.
     */
    public SortedSet makeRanges(Date begin,
                                String intervalToMakeRanges,
                                TimeZone timeZone)
        throws
        EngineException
    {
        // Local countdown, so the stored total stays untouched; it starts from total_count even
        // when the walk begins at a cached start.
        int currentCount = total_count;

        SortedSet theRanges = new TreeSet(new AllowableBusinessIntervalRangeComparator());

        EngineHelper helper = Factory.makeInstance().makeEngineHelper();

        final Date currentStart = begin;
        Date theEnd = null;
        final Date max = helper.applyTimeExpression(currentStart,
            intervalToMakeRanges, null, timeZone);

        final Date beginToMaxIfOutOfOrder;
        final Date maxToBeginIfOutOfOrder;

        if (begin.after(max))
        {
            beginToMaxIfOutOfOrder = begin;
            maxToBeginIfOutOfOrder = max;
        }
        else
        {
            maxToBeginIfOutOfOrder = begin;
            beginToMaxIfOutOfOrder = max;
        }

        theEnd = null;

        // May begin from a cached start at or before the lower bound, which skips earlier repeats.
        // With nothing cached and no start_date, there is nothing to produce.
        Date start = getStartDate(maxToBeginIfOutOfOrder, theEnd);
        if (start == null)
        {
            return theRanges;
        }
        Date theRangeEnd = helper.applyTimeExpression(start, duration, null,
            timeZone);

        // A count of zero ends the repetition; a negative count repeats without limit.
        while ((start.before(beginToMaxIfOutOfOrder)) &&
               (currentCount != 0))
        {
            if (isWithinRange(maxToBeginIfOutOfOrder, beginToMaxIfOutOfOrder,
                start, theRangeEnd))
            {
                Date startDate = start;
                Date endDate = theRangeEnd;

                // Clips the end to end_date and then to the upper bound, and the start to the
                // lower bound, so an occurrence that straddles a bound keeps only its inside part.
                if ((end_date != null) && (end_date.before(theRangeEnd)))
                {
                    endDate = end_date;
                }

                if (endDate.after(beginToMaxIfOutOfOrder))
                {
                    endDate = beginToMaxIfOutOfOrder;
                }

                if (start.before(maxToBeginIfOutOfOrder))
                {
                    startDate = maxToBeginIfOutOfOrder;
                }

                AllowableBusinessIntervalRange thisRange =
                    DevFactory.makeInstance().
                        makeAllowableBusinessIntervalRange(
                        startDate, endDate);

                theRanges.add(thisRange);
            }

            // Without a repeat expression, only the first occurrence is considered.
            if (!BusinessIntervalUtils.isNotEmpty(repeat_expression))
            {
                break;
            }

            theEnd = null;
            start = helper.applyTimeExpression(start, repeat_expression,
                null, timeZone);
            theEnd = null;
            theRangeEnd = helper.applyTimeExpression(start, duration,
                null, timeZone);
            // Negative counts are left as they are, so unbounded repetition never reaches zero.
            if (currentCount > 0)
            {
                --currentCount;
            }
        }

        // Avoid overlapping Ranges.
        return BusinessIntervalUtils.mergeRanges(theRanges);
    }

    /**
     * An occurrence qualifies when it starts before end_date (if one is set), is not wholly before
     * currentStart (starting before it and ending at or before it), and does not both start at or
     * after max and end after max.
     */
    private final boolean isWithinRange(Date currentStart, Date max,
                                        Date intervalPeriodStart,
                                        Date intervalPeriodEnd)
    {
        boolean beforeStopDate = true; // stop date check
        if (end_date != null)
        {
            beforeStopDate = intervalPeriodStart.before(end_date);
        }
        return beforeStopDate &&
            !(intervalPeriodStart.before(currentStart)
              && BusinessIntervalUtils.equalsOrBefore(intervalPeriodEnd,
            currentStart)) &&
            !(BusinessIntervalUtils.equalsOrAfter(intervalPeriodStart, max)
              && intervalPeriodEnd.after(max));
    }

    /**
     * Scans the cache in stored order and takes the first entry at or before beforeDate. Entries
     * are added at the front, so this is the most recently recorded qualifying start. The theDate
     * argument is returned when the scan finds nothing, and start_date when that argument is null
     * too.
     */
    private final Date getStartDate(final Date beforeDate, Date theDate)
    {
        if (caching)
        {
            Iterator iterator = caches.iterator();
            while (iterator.hasNext())
            {
                Date next = (Date) iterator.next();
                if (BusinessIntervalUtils.equalsOrBefore(next, beforeDate))
                {
                    theDate = next;
                    break;
                }
            }
        }

        if (theDate == null)
        {
            theDate = start_date;
        }

        return theDate;
    }

    /**
     * Runs after each addFirst, so dropping one entry keeps the list at five.
     */
    private final void removeExtraCache()
    {
        if (caches.size() > 5)
        {
            caches.removeLast();
        }
    }

    /**
     * The start is inclusive and the end exclusive: a time equal to the start counts, and a time
     * equal to the end does not.
     */
    private final boolean checkTime(Date theRangeStart, Date theRangeEnd,
                                    Date thisTime)
    {
        return ((thisTime.compareTo(theRangeStart) == 0) ||
                (thisTime.after(theRangeStart) &&
                 thisTime.before(theRangeEnd)));
    }

    /**
     * A non-negative count disables caching because every walk restarts the countdown from
     * total_count. Beginning at a later cached occurrence would therefore let occurrences past the
     * last counted one through.
     */
    public void setCount(int count)
    {
        total_count = count;

        // If count was retrieved, don't cache any more.
        if (count >= 0)
        {
            caching = false;
        }
    }

    /**
     * Records occurrence starts in caches while a calculator advances. initCache seeds the list
     * once and sets the spacing; after that, updateCache records one start each time skip advances
     * have been passed over.
     */
    private class CacheOperation
    {
        private EngineHelper helper = new EngineHelperImpl();
        long skipCount = 0;

        /**
         * Seeds only an empty cache. The spacing comes from the gap to the next occurrence. A gap
         * of 3,600,000 ms gives 10000000 / 3600000 + 1 = 3, so three advances are passed over and
         * the fourth is recorded. A gap of 86,400,000 ms gives 0 + 1 = 1. A zero gap is handled
         * separately to avoid dividing by zero.
         */
        public void initCache(Date currentStart, TimeZone timeZone)
            throws EngineException
        {
            if (caches.size() == 0)
            {
                Date checkTime = helper.applyTimeExpression(currentStart,
                    repeat_expression,
                    null,
                    timeZone);

                long delta = checkTime.getTime() - currentStart.getTime();

                if (delta == 0)
                {
                    skip = 1;
                }
                else
                {
                    skip = (int) (10000000 / delta) + 1;
                }

                caches.add(currentStart);
                skipCount = skip;
            }
        }

        /**
         * Counts down the passed-over advances, then stores the new start at the front, trims the
         * list and restarts the countdown.
         */
        public void updateCache(Date newCacheDate)
        {
            if (caching)
            {
                if (skipCount > 0)
                {
                    --skipCount;
                }
                else
                {
                    caches.addFirst(newCacheDate);
                    removeExtraCache();
                    skipCount = skip;
                }
            }
        }
    }

    /**
     * Holds the current occurrence as start and end, plus a private countdown. A new calculator
     * begins at a cached start or the first start, and each advance moves it to the next
     * occurrence and may cache that start.
     */
    private class IntervalCalculator
    {
        private Date start;
        private Date end;
        /**
         * Copied from total_count, so each calculator counts down independently.
         */
        private long currentCount = total_count;
        private EngineHelper helper = Factory.makeInstance().makeEngineHelper();
        private TimeZone timeZone;

        private CacheOperation cacheOperation = new CacheOperation();

        void advance()
            throws EngineException
        {
            // Callers check hasNext first; this exception keeps a stray call from stepping past
            // the last occurrence.
            if (!hasNext())
            {
                throw new IllegalStateException("No more range");
            }
            // The next start is derived from the current start, and the new end from that new
            // start, so the duration applies to each occurrence separately.
            start = helper.applyTimeExpression(start, repeat_expression, null, timeZone);
            end = helper.applyTimeExpression(start, duration, null, timeZone);
            --currentCount;

            cacheOperation.updateCache(start);
        }

        boolean isBetween(Date candidate)
        {
            return checkTime(start, end, candidate);
        }

        boolean hasNext()
        {
            // More occurrences exist while the countdown is non-zero and a repeat expression is
            // set; a negative countdown keeps this true.
            if (currentCount != 0 && !StringUtil.isNullOrEmpty(repeat_expression))
            {
                return true;
            }
            else
            {
                return false;
            }
        }

        boolean notAfter(Date date)
        {
            return !start.after(date);
        }

        /**
         * Checks the stored start_date rather than the calculator's start, and treats end_date as
         * exclusive.
         */
        boolean isNotPossibleToSatisfy(Date candidate)
        {
            return start_date == null ||
                (end_date != null && candidate.compareTo(end_date) >= 0);
        }

        public boolean endsBefore(Date candidate)
        {
            return end.before(candidate);
        }

        public boolean startsAfter(Date candidate)
        {
            return start.after(candidate);
        }

        /**
         * If no start is found, start_date must be null, so isNotPossibleToSatisfy returns true
         * before any caller touches the null start and end.
         */
        public IntervalCalculator(Date currentStart, TimeZone timeZone)
            throws EngineException
        {
            this.timeZone = timeZone;
            start = getStartDate(currentStart, null);
            if (start != null)
            {
                end = helper.applyTimeExpression(start, duration, null, timeZone);
                // Seeds the cache with this first start, so a later calculator can begin here when
                // caching is on.
                cacheOperation.initCache(start, timeZone);
            }
        }
    }
}
