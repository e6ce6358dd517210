package prisato.time_expression.parser.elements.value;

import flux.CronColumn;
import flux.EngineException;

import prisato.time_expression.CronCalendar;
import prisato.time_expression.CronEvalData;
import prisato.time_expression.cronposition.CronPosition;
import prisato.time_expression.parser.elements.AbstractKnownRange;
import prisato.time_expression.parser.elements.ElementFactory;
import prisato.time_expression.parser.elements.unit.BusinessStrategy;
import prisato.time_expression.parser.elements.unit.DoWCalendarUnit;
import prisato.time_expression.parser.elements.unit.Unit;

import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Represents the <i/>$<i/>
 * sign, which is the last
 * allowed value of a column.
 */
public class Last extends Operand implements DayOfWeekOperation {
  /**
   * Returns the last allowed values of the unit.
   */
  public SortedSet calculateEvalTimeValues(CronEvalData cronData)
    throws EngineException {
    // A DoWCalendarUnit returns null when there is no calendar.
    return getUnit().getLastAllowed(cronData);
  }
  public BusinessStrategy getBusinessStrategy()
  { return AbstractKnownRange.getBusinessStrategy(getUnit()); }
  /**
   * returns the last allowed day of the week of the calendar passed.
   * <p>NOTE: the cal passed is changed.
   *
   */
  public int getDayInCurrentWeek(CronEvalData cronData, CronCalendar cal)
    throws EngineException {
    // Starts the scan on the first day of the week.
    DoWCalendarUnit.retreatToFirstDayOfWeek(cal);
    int dow = Unit.UNKNOWN;
    //walk the whole week, keeping the last allowed day
    for (int i = 0; i < 7; i++) {
      if (getUnit().isAllowed(cal,cronData.getBusinessFilter(),cronData.getPosition().getCronColumn())) dow = cal.get(CronColumn.DAY_OF_WEEK);
      cal.add(CronColumn.DAY_OF_WEEK,1);
    }
    // Returns UNKNOWN when no day of the week is allowed.
    return dow;
  }
  public SortedSet toInteger(CronPosition cronData) { return new TreeSet(); }
  public String toString()
  { return new StringBuffer("$").append(getUnit()).toString(); }
  public Last(ElementFactory elementFactory) {
    super(elementFactory);
  }
}
