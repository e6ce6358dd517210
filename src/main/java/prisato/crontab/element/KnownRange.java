package prisato.crontab.element;

import flux.Cron;
import flux.CronColumn;

/**
 * Represent a range of values that have a start and an end. An
 * example would be 1-3 which would equate the integer 1, 2, and 3.
 */
public class KnownRange extends Range
{
  private Operand start, end;

  public void apply(final Cron cron)
  {
    if (step == null)
    {
      // Without a step, every value from start to end is added, bounds included.
      cron.add(column, start.getAsNumber(), end.getAsNumber());
    }
    else
    {
      cron.add(column,
               start.getAsNumber(),
               end.getAsNumber(),
               step.getAsNumber());
    }
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append(start);
    sb.append("-");
    sb.append(end);
    // Adds "/step" when a step is set, for example "1-10/2".
    sb.append(super.toString());
    return sb.toString();
  }

  /**
   * Ctor. initialize the start and end of the range.
   */
  public KnownRange(final CronColumn column
                   ,final Operand start
                   ,final Operand end)
  {
    super(column);
    this.start = start;
    this.end = end;
  }
}
