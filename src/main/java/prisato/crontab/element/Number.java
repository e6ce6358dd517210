/*
 * Holds one numeric crontab value and shifts it into the numbering that the Cron uses for its
 * column.
 */
package prisato.crontab.element;

import flux.Cron;
import flux.CronColumn;

/**
 * Represent a single specific number.
 */
public class Number extends Operand
{
  private int value;

  /**
   * Day of week maps through (value % 7) + 1, so 0 and 7 give 1; month subtracts one, so 1 gives
   * 0.
   */
  int getAsNumber()
  {
    int converted = value;
    if (column == CronColumn.DAY_OF_WEEK)
    {
      converted = (converted % 7) + 1;
    }
    else if (column == CronColumn.MONTH)
    {
      converted--;
    }
    return converted;
  }

  public void apply(final Cron cron)
  {
    cron.add(column, getAsNumber());
  }
  
  public String toString()
  {
    return String.valueOf(getAsNumber());
  }

  /**
   * Ctor. Initialize the value.
   */
  public Number(final CronColumn column
               ,final int value)
  {
    super(column);
    this.value = value;
  }
}
