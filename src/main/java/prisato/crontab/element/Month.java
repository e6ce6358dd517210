package prisato.crontab.element;

import flux.Cron;
import flux.CronColumn;

import prisato.ErrorMessages;
import prisato.time_expression.AbstractTimeExpression;

/**
 *
 * This class exists to give a valid number to a string expression of
 * a month of the year. Examples would be <code>JAN</code>, etc.
 */
public class Month extends Operand
{
  private String month;

  int getAsNumber()
  {
    return verifyColumnAndTranslateToNumber();
  }

  public void apply(final Cron cron)
  {
    cron.add(column, getAsNumber());
  }
  
  private final int verifyColumnAndTranslateToNumber()
  {
    // A month name is valid only in the month column; elsewhere it fails when applied, not when
    // parsed.
    if (CronColumn.MONTH != column)
    {
      throw new IllegalArgumentException(ErrorMessages.makeInvalidValue(column, month));
    }
    return AbstractTimeExpression.monthToInt(month);
  }

  public String toString()
  {
    return month;
  }

  public Month(final CronColumn column
              ,final String month)
  {
    super(column);
    this.month = month;
  }
}
