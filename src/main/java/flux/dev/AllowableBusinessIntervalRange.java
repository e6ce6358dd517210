package flux.dev;

import flux.EngineException;

import java.util.Date;

/** 
 * This interface is used by {@link flux.AllowableBusinessInterval} to specify a start date 
 * and an end date of a valid range of time. 
 * 
 * @see flux.AllowableBusinessInterval
 * @see DevFactory
 */
public interface AllowableBusinessIntervalRange {

    public Date getBegin();

    public Date getEnd();

    /**
     * Both setters declare EngineException, so a begin or end date can be rejected.
     */
    public void setBegin( Date date ) throws EngineException;

    public void setEnd( Date date ) throws EngineException;

}
