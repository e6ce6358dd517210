package prisato.crontab.element;

import flux.Cron;
import flux.CronColumn;

import prisato.ErrorMessages;
import prisato.time_expression.AbstractTimeExpression;

/**
 *
 * This class exists to give a valid number to a string expression of
 * a day of the week. Examples would be <code>SUN</code>, etc.
 */
public class DayOfWeek extends Operand
{
  private String dow;

  int getAsNumber()
  {
    return translateAndValidate();
  }

  private final int translateAndValidate()
  {
    // A day name is valid only in the day-of-week column; elsewhere it fails when applied, not
    // when parsed.
    if (CronColumn.DAY_OF_WEEK != column)
    {
      throw new IllegalArgumentException(ErrorMessages.makeInvalidValue(column, dow));
    }
    return AbstractTimeExpression.dayToInt(dow);
  }

  public void apply(final Cron cron)
  {
    cron.add(column, getAsNumber());
  }

  public String toString()
  {
    return dow;
  }

  public DayOfWeek(final CronColumn column
                  ,final String dow)
  {
    super(column);
    this.dow = dow;
  }
}
