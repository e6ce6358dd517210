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
 * that are allowed in both the left argument and the right argument.
 */
public class Intersection extends AbstractBusinessIntervalSet {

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
        // Short-circuits: the right argument is consulted only when the left allows the date.
        return left_arg.isAllowed(date, timeZone) && right_arg.isAllowed(date, timeZone);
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
        final SortedSet left,
        final SortedSet right,
        final Date      start
    ) throws EngineException {        
        /*
         * Let's find all the intervals in left that appear in right.
         */        
        SortedSet result = new TreeSet(
            new AllowableBusinessIntervalRangeComparator()
        );
        // Every left range is paired with every right range, so the cost grows with the product of
        // the two set sizes.
        Iterator iterator = left.iterator();
        while(iterator.hasNext()) {
            AllowableBusinessIntervalRange range =
                (AllowableBusinessIntervalRange) iterator.next();
            Iterator iter = right.iterator();
            while (iter.hasNext()) {
                AllowableBusinessIntervalRange intersect =
                    (AllowableBusinessIntervalRange) iter.next();
                AllowableBusinessIntervalRange intersectedRange =
                    ((AllowableBusinessIntervalRangeImpl)range).makeIntersection(
                        intersect
                    );
                // A null result means the two ranges do not overlap, and nothing is added for that
                // pair.
                if (intersectedRange != null) {
                    result.add(intersectedRange);
                }
            }            
        }    

        // If either input set is empty, the result is an empty set.
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getOperation() {
        return "intersection";
    }

    /**
     * Constructs a new instance of the class.
     */
    public Intersection() {
        this(null, null);
    }

    /**
     * Constructs a new instance of the class.
     */
    public Intersection(
            AllowableBusinessInterval one,
            AllowableBusinessInterval two) {
        super(BusinessIntervalOperation.INTERSECTION, one, two);
    }

}
