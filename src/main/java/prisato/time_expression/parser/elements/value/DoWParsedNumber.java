package prisato.time_expression.parser.elements.value;

import flux.CronColumn;
import flux.EngineException;

import prisato.time_expression.CronCalendar;
import prisato.time_expression.CronEvalData;
import prisato.time_expression.IntegerPool;
import prisato.time_expression.parser.elements.ElementFactory;
import prisato.time_expression.parser.elements.unit.Unit;

import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Prepresents a <i/>parsed number</i>
 * in the day of week column.
 */
public class DoWParsedNumber extends AbstractParsedNumber implements DayOfWeekOperation {
  /**
   * Collects, for each week of the evaluated month, the day of
   * the month on which this day of the week falls.
   **/
  public SortedSet calculateEvalTimeValues(CronEvalData cronData) throws EngineException {
    // Checks the value against the column range before it is used.
    cronData.getPosition().verify("day of week", value.intValue());
    if (cronData.getCalendar() == null) return null;
    // Starts from the first day of the evaluated month.
    CronCalendar cal = cronData.getCalendar().buildCalendar(CronColumn.MONTH);
    cal.set(CronColumn.DAY_OF_MONTH,1);
    int currentMonth = cal.get(CronColumn.MONTH);
    int i;
    TreeSet set = new TreeSet();
    // Covers the first week of the month, which may begin in the previous month.
    i = getUnit().get(cronData, cal, value.intValue());
    if (i != Unit.UNKNOWN) set.add(IntegerPool.findInteger(i));
    while (cal.get(CronColumn.MONTH) == currentMonth) {
      // Steps to the start of the next week; stops as soon as that week starts in the following
      // month.
      while (cal.get(CronColumn.DAY_OF_WEEK) != cal.getFirstDayOfWeek())
        cal.add(CronColumn.DAY_OF_WEEK,1);
      if (cal.get(CronColumn.MONTH) != currentMonth) return set;
      i = getUnit().get(cronData, cal, value.intValue());
      if (i != Unit.UNKNOWN) set.add(IntegerPool.findInteger(i));
      cal.add(CronColumn.DAY_OF_WEEK,1);
    }
    return set;
  }
  /**
   * get the day that this value represents for the week
   * of the calendar passed.
   *
   * <p>cal is moved back to the first day of its week by calling this method.
   **/
  public int getDayInCurrentWeek(CronEvalData cronData, CronCalendar cal)
    throws EngineException {
    cronData.getPosition().verify("day of week", value.intValue());
    while (cal.get(CronColumn.DAY_OF_WEEK) !=  cal.getFirstDayOfWeek())
           cal.add(CronColumn.DAY_OF_MONTH,-1);
    return getUnit().getDayOfWeek(cronData, cal, value.intValue());
  }
  public DoWParsedNumber(ElementFactory elementFactory,int value)  {
    super(elementFactory, value);
  }
  public DoWParsedNumber(ElementFactory elementFactory,String value)  {
    super(elementFactory, value);
  }
}
