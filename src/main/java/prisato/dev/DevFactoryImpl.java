/*
 * Creates business interval ranges and the comparator that orders them, returning a new instance
 * on each call.
 */
package prisato.dev;

import flux.EngineException;
import flux.dev.AllowableBusinessIntervalRange;
import flux.dev.DevFactory;

import prisato.businessinterval.AllowableBusinessIntervalRangeComparator;
import prisato.businessinterval.AllowableBusinessIntervalRangeImpl;

import java.util.Comparator;
import java.util.Date;

public class DevFactoryImpl extends DevFactory {

  /**
   * @see DevFactory#makeAllowableBusinessIntervalRange(Date, Date)
   */
  public AllowableBusinessIntervalRange makeAllowableBusinessIntervalRange(Date begin, Date end) throws EngineException {
    // Any EngineException comes from the range constructor.
    return new AllowableBusinessIntervalRangeImpl(begin, end);
  }

  /**
   * @see DevFactory#makeAllowableBusinessIntervalRangeComparator()
   */
  public Comparator makeAllowableBusinessIntervalRangeComparator() {
    return new AllowableBusinessIntervalRangeComparator();
  }

}
