package prisato.time_expression.cronposition;

import flux.CronColumn;
import flux.EngineException;

import prisato.time_expression.CronCalendar;
import prisato.time_expression.CronEvalData;
import prisato.time_expression.IntegerPool;
import prisato.time_expression.parser.elements.Element;
import prisato.time_expression.parser.elements.Plus;
import prisato.time_expression.parser.elements.RangeOperations;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;

/**
 * <p>
 * This is cron position that allows elements to be added.
 * Elements whose values can be calculated up front are kept as
 * numbers; the others are kept for evaluation time.</p>
 */
/* package */class VariableCronPosition
	extends AbstractVariableCronPosition
	implements Serializable {

    public void addFromElementList(List elementList) {
		// The plus check runs once, before the loop, so a second Plus inside this same list is
		// caught only by the precalculatedValues test.
		boolean containsPlus = checkForPlus();
		
        try {
        	
        	for(Iterator it = elementList.iterator();it.hasNext();) {
				Element element = (Element )it.next();
				
				// A Plus must stand alone in a column: it is rejected if a Plus is already stored
				// or if any fixed values exist.
				if(element instanceof Plus && (containsPlus || !precalculatedValues.isEmpty())) 
				    throw new IllegalArgumentException("A plus is already in column " + column + ".");
				
				if(element.toString().equals("*") || element.toString().equals("*/1")) {
		            /*
		             * Just set the values to a star set.
		             */
				    precalculatedValues = StarSets.getSet(column);
				    return;
				}
				
				// A null set means the element can only be resolved at evaluation time, so the
				// element itself is kept in evalTimeList.
				SortedSet set = element.calculateEvalTimeValues(new CronEvalData(this));
				
				if(set == null) 
					evalTimeList.add(element);
				else
					precalculatedValues.addAll(set);
	        }
        }
        catch(EngineException ee) {
        	// Engine failures become IllegalArgumentException, so callers see one exception type
        	// for bad input.
        	throw new IllegalArgumentException(ee.getMessage());
        }
    }
    
	/**
	 * <p>
	 * This will add a single digit to the set.  If the digit is not
	 * in the range of this column, it will throw an
	 * <code>IllegalArgumentException</code>.</p>
	 * 
	 * @param value
	 *            The value to add.
	 */
	public void add(int value) {
		// The value is checked against the column range and against a stored Plus before it is
		// added.
		verify("value", value);
		
		precalculatedValues.add(IntegerPool.findInteger(value));
	}
	
	
	/**
	 * <p>
	 * This will add full range.</p>
	 */
	public void addAll() {
		addRange(column.getMinimum(), column.getMaximum());
	}
	
	/**
	 * <p>
	 * This will add full range with step.</p>
	 * 
	 * @param step Must not be less than 1.
	 */
	public void addAll(int step) {
		addRange(column.getMinimum(), column.getMaximum(), step);
	}
	
	/**
	 * <p>
	 * This will add a range with an step increment.
	 * If the digit is not
	 * in the range of this column, it will throw an
	 * <code>IllegalArgumentException</code>.</p>
	 * 
	 * @param start
	 *            The first digit in the range inclusive.
	 * @param end
	 *            The ending digit in the range inclusive
	 */
	public void addRange(int start, int end) {
		addRange(start, end, 1);
	}

    /**
     * <p>
     * This will add a range with an step increment.
     * If the digit is not
     * in the range of this column, it will throw an
     * <code>IllegalArgumentException</code>.</p>
     * 
     * @param start
     *            The first value in the range.
     * @param end
     *            The last value in the range.
     * @param step If equal to or less than zero, this will throw
     *             a <code>IllegalArgumentException</code>.  This means you 
     *             cannot add zero as a step.
     */
    public void addRange(int start, int end, int step) {
        // The step is checked before the bounds, so a bad step is reported even when the bounds
        // are also bad.
        verifyStep(step);
        verify("start", start);
        verify("end", end);
        
        RangeOperations.calculateRange(this, precalculatedValues, start, end, step);
    }
    
	
	/**
	 * <p>
	 * This method will return a list of strings from the values set
	 * followed by the evaluation time elements.
	 * </p>
	 * 
	 * @return A list of objects of type <code>String</code>.
	 */
	public List get() {
		List list = new LinkedList();
		
		for(Iterator it = precalculatedValues.iterator();it.hasNext();) 
			list.add(it.next().toString());
		
		for(Iterator it = evalTimeList.iterator();it.hasNext();) 
			list.add(it.next().toString());
		
		return list;
	}
	
	/**
	 * <p>
	 * This will return a <code>String</code> representation of the
	 * position.  This will be a comma seperated list or a simplified
	 * star if the value represents a full range.  Each constraint
	 * will be on its own and not combined.
	 * </p>
	 * 
	 * @return <code>String</code>
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// This state machine folds consecutive values into ranges. For example, {1,2,3,5} prints
		// "1-3,5", and a full column prints "*".
		Integer beginRange = null;
		Integer endRange = null;
		Integer current = null;
		
		for(Iterator it = precalculatedValues.iterator();it.hasNext();) {
			current = (Integer)it.next();
			
			if(beginRange == null) {
				/*
				 * This is the first one, so
				 * just set the begin and go around again.
				 */
				beginRange = current;
				current = null;
				continue;
			}
			
			if(endRange == null) {
				/*
				 * Okay, we have the beginning, now is this one the 
				 * end of the range?
				 */
				if(beginRange.intValue() + 1 == current.intValue()) {
					/*
					 * It is, so keep it as the end and keep rolling.
					 */
					endRange = current;
					continue;
				}
				else {
					/*
					 * It is not.  It is not part of a range, so
					 * print the begin and move the begin to the current
					 * one.  Then set the current to null so
					 * when the loop comes around we will test this 
					 * new beginning.
					 */
					print(sb, beginRange, endRange, false);
					// An isolated value has just been printed on its own. The current value now
					// starts a new run.
					beginRange = current;
					current = null;
					endRange = null;
					continue;
				}
			}

			if(endRange.intValue() + 1 == current.intValue()) {
				/*
				 * We are in the middle of a range.  Let's just continue on
				 * to the next if these are in order.
				 */
				endRange = current;
				continue;
			}
			else {
				/*
				 * We have reached the end of the range.  Print
				 * the beginning and the end of the range then
				 * set the beginning as this new number and go around
				 * for a new range.
				 */
				print(sb, beginRange, endRange, false);
				beginRange = current;
				endRange = null;
				current = null;
			}
		}
		
		/*
		 * Print the last digit.
		 */
		print(sb, beginRange, current, true);
		
		String numbers = sb.toString();
		
		sb = new StringBuffer();	
	
		for(Iterator it = evalTimeList.iterator();it.hasNext();) {
			sb.append(it.next());
			
			if(it.hasNext())
				sb.append(",");
		}
		
		String calculated = sb.toString();
		
		sb = new StringBuffer();
		
		// The fixed numbers come first and the evaluation-time elements follow, joined by a comma
		// only when both parts are non-empty.
		if(numbers != null && !numbers.equals(""))
			sb.append(numbers);
		
		if(calculated != null && !calculated.equals("")) {
			if(sb.length() > 0)
				sb.append(",");
				
			sb.append(calculated);
		}
		
		return sb.toString();
	}
	
	public void verify(String name, int value) {
		super.verify(name, value);
		
		if(checkForPlus()) 
			throw new IllegalArgumentException("A plus is already in column " + column + ".");
	}
	
	public void verifyStep(int value) {
		super.verifyStep(value);
		
		if(checkForPlus()) 
			throw new IllegalArgumentException("A plus is already in column " + column + ".");
	}
	
	/**
	 * This is a linear scan of the evaluation-time elements, since a Plus is only ever stored
	 * there.
	 */
	private final boolean checkForPlus() {
		for(Iterator it = evalTimeList.iterator();it.hasNext();) {
			Element element = (Element )it.next();
						
			if(element instanceof Plus) 
				return true;
        }
		
		return false;
	}
	
	/**
	 * <p>
	 * This method will return <code>true</code> if the supplied calendar's
	 * column calendar value is already in the set.  Otherwise <code>false</code> will be returned.</p>
	 */
	public boolean isValid(CronCalendar cal) {
		Integer value = IntegerPool.findInteger(cal.get(column));
		
		// This checks values, not precalculatedValues.
		return values.contains(value);
	}
	
	private final void print(StringBuffer sb, Integer begin, Integer end, boolean last) {
		
		if(begin == null && end == null)
			return;
		
		// A run printed as "*" takes no trailing comma, even when it is not the last run.
		if(end != null && begin.intValue() == column.getMinimum() && end.intValue() == column.getMaximum()) {
			sb.append("*");
			return;
		}
		
		sb.append(begin);
		
		if(end != null) {
			sb.append("-");
			sb.append(end);
		}
		
		if(!last)
			sb.append(",");
	}
	
	/**
	 * The false flag and the element list are passed to the superclass, which handles the initial
	 * population.
	 */
	public VariableCronPosition(CronColumn column, List elementList) {
		super(column, false, elementList);
	}
	

}
