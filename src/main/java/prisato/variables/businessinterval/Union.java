package prisato.variables.businessinterval;

import flux.AllowableBusinessInterval;
import flux.BusinessIntervalOperation;
import flux.EngineException;

import prisato.ErrorMessages;
import prisato.businessinterval.AllowableBusinessIntervalRangeComparator;

import java.util.Date;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * Implements a business interval containing all the ranges of time
 * that are allowed in either the left argument or the right argument.
 */
public class Union extends AbstractBusinessIntervalSet {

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
        // Short-circuits: the right argument is consulted only when the left rejects the date.
        return left_arg.isAllowed(date, timeZone) || right_arg.isAllowed(date, timeZone);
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
    protected String getOperation() {
        return "union";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected SortedSet combineRangeSets(
        final SortedSet     left,
        final SortedSet     right,
        final Date          start
    ) {
        // Ranges the comparator treats as equal are kept once; overlapping ranges are not merged
        // here.
        SortedSet set = new TreeSet(
            new AllowableBusinessIntervalRangeComparator()
        );
        // Both inputs are copied, so later changes to the returned set do not reach left or right.
        set.addAll(left);
        set.addAll(right);

        return set;
    }

    /**
     * Constructs a new instance of the class.
     */
    public Union() {
        this(null, null);
    }

    /**
     * Constructs a new instance of the class.
     */
    public Union(
            AllowableBusinessInterval one,
            AllowableBusinessInterval two) {
        super(BusinessIntervalOperation.INCLUDE, one, two);
    }

}
