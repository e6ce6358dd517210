package prisato.crontab.element;

import flux.Cron;
import flux.CronColumn;

import java.util.SortedMap;

/**
 * An <code>Element</code> to represent three possible things:
 * <code>Range</code>, <code>Operand</code>, and <code>Step</code>.
 *
 * At the highest level an <code>Element</code> has a
 * <code>CronColumn</code> to determine which of the columns this
 * element is. Examples are <code>MINUTE</code>, <code>HOUR</code>,
 * <code>MONTH</code> etc.
 */
abstract public class Element
{
  protected CronColumn column;
  
  /**
   * Apply this <code>Element</code> to the given <code>Cron</code>.
   */
  abstract public void apply(final Cron cron);

  /**
   * Append the <code>String</code> form of this <code>Element</code>
   * to the entry for its column in the given map. Several elements of
   * the same column are separated by commas, similar to a line in a
   * crontab file.
   */
  public final void toString(final SortedMap map)
  {
    // The first element of a column starts its buffer; each later one adds a comma first, giving
    // for example "1,15,30".
    if (!map.containsKey(column))
    {
      StringBuffer sb = new StringBuffer();
      map.put(column, sb);
      sb.append(this);
    }
    else
    {
      StringBuffer sb = (StringBuffer)map.get(column);
      sb.append(",");
      sb.append(this);
    }
  }
  
  /**
   * Ctor.
   */
  public Element(final CronColumn column)
  {
    this.column = column;
  }
}
