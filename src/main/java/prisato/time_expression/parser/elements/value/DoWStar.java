/*
 * Expands a day-of-week asterisk. Evaluation delegates to a DoWKnownRange over the full
 * day-of-week range, and toInteger lists the column's values directly, thinned by the step.
 */
package prisato.time_expression.parser.elements.value;

import flux.CronColumn;
import flux.EngineException;

import prisato.time_expression.CronEvalData;
import prisato.time_expression.IntegerPool;
import prisato.time_expression.cronposition.CronPosition;
import prisato.time_expression.parser.elements.DoWKnownRange;
import prisato.time_expression.parser.elements.ElementFactory;
import prisato.time_expression.parser.elements.unit.DoWBusinessUnit;
import prisato.time_expression.parser.elements.unit.DoWCalendarUnit;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Represents a parsed asterisk with a day of week unit.
 * It is evaluated as the full day of week range.
 */
public class DoWStar extends Star {
  public SortedSet calculateEvalTimeValues(CronEvalData cronData)
    throws EngineException {
    if (cronData.getCalendar() == null) return null;
    DoWParsedNumber lowerRange = new DoWParsedNumber(new ElementFactory(),CronColumn.DAY_OF_WEEK.getMinimum());
    DoWParsedNumber upperRange = new DoWParsedNumber(new ElementFactory(),CronColumn.DAY_OF_WEEK.getMaximum());
    lowerRange.setUnit(new DoWCalendarUnit());
    upperRange.setUnit(new DoWCalendarUnit());
    DoWKnownRange known = new DoWKnownRange(lowerRange,upperRange);
    AbstractParsedNumber step = getStep();
    // Without an explicit step every day counts, stepped in the star's own unit.
    if (step == null) {
      step = new DoWParsedNumber(new ElementFactory(),1);
      step.setUnit(getUnit());
    }
    known.setStep(step);
    return known.calculateEvalTimeValues(cronData);
  }
  public SortedSet toInteger(CronPosition cronData) {
    TreeSet set = new TreeSet();
    // Business units yield no fixed integers.
    if (getUnit() instanceof DoWBusinessUnit) 
      return set;
    else {
      for (int i=cronData.getCronColumn().getMinimum(),max = cronData.getCronColumn().getMaximum(); i <= max; i++)
        set.add(IntegerPool.findInteger(i));
      
      if (getStep() != null) {
        String stepS = getStep().toString();
        int stepInt = 0;
        // The step's text is its value followed by its unit and must parse as a plain integer, or
        // the result is null.
        try { stepInt = new Integer(stepS).intValue(); } catch (NumberFormatException e) { return null; }
        Iterator i = set.iterator();
        set = new TreeSet();
        // Keeps the first value and every stepInt-th value after it: values 1 to 7 with step 2
        // give 1, 3, 5, 7, while a step of zero or less keeps only the first.
        if (i.hasNext()) set.add(i.next());
        int count = 0;
        while (i.hasNext()) {
          Integer integer = (Integer)i.next();
          if (++count == stepInt) {
            set.add(integer);
            count = 0;
          }
        }
        return set;
      } else return set;
    }
  }
  /**
   * A null step makes evaluation default to a step of 1.
   */
  public DoWStar(ElementFactory elementFactory,AbstractParsedNumber step) {
    super(elementFactory, step);
  }
}
