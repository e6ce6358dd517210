package flux.dev;

import java.util.Date;

/** 
 * This interface specifies the component for a composite interval.
 * 
 * @see flux.AllowableBusinessInterval
 * @see DevFactory
 * @see AllowableBusinessIntervalRange
 */
public interface BusinessIntervalComponent extends AllowableBusinessIntervalDev {

    /**
     * The duration constants share one form: plus sign, number, unit letter, e.g. "+1d".
     */
    public static final int FOREVER = -1;

    public static final String ONE_DAY_DURATION = "+1d";

    public static final String ONE_THOUSAND_YEARS = "+1000y";

    public String getDuration();

    public Date getEndDate();

    public String getRepeatExpression();

    public Date getStartDate();

    public int getTotalCount();

}
