package prisato.crontab.element;

import flux.Cron;
import flux.CronColumn;

/**
 * The star represents a range of values that are not entered. In the
 * <code>Month</code> scenario this would be January thru December.
 */
public class Star extends Range
{
  public void apply(final Cron cron)
  {
    if (step == null)
    {
      cron.addAll(column);
    }
    else
    {
      cron.addAll(column, step.getAsNumber());
    }
  }

  public String toString()
  {
    return new StringBuffer("*").append(super.toString()).toString();
  }
  
  /**
   * Ctor.
   */
  public Star(final CronColumn column)
  {
    super(column);
  }
}
