package prisato.variables.businessinterval;

import flux.AllowableBusinessInterval;
import flux.BusinessIntervalOperation;
import flux.EngineException;
import flux.dev.AllowableBusinessIntervalRange;

import prisato.ErrorMessages;
import prisato.businessinterval.AllowableBusinessIntervalRangeComparator;
import prisato.businessinterval.AllowableBusinessIntervalRangeImpl;

import java.util.Date;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * Implements a business interval containing all the ranges of time
 * that are allowed in the left argument and in none of the ranges
 * that are allowed in the right argument.
 */
public class Difference extends AbstractBusinessIntervalSet {

    /**
     * {@inheritDoc}
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * {@inheritDoc}
     */
    public boolean isAllowed(final Date date, final TimeZone timeZone) throws EngineException {
        // Both arguments are always evaluated, even when the left one already rules the date out,
        // so any exception from either side is always raised.
        boolean oneIsAllowed = left_arg.isAllowed(date, timeZone);
        boolean twoIsAllowed = right_arg.isAllowed(date, timeZone);
        // A date is allowed only when the left argument allows it and the right does not; allowed
        // by both gives false.
        if (twoIsAllowed || !oneIsAllowed) {
            return false;
        }
        return true;
    }

    /**
     * This typeof requirement cannot be accurately computed so an exception
     * will be thrown re: it not being supported.
     * 
     * {@inheritDoc}
     */
    public boolean isAllowed(
        final Date   start,
        final String duration,
        final boolean endInclusive,
        final TimeZone timeZone
    ) throws EngineException {
        throw new EngineException(
            new IllegalAccessException(
                ErrorMessages.makeNotSupportedError()
            )
        );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected SortedSet combineRangeSets(
        final SortedSet       left,
        final SortedSet       right,
        final Date            start
    ) throws EngineException {

        // The left set is never modified here; each pass builds a new set and rebinds result to
        // it.
        SortedSet result = left;

        // Each right-hand range is subtracted in turn from everything left after the previous
        // subtractions, so the order of removal does not change the final coverage.
        Iterator iterator = right.iterator();
        while (iterator.hasNext()) {
            AllowableBusinessIntervalRange diff =
                (AllowableBusinessIntervalRange) iterator.next();

            SortedSet workingSet = new TreeSet(
                new AllowableBusinessIntervalRangeComparator()
            );
            Iterator iter = result.iterator();
            while (iter.hasNext()) {
                AllowableBusinessIntervalRange range =
                    (AllowableBusinessIntervalRange) iter.next();

                // One left range can yield zero, one or two pieces, for example when the
                // subtracted range sits in its middle.
                workingSet.addAll(
                    ((AllowableBusinessIntervalRangeImpl)range).makeDifference(
                        diff,
                        start
                    )
                );
            }
            // An empty right set skips the loop, so the left set itself is returned unchanged.
            result = workingSet;
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getOperation() {
        return "difference";
    }

    /**
     * Constructs a new instance of the class.
     */
    public Difference() {
        this(null, null);
    }

    /**
     * Constructs a new instance of the class.
     */
    public Difference(
            AllowableBusinessInterval one,
            AllowableBusinessInterval two) {
        super(BusinessIntervalOperation.EXCLUDE, one, two);
    }

}
