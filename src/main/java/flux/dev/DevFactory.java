package flux.dev;

import flux.EngineException;

import prisato.dev.DevFactoryImpl;

import java.util.Comparator;
import java.util.Date;

/**
 * The appropriate concrete class for the runtime environment is returned by <code>makeInstance</code>.
 * This class allows one to create <code>AllowableBusinessIntervalRange</code> objects and assorted 
 * <code>Comparator</code> objects necessary for the combination of AllowableBusinessInterval objects.
 * @see AllowableBusinessIntervalRange
 * @see flux.dev.AllowableBusinessIntervalDev
 */
public abstract class DevFactory {

    /**
     * @return a new AllowableBusinessIntervalRange.
     * 
     */
    public abstract AllowableBusinessIntervalRange makeAllowableBusinessIntervalRange( Date begin , Date end )
        throws EngineException;

    /**
     * @return a Comparator used for the union of sets of AllowableBusinessIntervalRange 
     * objects.
     * 
     */
    public abstract Comparator makeAllowableBusinessIntervalRangeComparator();

    /**
     * Factory constructor for runtime environment
     * 
     * @return the <code>DevFactory</code> to use
     */
    public static DevFactory makeInstance() {
        // Builds a new DevFactoryImpl on every call and caches nothing. Callers that need one
        // shared factory must keep the returned reference themselves.
        return new DevFactoryImpl();
    }
}
