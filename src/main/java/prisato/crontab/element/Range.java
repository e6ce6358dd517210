package prisato.crontab.element;

import flux.CronColumn;

/**
 * A <code>Range</code> represents a series of values.
 */
public abstract class Range extends Element
{
  /**
   * The step of this range.
   */
  protected Step step;

  /**
   * Set the <code>Step</code> to this <code>Range</code>
   */
  public void setStep(final Step step)
  {
    this.step = step;
  }

  public String toString()
  {
    if (step == null) return "";
    // Produces "/n" or an empty string, for subclasses to append after their own text.
    return new StringBuffer("/").append(step.getAsNumber()).toString();
  }

  /**
   * Ctor.
   */
  public Range(final CronColumn column)
  {
    super(column);
  }
}
