package prisato.time_expression.parser.elements.value;

import flux.CronColumn;
import flux.EngineException;

import prisato.time_expression.CronCalendar;
import prisato.time_expression.CronEvalData;
import prisato.time_expression.cronposition.CronPosition;
import prisato.time_expression.parser.elements.AbstractKnownRange;
import prisato.time_expression.parser.elements.ElementFactory;
import prisato.time_expression.parser.elements.unit.BusinessStrategy;
import prisato.time_expression.parser.elements.unit.DoWBusinessUnit;

import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Represents the <i/>^<i/>
 * sign, which is the first
 * value of a column.
 */
public class First extends Operand implements DayOfWeekOperation {
  /**
   * Evaluates the first value of the current column
   * (1 for year and week columns, the column minimum otherwise).
   */
  public SortedSet calculateEvalTimeValues(CronEvalData cronData)
    throws EngineException {
    // Returns null when no calendar is available to evaluate against.
    if (cronData.getCalendar() == null) return null;
    AbstractParsedNumber p = null;
    // The year and week columns count from 1, whatever the column minimum says.
    if (cronData.getPosition().getCronColumn() == CronColumn.YEAR)
      p = elementFactory.makeParsedNumber(1);
    else if (cronData.getPosition().getCronColumn() == CronColumn.WEEK_OF_MONTH)
      p = elementFactory.makeParsedNumber(1);
    else if (cronData.getPosition().getCronColumn() == CronColumn.WEEK_OF_YEAR)
      p = elementFactory.makeParsedNumber(1);
    else
      p = elementFactory.makeParsedNumber(cronData.getPosition().getCronColumn().getMinimum());
    // Guards against the factory returning no number.
    if (p == null) return null;
    // The built number takes this operand's unit, so a business "^b" stays a business unit.
    p.setUnit(getUnit());
    return p.calculateEvalTimeValues(cronData);
  }
  public BusinessStrategy getBusinessStrategy()
  { return AbstractKnownRange.getBusinessStrategy(getUnit()); }
  /**
   * returns the first day of the week of the calendar passed.
   */
  public int getDayInCurrentWeek(CronEvalData cronData, CronCalendar cal)
    throws EngineException {
    int day = cal.getFirstDayOfWeek(); //start at the beginning of the week!
    // Business units number their days from 1, not from the calendar's first weekday.
    if (getUnit() instanceof DoWBusinessUnit) day = 1; //business units count from 1
    return getUnit().getDayOfWeek(cronData,cal,day);
  }
  public String toString()
  { return new StringBuffer("^").append(getUnit()).toString(); }
  /**
   * The first value depends on the calendar, so no fixed integers are given.
   */
  public SortedSet toInteger(CronPosition cronData) { return new TreeSet(); }
  private ElementFactory elementFactory;
  public First(ElementFactory elementFactory) {
    super(elementFactory);
    this.elementFactory = elementFactory;
  }
}
