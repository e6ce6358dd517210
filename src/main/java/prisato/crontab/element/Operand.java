package prisato.crontab.element;

import flux.CronColumn;

/**
 * An <code>Operand</code> essentially represents one number.
 */
abstract public class Operand extends Element
{
  /**
   * Get this <code>Operand</code> as a number.
   */
  abstract int getAsNumber();

  /**
   * Ctor.
   */
  public Operand(final CronColumn column)
  {
    super(column);
  }
}
