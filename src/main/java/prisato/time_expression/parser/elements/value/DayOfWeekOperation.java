package prisato.time_expression.parser.elements.value;

import flux.EngineException;

import prisato.time_expression.CronCalendar;
import prisato.time_expression.CronEvalData;

/**
 * Can be used with Units that represent
 * a day of the week as a value.
 */
public interface DayOfWeekOperation {

  /**
   * Returns the day within the week of the given calendar
   * that matches this operand.
   *
   * @param cronData the Cron data
   * @param cal dateCandidate
   **/
  public int getDayInCurrentWeek(CronEvalData cronData, CronCalendar cal)
    throws EngineException;
}
