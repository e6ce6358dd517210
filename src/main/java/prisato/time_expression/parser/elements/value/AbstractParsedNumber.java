package prisato.time_expression.parser.elements.value;

import flux.EngineException;

import prisato.time_expression.CronCalendar;
import prisato.time_expression.CronEvalData;
import prisato.time_expression.IntegerPool;
import prisato.time_expression.cronposition.CronPosition;
import prisato.time_expression.parser.elements.AbstractKnownRange;
import prisato.time_expression.parser.elements.ElementFactory;
import prisato.time_expression.parser.elements.unit.BusinessStrategy;

import java.util.Collection;
import java.util.Iterator;
import java.util.SortedSet;

/**
 * Prepresents a <i/>parsed number</i>
 * along with a <i/>Unit</i>
 * that qualifies it.
 *
 * Specifically, a unit defines a calendar
 * boundary.
 */
abstract public class AbstractParsedNumber extends Operand {
  /**
   * The parsed number. It is final, and the int constructor takes it from IntegerPool.
   */
  final protected Integer value;
  public SortedSet getAsStep(CronEvalData cronData, Collection input) throws EngineException {
    return getAsStep(cronData,input, false);
  }
  /**
   * Returns a SortedSet that represents the values in this
   * unit that satisfy this number as step size.
   *
   * @param input the input over which to apply the step
   * @param fromStartOfRange indicates that the step
   *        starts at the start of the column's range
   **/
  public SortedSet getAsStep(CronEvalData cronData,
                             Collection input,
                             boolean fromStartOfRange)
    throws EngineException {
    
    // lowestValue is worked out here, but the step call below does not pass it on.
    int lowestValue = 0;
    if (fromStartOfRange) 
      lowestValue =
        cronData.getPosition().getCronColumn().getMinimum();
    else {
      Iterator iterator = input.iterator();
      // Takes the first value of input. An empty input falls back to the column minimum.
      if (iterator.hasNext())  
        lowestValue = ((Integer)iterator.next()).intValue();
      else 
        lowestValue =
          cronData.getPosition().getCronColumn().getMinimum();
    }
    // The step walk itself is left to the unit.
    return getUnit().getAsStep(cronData,value.intValue(),input);
  }
  public BusinessStrategy getBusinessStrategy()
  { return AbstractKnownRange.getBusinessStrategy(getUnit()); }
  public SortedSet getRelative(CronEvalData cronData)
    throws EngineException {
    return getUnit().getRelative(cronData, value.intValue());
  }
  public SortedSet getRoll(CronEvalData cronData)
    throws EngineException {
    return getUnit().getRoll(cronData,value.intValue());
  }
  public int getValue() { return value.intValue(); }
  public void shift(CronCalendar start, CronEvalData cronData,int shiftAmount) throws EngineException {
    getUnit().shift(start,value.intValue(),cronData, shiftAmount);
  }
  public SortedSet toInteger(CronPosition cronData) {
    return getUnit().getAsInteger(value.intValue());
  }
  public String toString() {
    // Prints the number followed by its unit, for example "3b".
    return new StringBuffer().append(value.toString()).append(getUnit()).toString();
  }
  public abstract SortedSet calculateEvalTimeValues(CronEvalData cronData) throws EngineException;
  protected AbstractParsedNumber(ElementFactory elementFactory,int value) {
    super(elementFactory);
    this.value = IntegerPool.findInteger(value);
  }
  protected AbstractParsedNumber(ElementFactory elementFactory,String value)  {
    super(elementFactory);
    // Parses the string; text that is not a number throws NumberFormatException.
    this.value = new Integer(value);
  }
}
