package prisato.crontab.element;

import flux.Cron;
import flux.CronColumn;

/**
 * A <code>Step</code> defines how many <code>Element</code>s to jump
 * between entries when producing the range.
 */
public class Step extends Operand
{
  private int step;

  int getAsNumber()
  {
    return step;
  }

  public void apply(final Cron cron)
  {
    // A step only modifies a range and is never applied alone.
    throw new IllegalStateException();
  }
  
  /**
   * Ctor. Define a step.
   */
  public Step(final CronColumn column
             ,final String step)
  {
    super(column);
    // Non-numeric step text throws NumberFormatException while the line is parsed.
    this.step = Integer.valueOf(step).intValue();
  }
}
